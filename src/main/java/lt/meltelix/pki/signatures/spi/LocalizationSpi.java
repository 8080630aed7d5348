package lt.meltelix.pki.signatures.spi;

/**
 * Supplies the localized strings of a class.
 */
public interface LocalizationSpi {
    String getString(Class resource, String key);
}
