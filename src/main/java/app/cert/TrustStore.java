/*
 * Builds an in-memory JKS key store holding bundled root certificates and, optionally, one
 * certificate file named by a system property, and turns that store into a PKIX
 * X509ExtendedTrustManager. Each bundled certificate is added only if its SHA-256 fingerprint,
 * Base64-encoded, equals a fixed expected value; otherwise construction fails. getInstance lazily
 * creates one shared instance. The nested DelegatingInputStream forwards every stream operation to
 * a wrapped stream for subclasses to override selectively, and filterLeadingBytes skips bytes
 * matching a predicate at the start of a stream.
 */
package app.cert;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.function.Function;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import lombok.val;

public class TrustStore {
    private final KeyStore keyStore;
    public static TrustStore instance;

    /**
     * Subclasses override only the calls they need to change; everything else goes straight to the
     * wrapped stream.
     */
    abstract static class DelegatingInputStream extends InputStream {
        private final InputStream wrapped;

        DelegatingInputStream(InputStream wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public int read() throws IOException {
            return wrapped.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return wrapped.read(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            return wrapped.skip(n);
        }

        @Override
        public int available() throws IOException {
            return wrapped.available();
        }

        @Override
        public void close() throws IOException {
            wrapped.close();
        }

        @Override
        public void mark(int readlimit) {
            wrapped.mark(readlimit);
        }

        @Override
        public void reset() throws IOException {
            wrapped.reset();
        }

        @Override
        public boolean markSupported() {
            return wrapped.markSupported();
        }
    }

    /**
     * Discard matching bytes from the beginning of the stream.
     */
    public static InputStream filterLeadingBytes(InputStream in, Function predicate) throws IOException {
        int v;
        // Marking before every read means the reset below rewinds exactly one byte, so the first
        // non-matching byte becomes the next one read; at end of stream it rewinds to the end.
        if (in.markSupported()) {
            do {
                in.mark(1);
                v = in.read();
            }
            while (v != -1 && (Boolean) predicate.apply((byte) v));
            in.reset();
        }
        else {
            // Without mark support, the first non-matching byte is pushed back into a one-byte
            // PushbackInputStream, and that wrapper is returned, so callers must read from the
            // returned stream; e.g. with a whitespace predicate, " \t-" next yields '-'.
            val buf = new PushbackInputStream(in, 1);
            while ((v = buf.read()) != -1 && (Boolean) predicate.apply((byte) v)) ;
            if (v != -1) {
                buf.unread(v);
            }
            in = buf;
        }
        return in;
    }

    /**
     * Synchronized so concurrent first calls build only one store through this method.
     */
    public static synchronized TrustStore getInstance() {
        if (instance == null) {
            instance = new TrustStore();
        }
        return instance;
    }

    public TrustStore() {
        try {
            keyStore = KeyStore.getInstance("jks");
            // Loading with a null stream initializes an empty key store, which must happen before
            // any entries can be set.
            keyStore.load(null, null);
            // One digest object serves all three checks; each digest() call resets it, so earlier
            // certificates do not affect later fingerprints.
            val sha256 = DigestAlgorithm.SHA_256.newDigest();
            addTrustedCertificate("thawteprimaryrootca", "jXIvganBE8B5HfE2opZtsmyVCpcdtGtBmfTqVLeL+58=", sha256);
            addTrustedCertificate("DigiCertGlobalRootCA", "Q0ig6URMeMsmXgWNXolEtNhPlmK9Jtslf4k0pEPHAWE=", sha256);
            addTrustedCertificate("DigiCertGlobalRootG2", "yzqZd2Cx2nKVz97JiyM10pm/g67QaPLT6egAoioty36=", sha256);
            // The extra certificate is stored under a fixed alias, so at most one can be added
            // this way.
            val trustedCertificate = System.getProperty("signa.trustedCertificate");
            if (trustedCertificate != null) {
                try (val in = new FileInputStream(trustedCertificate)) {
                    keyStore.setCertificateEntry("trustedCertificate", CertificateUtil.readCertificate(in));
                }
            }
        }
        catch (GeneralSecurityException | IOException e) {
            // Checked security and I/O failures become unchecked; the IllegalArgumentException
            // from a fingerprint mismatch propagates as is.
            throw new RuntimeException(e);
        }
    }

    public X509ExtendedTrustManager createTrustManager() {
        TrustManagerFactory tmf;
        try {
            // Returns the first X509ExtendedTrustManager the PKIX factory produces from this key
            // store, and fails if it produces none.
            tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(keyStore);
            val all = tmf.getTrustManagers();
            for (TrustManager mgr : all) {
                if (mgr instanceof X509ExtendedTrustManager) {
                    return (X509ExtendedTrustManager) mgr;
                }
            }
            throw new IllegalStateException("No suitable trust manager found");
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private void addTrustedCertificate(String alias, String expectedFingerprint, MessageDigest digest) throws KeyStoreException, CertificateException {
        // Certificates are read from the classpath as /certs/<alias>.crt, so each alias must match
        // a bundled resource name.
        val cert = CertificateUtil.readCertificate(getClass().getResourceAsStream("/certs/" + alias + ".crt"));
        if (expectedFingerprint.equals(fingerprint(cert, digest))) {
            keyStore.setCertificateEntry(alias, cert);
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    private static String fingerprint(X509Certificate cert, MessageDigest digest) {
        try {
            // The fingerprint is the Base64 digest of the certificate's DER encoding; on an
            // encoding failure it is null, which never equals the expected value, so the
            // certificate is rejected.
            return StringUtils.encodeBase64(digest.digest(cert.getEncoded()));
        }
        catch (CertificateEncodingException e) {
            return null;
        }
    }
}
