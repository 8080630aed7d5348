/*
 * Answers the extension SPI by passing the certificate and OID unchanged to
 * CertificateExtensions.getExtension and returning its result as is.
 */
package lt.meltelix.pki.signatures.algorithm;

import app.cert.CertificateExtensions;

import java.security.cert.X509Extension;

import lt.meltelix.pki.signatures.spi.X509ExtensionFactorySpi;

/**
 * Decodes certificate extensions with {@link CertificateExtensions}.
 */
public final class X509ExtensionFactory implements X509ExtensionFactorySpi {
    @Override
    public final Object createExtension(X509Extension extension, String oid) {
        return CertificateExtensions.getExtension(extension, oid);
    }
}
