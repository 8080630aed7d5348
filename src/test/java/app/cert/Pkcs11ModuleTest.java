/*
 * Builds a fresh PKCS #11 token holding RSA and EC qualified certificates with their keys, finds
 * it through Pkcs11Module, and opens sessions on it through SmartCardKeyProvider. A wrong PIN must
 * fail key access with BAD_PIN. With the right PIN, each found key must sign a SHA-256 digest that
 * the JDK verifies against the certificate's public key. The static token is set once by makeToken
 * and read by the test.
 */
package app.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.smartcardio.ATR;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The card signing job on a SoftHSM2 token that the test makes (SOFTHSM2_CONF is set by the build).
 */
class Pkcs11ModuleTest {
    private static final String LABEL = "Test Card";
    /**
     * Passed to getTokens and later expected back from CardManager.getAtr, which shows the token
     * keeps the ATR it was found with.
     */
    private static final ATR ATR = new ATR(new byte[] {0x3B, 0x02, 0x14, 0x50});
    private static final byte[] DOCUMENT = "the document".getBytes(StandardCharsets.UTF_8);
    private static Pkcs11Module.Token token;

    @BeforeAll
    static void makeToken() throws Exception {
        Path conf = Path.of(System.getenv("SOFTHSM2_CONF"));
        Path tokens = conf.resolveSibling("tokens");
        // Clears the previous token directory. Paths are sorted in reverse so files come before
        // the directories holding them, because a directory can be deleted only once it is empty.
        if (Files.exists(tokens))
            try (var files = Files.walk(tokens)) {
                files.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
            }
        Files.createDirectories(tokens);
        // Rewrites the config so the token directory is the fresh one beside it and objects are
        // stored as files.
        Files.writeString(conf, "directories.tokendir = " + tokens.toAbsolutePath() + "\nobjectstore.backend = file\n");
        run("softhsm2-util", "--init-token", "--free", "--label", LABEL, "--so-pin", "87654321", "--pin", "1111");
        // Each key and its certificate share one id and label: the first algorithm gets id "01"
        // and the second "02".
        int id = 1;
        for (String algorithm : new String[] {"RSA", "EC"}) {
            KeyPair keys = TestCertificates.keyPair(algorithm);
            Path key = Files.write(conf.resolveSibling(algorithm + ".key"), keys.getPrivate().getEncoded());
            Path cert = Files.write(conf.resolveSibling(algorithm + ".crt"), TestCertificates.qualified(algorithm, keys).getEncoded());
            // Each file is written with pkcs11-tool after login, typed privkey for the key file
            // and cert otherwise. The reference comparison with key works because the array holds
            // that same Path object.
            for (Path file : new Path[] {key, cert})
                run("pkcs11-tool", "--module", "/usr/lib/softhsm/libsofthsm2.so", "--login", "--pin", "1111",
                    "--token-label", LABEL, "--write-object", file.toString(), "--type", file == key ? "privkey" : "cert",
                    "--id", "0" + id, "--label", algorithm);
            id++;
        }

        Pkcs11Module module = Pkcs11Module.getInstance(new File("/usr/lib/softhsm/libsofthsm2.so"));
        // C_GetSlotList(true) lists only slots with a token present. Every token on each slot is
        // checked, and the one with the test label is kept, so other tokens under the same config
        // are ignored.
        for (long slot : module.pkcs11.C_GetSlotList(true))
            for (Object found : module.getTokens(module.new Slot(slot).description, ATR))
                if (((Pkcs11Module.Token) found).label.equals(LABEL))
                    token = (Pkcs11Module.Token) found;
        // Fails setup when no token with the label was found, instead of letting the test run on a
        // null token.
        assertNotNull(token);
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the process cannot block on a full pipe. The
        // output becomes the assertion message when the exit code is not zero.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
    }

    @Test
    void signsWithTheCardsRsaAndEcKeysAfterTheRightPinOnly() throws Exception {
        List<X509Certificate> found = new ArrayList<>();
        // Both certificates are reported even with the wrong PIN. That PIN is rejected only when
        // privateKeyOf asks for the key, surfacing as the cause of a LoginException.
        token.openSession(new SmartCardKeyProvider(TestCertificates.answering("0000".toCharArray(), found)).eventListener);
        assertEquals(2, found.size());
        LoginException wrongPin = assertThrows(LoginException.class, () -> SmartCardKeyProvider.privateKeyOf(found.get(0)));
        assertEquals(PinException.ErrorCode.BAD_PIN, ((PinException) wrongPin.getCause()).code);

        // Cleared so the second session's certificates are not mixed with the first session's.
        found.clear();
        token.openSession(new SmartCardKeyProvider(TestCertificates.answering("1111".toCharArray(), found)).eventListener);
        for (X509Certificate certificate : found) {
            PrivateKey key = SmartCardKeyProvider.privateKeyOf(certificate);
            assertSame(Pkcs11Provider.instance, SmartCardKeyProvider.providerOf(certificate));
            assertEquals(ATR, CardManager.getAtr(SmartCardKeyProvider.cardOf(certificate).token));
            boolean rsa = certificate.getPublicKey().getAlgorithm().equals("RSA");
            // RSA goes through the DigestInfo wrapper, so the raw NONEwithRSA signature covers the
            // encoded DigestInfo that SHA256withRSA verifies. ECDSA signs the bare digest.
            SignatureWrapper signer = rsa
                ? new DigestInfoSignatureWrapper("NONEwithRSA", Pkcs11Provider.instance)
                : new SignatureWrapper("NONEwithECDSA", Pkcs11Provider.instance);
            signer.initSign(key);
            signer.update(new DigestValue(DigestAlgorithm.SHA_256, MessageDigest.getInstance("SHA-256").digest(DOCUMENT)));

            // Verification hashes the document itself, so success shows the signer received the
            // right digest and, for RSA, the right DigestInfo prefix.
            Signature verifier = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(DOCUMENT);
            assertTrue(verifier.verify(signer.sign()), certificate.getPublicKey().getAlgorithm());
        }
    }
}
