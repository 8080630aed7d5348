/*
 * Reads one certificate from the stream through CertificateUtil and wraps it in a
 * ProviderCertificate for the signatures SPI.
 */
package lt.meltelix.pki.signatures.algorithm;

import app.cert.CertificateInfo;
import app.cert.CertificateUtil;
import app.cert.ProviderCertificate;

import java.io.InputStream;
import java.security.cert.CertificateException;

import lt.meltelix.pki.signatures.spi.X509CertificateInfoFactorySpi;

/**
 * Reads X.509 certificates with the JDK's certificate factory.
 */
public final class X509CertificateInfoFactory implements X509CertificateInfoFactorySpi {
    @Override
    public final CertificateInfo createCertificateInfo(InputStream inputStream) {
        try {
            return new ProviderCertificate(CertificateUtil.readCertificate(inputStream));
        } catch (CertificateException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
