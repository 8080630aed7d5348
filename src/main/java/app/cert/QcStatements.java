/*
 * Extends StatementExtension with two nested value types. CertType wraps an OID string and is
 * compared by that string. PdsLocation pairs a URI with a language, and neither may be null.
 * PdsLocation also holds two static helpers. One converts a millisecond difference into another
 * time unit. The other splits a byte array into two halves and DER-encodes them as a SEQUENCE of
 * two INTEGERs with Bouncy Castle.
 */
package app.cert;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

public interface QcStatements extends StatementExtension {

	final class CertType {
		static {
			of("0.4.0.1862.1.6.1");
			of("0.4.0.1862.1.6.2");
			of("0.4.0.1862.1.6.3");
		}

		private final String oid;

		private CertType(String oid) {
			this.oid = Objects.requireNonNull(oid);
		}

		/**
		 * Each call allocates a new instance, so instances must be compared with equals, never
		 * with ==.
		 */
		public static CertType of(String oid) {
			return new CertType(oid);
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			CertType certType = (CertType) o;
			return oid.equals(certType.oid);
		}

		@Override
		public final int hashCode() {
			return oid.hashCode();
		}

		@Override
		public final String toString() {
			return "CertType[oid=" + oid + "]";
		}
	}

	class PdsLocation {
		private final URI uri;
		private final String language;

		public PdsLocation(URI uri, String language) {
			this.uri = Objects.requireNonNull(uri);
			this.language = Objects.requireNonNull(language);
		}

		@Override
		public final boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			PdsLocation that = (PdsLocation) o;
			return uri.equals(that.uri) && language.equals(that.language);
		}

		@Override
		public final int hashCode() {
			int hash = uri.hashCode();
			return 31 * hash + language.hashCode();
		}

		@Override
		public final String toString() {
			return "PdsLocation[url=" + uri + ", language=" + language + "]";
		}

		public static long convertElapsed(long then, long now, TimeUnit unit) {
			// now - then is read as milliseconds; then 1000, now 4500 with SECONDS gives 3,
			// because TimeUnit.convert truncates.
			return unit.convert(now - then, TimeUnit.MILLISECONDS);
		}

		public static byte[] toDerSequence(byte[] bytes) {
			// Each half gets length / 2 bytes: 64 bytes give r from indices 0–31 and s from 32–63;
			// for length 5 the halves take 2 bytes each and the last byte is not used.
			final byte[] r = new byte[bytes.length / 2], s = new byte[bytes.length / 2];
			System.arraycopy(bytes, 0, r, 0, r.length);
			System.arraycopy(bytes, r.length, s, 0, s.length);
			final ASN1EncodableVector v = new ASN1EncodableVector();
			// Signum 1 reads each half as unsigned, so a leading byte such as 0x80 still yields a
			// positive INTEGER.
			v.add(new ASN1Integer(new BigInteger(1, r)));
			v.add(new ASN1Integer(new BigInteger(1, s)));
			try {
				return new DERSequence(v).getEncoded(ASN1Encoding.DER);
			} catch (IOException e) {
				// Encoding an in-memory sequence declares IOException, which is rethrown unchecked
				// here.
				throw new RuntimeException(e);
			}
		}
	}
}
