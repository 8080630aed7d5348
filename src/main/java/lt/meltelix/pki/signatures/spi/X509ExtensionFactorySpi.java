package lt.meltelix.pki.signatures.spi;

import java.security.cert.X509Extension;

/**
 * Decodes the extension with the given OID of a certificate.
 */
public interface X509ExtensionFactorySpi {
    Object createExtension(X509Extension extension, String oid);
}
