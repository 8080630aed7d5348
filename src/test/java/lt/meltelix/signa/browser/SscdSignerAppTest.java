/*
 * Runs a loopback HTTPS server that plays the signing service, then runs the key-store signing job
 * and the cancel call against it. startService() creates the server's TLS key and a PKCS12 store
 * holding an RSA and an EC qualified key. It sets the signa.trustedCertificate and signa.server
 * properties before any TspClient is built. handle() answers the job POST with that store's file,
 * name and PIN, serves the store, hashes two fixed documents for the certificate posted to /cert,
 * and records the /sig array. The static fields submitted, signatures and requests carry what the
 * handler saw back to the assertions.
 */
package lt.meltelix.signa.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import app.cert.SmartCardKeyProvider;
import app.cert.TestCertificates;
import app.cert.TspClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The key-store signing job against a signing service on loopback. */
class SscdSignerAppTest {
    /**
     * Used as password for both PKCS12 stores and their keys; the job answer at 190 sends the same
     * value as the store PIN.
     */
    private static final char[] PIN = "123456".toCharArray();
    /**
     * The /cert answer hashes these texts with SHA-256, and the test verifies each signature over
     * the same text with SHA256withRSA or SHA256withECDSA, so verification passes only if the
     * worker signed the hash it was sent.
     */
    private static final String[] DOCUMENTS = {"first document", "second document"};
    private static HttpsServer server;
    private static byte[] keyStore;
    /**
     * Guarded by its own monitor because handler calls run on pool threads while the tests read
     * it.
     */
    private static final List<String> requests = new ArrayList<>();
    private static X509Certificate submitted;
    private static JsonArray signatures;

