/*
 * Checks that a DigestInfo signed raw with NONEwithRSA verifies as SHA256withRSA. It also checks
 * that each DigestAlgorithm digests like Bouncy Castle's digest looked up by that constant's OID,
 * gives its stated length, and has a prefix no longer than PADDING_LENGTH.
 */
package app.cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class SignatureUtilsTest {
    private static final byte[] DATA = "the document".getBytes(StandardCharsets.UTF_8);

    @Test
    void digestInfoSignedWithNoneWithRsaVerifiesAsSha256WithRsa() throws Exception {
        KeyPair keys = TestCertificates.keyPair("RSA");
        // The wrapper encodes the digest value as a DigestInfo before raw RSA signing, which is
        // what lets the result verify as SHA256withRSA.
        DigestInfoSignatureWrapper signer = new DigestInfoSignatureWrapper("NONEwithRSA", null);
        signer.initSign(keys.getPrivate());
        signer.update(new DigestValue(DigestAlgorithm.SHA_256, MessageDigest.getInstance("SHA-256").digest(DATA)));

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(DATA);
        assertTrue(verifier.verify(signer.sign()));
    }

    @Test
    void eachDigestAlgorithmDigestsWithItsOidAndLength() throws Exception {
        BouncyCastleProvider bc = new BouncyCastleProvider();
        for (DigestAlgorithm algorithm : DigestAlgorithm.values()) {
            byte[] digest = algorithm.newDigest().digest(DATA);
            // newDigest looks the algorithm up by its JCA name, while Bouncy Castle is queried by
            // OID, so equal digests show each constant's name and OID agree.
            assertArrayEquals(MessageDigest.getInstance(algorithm.id, bc).digest(DATA), digest, algorithm.name());
            assertEquals(algorithm.getDigestLength(), digest.length, algorithm.name());
            byte[] padded = SignatureUtils.pad(algorithm, true);
            // PADDING_LENGTH is the maximum prefix length over all algorithms, so every prefix
            // must fit within it.
            assertTrue(padded.length - digest.length <= SignatureUtils.PADDING_LENGTH, algorithm.name());
        }
    }
}
