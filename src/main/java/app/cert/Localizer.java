/*
 * Resolves a localized string for a resource class and key by delegating to the LocalizationSpi
 * returned by one shared static LazyProvider.
 */
package app.cert;

import lt.meltelix.pki.signatures.spi.LocalizationSpi;

public final class Localizer {
    private static final LazyProvider localizationFactory = new LazyProvider(LocalizationSpi.class);

    public static String localize(Class resource, String key) {
        return ((LocalizationSpi) localizationFactory.getProvider(true)).getString(resource, key);
    }
}
