/*
 * STAND-IN for the signing service (signing.example) that Signa talks to. It is not the real
 * service: a small HTTPS server on 127.0.0.1 for trying Signa on this machine. It answers the
 * job's configuration from jobs/JOB.json, serves the test key store, hashes the job's documents
 * for the certificate Signa sends, verifies the signatures Signa posts and prints the cancels.
 *
 * Run by start.sh: java -cp target/lib/javax.json-1.1.4.jar stubs/signing-server/SigningServer.java PORT JOBS FILES KEYSTORE PASSWORD
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SigningServer {
    private final Path jobs;
    private final Path files;
    /** The certificate and signature algorithm of each job, as its /cert request chose them. */
    private final Map<String, Object[]> signers = new ConcurrentHashMap<>();

    private SigningServer(Path jobs, Path files) {
        this.jobs = jobs;
        this.files = files;
    }

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[3])) {
            keyStore.load(in, args[4].toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, args[4].toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        SigningServer handler = new SigningServer(Path.of(args[1]), Path.of(args[2]));
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                handler.answer(exchange, 500, e.toString());
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Signing service stand-in listening on https://127.0.0.1:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        System.out.println(method + " " + exchange.getRequestURI());
        if (method.equals("GET") && path.length == 2 && path[0].equals("files")) {
            Path file = files.resolve(path[1]);
            if (!Files.isRegularFile(file)) {
                answer(exchange, 404, "no such file");
                return;
            }
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
            return;
        }
        // [PREFIX/]rest-pub/JOB[/cert|/sig]
        int restPub = path[0].equals("rest-pub") ? 0 : path.length > 1 && path[1].equals("rest-pub") ? 1 : -1;
        Path jobFile = restPub < 0 || path.length <= restPub + 1 ? null : jobs.resolve(path[restPub + 1] + ".json");
        if (jobFile == null || !Files.isRegularFile(jobFile)) {
            answer(exchange, 404, "no such job");
            return;
        }
        String job = path[restPub + 1];
        String action = path.length > restPub + 2 ? path[restPub + 2] : "";
        JsonObject config;
        try (JsonReader reader = Json.createReader(Files.newBufferedReader(jobFile))) {
            config = reader.readObject();
        }
        JsonObject documents = config.getJsonObject("documents");
        if (method.equals("POST") && action.isEmpty()) {
            answer(exchange, 200, config.toString());
        } else if (method.equals("DELETE") && action.isEmpty()) {
            String query = exchange.getRequestURI().getQuery();
            System.out.println(job + ": cancelled, " + (query != null ? query : "no reason"));
            answer(exchange, 200, "");
        } else if (method.equals("POST") && action.equals("cert")) {
            JsonObject request = read(body);
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(request.getString("cert"))));
            String keyAlgorithm = certificate.getPublicKey().getAlgorithm();
            String algorithm = "SHA256with" + (keyAlgorithm.equals("EC") ? "ECDSA" : keyAlgorithm);
            signers.put(job, new Object[] {certificate, algorithm});
            System.out.println(job + ": " + certificate.getSubjectX500Principal() + ", ATR "
                    + (request.isNull("atr") ? "none" : request.getString("atr")) + ", " + algorithm);
            JsonArrayBuilder sigAlg = Json.createArrayBuilder();
            JsonArrayBuilder hash = Json.createArrayBuilder();
            for (String name : documents.keySet()) {
                sigAlg.add(algorithm);
                hash.add(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(document(documents, name))));
            }
            answer(exchange, 200, Json.createObjectBuilder().add("sigAlg", sigAlg).add("hash", hash).build().toString());
        } else if (method.equals("POST") && action.equals("sig")) {
            Object[] signer = signers.get(job);
            JsonArray signatures = read(body).getJsonArray("sig");
            boolean allValid = signer != null && signatures.size() == documents.size();
            int i = 0;
            for (String name : documents.keySet()) {
                boolean valid = false;
                if (signer != null && i < signatures.size()) {
                    Signature verifier = Signature.getInstance((String) signer[1]);
                    verifier.initVerify((X509Certificate) signer[0]);
                    verifier.update(document(documents, name));
                    valid = verifier.verify(Base64.getDecoder().decode(signatures.getString(i)));
                }
                System.out.println(name + ": signature " + (valid ? "valid" : "INVALID"));
                allValid &= valid;
                i++;
            }
            answer(exchange, allValid ? 200 : 400, allValid ? "" : "invalid signature");
        } else {
            answer(exchange, 405, "not allowed");
        }
    }

    private static byte[] document(JsonObject documents, String name) {
        return documents.getString(name).getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject read(byte[] body) {
        try (JsonReader reader = Json.createReader(new ByteArrayInputStream(body))) {
            return reader.readObject();
        }
    }

    private void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
