package lt.meltelix.pki.signatures.algorithm;

import app.cert.Messages;

import lt.meltelix.pki.signatures.spi.LocalizationSpi;

/**
 * Reads localized strings from the message bundle of the class.
 */
public final class LocalizationFactory implements LocalizationSpi {
    @Override
    public final String getString(Class resource, String key) {
        return Messages.forClass(resource).getString(key);
    }
}
