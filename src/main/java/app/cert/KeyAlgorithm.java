/*
 * Names three asymmetric key algorithms and looks them up by exact, case-sensitive constant name,
 * either returning null or throwing a checked exception.
 */
package app.cert;

import java.security.NoSuchAlgorithmException;

/** Asymmetric crypto algorithm. */
public enum KeyAlgorithm {
	RSA, DSA, EC;

	/** Finds algorithm by name. */
	public static KeyAlgorithm findByName(String name) {
		// "rsa" or null finds nothing, since only exact constant names match.
		for (KeyAlgorithm algorithm : values())
			if (algorithm.name().equals(name))
				return algorithm;
		return null;
	}

	/** Returns algorithm by name. */
	public static KeyAlgorithm getByName(String name) throws NoSuchAlgorithmException {
		KeyAlgorithm algorithm = findByName(name);
		if (algorithm == null)
			throw new NoSuchAlgorithmException(name);
		return algorithm;
	}
}
