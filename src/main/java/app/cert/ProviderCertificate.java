package app.cert;

import java.security.cert.X509Certificate;

/**
* A {@link CertificateInfo} for an {@link X509Certificate}.
*/
public final class ProviderCertificate extends CertificateInfo {

    private static final Log log = Log.forCallingClass();

    /**
    * Wraps the given certificate.
    */
    public ProviderCertificate(X509Certificate certificate) {
        super(certificate);
    }

}