    @BeforeAll
    static void startService() throws Exception {
        KeyPair serverKeys = TestCertificates.keyPair("RSA");
        X509Certificate serverCertificate = TestCertificates.certificate("localhost", serverKeys, TestCertificates.localhost());
        // Holds the DER encoding of the server certificate, which signa.trustedCertificate points
        // at.
        Path trusted = Files.createTempFile("signa-server", ".crt");
        Files.write(trusted, serverCertificate.getEncoded());
        System.setProperty("signa.trustedCertificate", trusted.toString());

        KeyStore serverStore = KeyStore.getInstance("PKCS12");
        serverStore.load(null, null);
        serverStore.setKeyEntry("server", serverKeys.getPrivate(), PIN, new Certificate[] {serverCertificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(serverStore, PIN);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the platform defaults; only the key managers
        // matter for a server that asks for no client certificate.
        context.init(keyManagers.getKeyManagers(), null, null);

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        for (String algorithm : new String[] {"RSA", "EC"}) {
            KeyPair keys = TestCertificates.keyPair(algorithm);
            // The alias equals the algorithm name, which the signing test uses to pick each
            // certificate back out of the store.
            store.setKeyEntry(algorithm, keys.getPrivate(), PIN, new Certificate[] {TestCertificates.qualified(algorithm, keys)});
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, PIN);
        keyStore = out.toByteArray();

        // Port 0 lets the system choose a free port, read back at 158 for signa.server.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", SscdSignerAppTest::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("signa.server", "localhost:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopService() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        }
        // An empty answer is sent with length -1, meaning a response with no body, as /sig and
        // unknown non-POST requests get.
        byte[] answer = new byte[0];
        try {
            if (path.equals("/files/test.p12")) {
                answer = keyStore;
            } else if (path.endsWith("/cert")) {
                JsonObject request = Json.createReader(new ByteArrayInputStream(body)).readObject();
                submitted = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(request.getString("cert"))));
                // The algorithm follows the posted key: EC gives SHA256withECDSA, anything else
                // SHA256withRSA, one entry per document alongside its Base64 hash.
                String algorithm = "SHA256with" + (submitted.getPublicKey().getAlgorithm().equals("EC") ? "ECDSA" : "RSA");
                JsonArrayBuilder sigAlg = Json.createArrayBuilder(), hash = Json.createArrayBuilder();
                for (String document : DOCUMENTS) {
                    sigAlg.add(algorithm);
                    hash.add(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes(document))));
                }
                answer = bytes(Json.createObjectBuilder().add("sigAlg", sigAlg).add("hash", hash).build().toString());
            } else if (path.endsWith("/sig")) {
                signatures = Json.createReader(new ByteArrayInputStream(body)).readObject().getJsonArray("sig");
            } else if (exchange.getRequestMethod().equals("POST")) {
                answer = bytes("{\"testKeyStore\": {\"file\": \"/files/test.p12\", \"name\": \"Test\", \"pin\": \"123456\"}}");
            }
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        } catch (Exception e) {
            // Any failure while parsing or answering becomes a 500 with no body.
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void signsTheServicesHashesWithTheTestKeyStoreForRsaAndEc() throws Exception {
        // Each pass runs a whole job, so submitted and signatures are overwritten and checked per
        // algorithm.
        for (String alias : new String[] {"RSA", "EC"}) {
            TspClient client = new TspClient("job", "Signa", "test");
            // A one-element array lets the lambda hand the loaded store out, since the local it
            // writes to must be effectively final.
            KeyStore[] store = new KeyStore[1];
            TspClient.get(client.testKeyStoreFile, in -> {
                try {
                    (store[0] = KeyStore.getInstance("PKCS12")).load(in, client.testKeyStorePin.toCharArray());
                } catch (Exception e) {
                    // Wrapped because the lambda body may throw no checked exception.
                    throw new RuntimeException(e);
                }
            });
            SmartCardKeyProvider provider = new SmartCardKeyProvider(TestCertificates.answering(PIN, new ArrayList<>()));
            // Wraps the store's certificate for this alias together with a loader for its key;
            // privateKeyOf and providerOf then read the key and provider from that wrapper.
            X509Certificate certificate = new SmartCardKeyProvider.DelegatingCertificate(
                (X509Certificate) store[0].getCertificate(alias),
                provider.new KeyStoreKeyLoader(store[0], client.testKeyStoreName, alias, client.testKeyStorePin.toCharArray()));
            PrivateKey key = SmartCardKeyProvider.privateKeyOf(certificate);

            SscdSignerApp.SigningWorker worker =
                new SscdSignerApp.SigningWorker(client, certificate, key, SmartCardKeyProvider.providerOf(certificate));
            // count() is checked before the job runs and must already equal the two documents.
            assertEquals(DOCUMENTS.length, worker.count());
            // Called directly on the test thread rather than through execute(), so the job is
            // finished before the assertions read the handler's fields.
            worker.doInBackground();

            assertTrue(client.sent, alias);
            assertEquals(certificate, submitted);
            assertEquals(DOCUMENTS.length, signatures.size());
            for (int i = 0; i < DOCUMENTS.length; i++) {
                // Mirrors the handler's choice at 180 for the same key type.
                Signature verifier = Signature.getInstance(alias.equals("EC") ? "SHA256withECDSA" : "SHA256withRSA");
                verifier.initVerify(certificate.getPublicKey());
                verifier.update(bytes(DOCUMENTS[i]));
                assertTrue(verifier.verify(Base64.getDecoder().decode(signatures.getString(i))), alias + " " + i);
            }
        }
    }

    @Test
    void cancelSendsTheReasonAsAQuery() throws Exception {
        // The expected path at 250 shows "prefix:job" splitting into a prefix segment ahead of
        // rest-pub and the job name after it.
        TspClient client = new TspClient("prefix:job", "Signa", "test");
        client.cancel(TspClient.FailureReason.UNREACHABLE_DEVICE);
        assertTrue(client.sent);
        // Reads only the newest entry, relying on cancel() having made the last request the server
        // recorded.
        synchronized (requests) {
            // UNREACHABLE_DEVICE is expected to go out as the query reason=unreachableDevice on a
            // DELETE of the job path.
            assertEquals("DELETE /prefix/rest-pub/job?reason=unreachableDevice", requests.get(requests.size() - 1));
        }
    }
}
