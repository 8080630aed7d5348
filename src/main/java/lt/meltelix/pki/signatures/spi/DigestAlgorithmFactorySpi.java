package lt.meltelix.pki.signatures.spi;

/**
 * Creates {@link java.security.MessageDigest} instances by the standard algorithm name.
 */
public interface DigestAlgorithmFactorySpi {
    Object getDigest(String digestAlgorithmName);
}
