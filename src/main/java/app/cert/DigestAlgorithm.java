package app.cert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lt.meltelix.pki.signatures.spi.DigestAlgorithmFactorySpi;

/** Message digest algorithm. */
public enum DigestAlgorithm {
	/**
	 * Each constant pairs an ASN.1 object ID with its JCA name and its digest length in bytes. A
	 * test checks that the ID and the name give the same digest, and that the length matches.
	 */
	SHA_1("1.3.14.3.2.26", "SHA-1", 20),
	SHA_224("2.16.840.1.101.3.4.2.4", "SHA-224", 28),
	SHA_256("2.16.840.1.101.3.4.2.1", "SHA-256", 32),
	SHA_384("2.16.840.1.101.3.4.2.2", "SHA-384", 48),
	SHA_512("2.16.840.1.101.3.4.2.3", "SHA-512", 64),
	RIPEMD160("1.3.36.3.2.1", "RIPEMD160", 20);

	private static final LazyProvider factory = new LazyProvider(DigestAlgorithmFactorySpi.class);

	/** The ASN.1 object ID of the algorithm. */
	public final String id;
	/** The JCA name of the algorithm. */
	public final String standardName;
	private final int digestLength;

	DigestAlgorithm(String id, String standardName, int digestLength) {
		this.id = id;
		this.standardName = standardName;
		this.digestLength = digestLength;
	}

	/** Returns the length of the digest in bytes. */
	public final int getDigestLength() {
		return digestLength;
	}

	/** Creates a digest of this algorithm. */
	public final MessageDigest newDigest() throws NoSuchAlgorithmException {
		// The factory returns null for a name it cannot serve. That is turned into
		// NoSuchAlgorithmException, so callers see the usual JCA failure.
		MessageDigest digest = (MessageDigest) ((DigestAlgorithmFactorySpi) factory.getProvider(true)).getDigest(standardName);
		if (digest == null)
			throw new NoSuchAlgorithmException(standardName);
		return digest;
	}
}
