/*
 * Wraps an X509Certificate and answers its extension queries by delegating to it. Wrappers compare
 * equal when their certificates have the same serial number, validity start and DER encoding, and
 * any CertificateInfo subtype can equal any other. Subclasses build instances from a certificate.
 * fromStream instead passes the stream to an X509CertificateInfoFactorySpi taken from one static
 * LazyProvider, so the concrete class returned depends on that provider.
 */
package app.cert;

import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import lt.meltelix.pki.signatures.spi.X509CertificateInfoFactorySpi;

public abstract class CertificateInfo implements X509Extension {
	private static final LazyProvider factory = new LazyProvider(X509CertificateInfoFactorySpi.class);

	private X509Certificate certificate;
	private final Instant notBefore;

	public CertificateInfo(X509Certificate certificate) {
		this.certificate = Objects.requireNonNull(certificate);
		// The validity start is cached as an Instant only so that hashCode need not call back into
		// the certificate.
		notBefore = certificate.getNotBefore().toInstant();
	}

	public final X509Certificate getCertificate() {
		return certificate;
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		return certificate.hasUnsupportedCriticalExtension();
	}

	@Override
	public Set getCriticalExtensionOIDs() {
		return certificate.getCriticalExtensionOIDs();
	}

	@Override
	public Set getNonCriticalExtensionOIDs() {
		return certificate.getNonCriticalExtensionOIDs();
	}

	@Override
	public byte[] getExtensionValue(String s) {
		return certificate.getExtensionValue(s);
	}

	public final boolean isCa() {
		// getBasicConstraints returns -1 for a non-CA certificate and the path length constraint
		// (0 or more) for a CA, so any value of 0 or above means CA.
		return certificate.getBasicConstraints() >= 0;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CertificateInfo))
			return false;
		final CertificateInfo other = (CertificateInfo) o;
		return sameCertificate(certificate, other.certificate);
	}

	@Override
	public final int hashCode() {
		// Only the serial number and validity start are hashed; both are also compared in
		// sameCertificate, so equal wrappers always hash alike.
		int hash = certificate.getSerialNumber().hashCode();
		return 31 * hash + notBefore.hashCode();
	}

	private static boolean sameCertificate(X509Certificate a, X509Certificate b) {
		if (a == b)
			return true;
		try {
			return a.getSerialNumber().equals(b.getSerialNumber())
					&& a.getNotBefore().equals(b.getNotBefore())
					&& Arrays.equals(a.getEncoded(), b.getEncoded());
		} catch (CertificateEncodingException e) {
			// When either certificate cannot be encoded, the two are treated as different rather
			// than letting the failure escape equals.
			return false;
		}
	}

	public static CertificateInfo fromStream(InputStream inputStream) {
		return ((X509CertificateInfoFactorySpi) factory.getProvider(true)).createCertificateInfo(inputStream);
	}
}
