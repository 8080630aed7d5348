/*
 * Creates MessageDigest instances by algorithm name. The Bouncy Castle provider is used when it is
 * available, and the default JCA provider search is used otherwise.
 */
package lt.meltelix.pki.signatures.algorithm;

import app.cert.BouncyCastleSupport;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lt.meltelix.pki.signatures.spi.DigestAlgorithmFactorySpi;

public final class DigestAlgorithmFactory implements DigestAlgorithmFactorySpi {

    private static MessageDigest createDigest(String algorithm) {
        try {
            if (BouncyCastleSupport.isAvailable()) {
                return MessageDigest.getInstance(algorithm, BouncyCastleSupport.getProvider());
            } else {
                return MessageDigest.getInstance(algorithm);
            }
        } catch (NoSuchAlgorithmException e) {
            // An unknown name yields null rather than an exception, so getDigest callers must
            // check for null.
            return null;
        }
    }

    @Override
    public final Object getDigest(String digestAlgorithmName) {
        return createDigest(digestAlgorithmName);
    }
}
