package app.cert;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;

/** A digest value (hash code with algorithm). */
public final class DigestValue implements StreamWriter {
	/** The digest algorithm. */
	public final DigestAlgorithm algorithm;

	private final byte[] digest;

	/**
	 * Creates a digest value.
	 *
	 * @param algorithm the digest algorithm.
	 * @param digest the digest value.
	 */
	public DigestValue(DigestAlgorithm algorithm, byte[] digest) {
		if (algorithm.getDigestLength() != digest.length)
			throw new IllegalArgumentException(MessageFormat.format("Invalid digest: expected length {0}, got {1}", algorithm.getDigestLength(), digest.length));
		this.algorithm = algorithm;
		this.digest = digest.clone();
	}

	/**
	 * Returns the digest value.
	 *
	 * @return a copy of the digest value.
	 */
	public final byte[] getDigest() {
		return digest.clone();
	}

	@Override
	public final void writeTo(OutputStream out) throws IOException {
		out.write(digest.clone());
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		final DigestValue that = (DigestValue) o;
		return algorithm == that.algorithm && Arrays.equals(digest, that.digest);
	}

	@Override
	public final int hashCode() {
		int hash = algorithm.hashCode();
		return 31 * hash + Arrays.hashCode(digest);
	}

	@Override
	public final String toString() {
		return getClass().getSimpleName() + "[alg=" + algorithm.id + "," + Base64.getEncoder().encodeToString(digest.clone()) + "]";
	}
}
