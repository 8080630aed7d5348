/*
 * Classifies an X.509 certificate as valid, not yet valid or expired at the time Clock.now()
 * gives, and pairs each state with an icon file name and a display name looked up by the
 * constant's name.
 */
package app.cert;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public enum CertValidity {
    VALID("CertOK.png"),
    NOT_YET_VALID("CertWarning.png"),
    EXPIRED("CertWarning.png");
    
    public String iconName;

    CertValidity(final String iconName) {
        this.iconName = iconName;
    }

    public final String getDisplayName() {
        return Messages.forClass(getClass()).getString(name());
    }

    /**
     * checkValidity signals each failure with its own exception, so each catch maps to one warning
     * state; VALID is returned only when neither is thrown.
     */
    public static CertValidity check(final X509Certificate certificate) {
        try {
            certificate.checkValidity(Clock.now());
        } catch (CertificateExpiredException e) {
            return EXPIRED;
        } catch (CertificateNotYetValidException e) {
            return NOT_YET_VALID;
        }
        return VALID;
    }
}
