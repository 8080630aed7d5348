package lt.meltelix.pki.signatures.spi;

import java.io.InputStream;

import app.cert.CertificateInfo;

/**
 * Reads a certificate from a stream.
 */
public interface X509CertificateInfoFactorySpi {
    CertificateInfo createCertificateInfo(InputStream inputStream);
}
