/*
 * Exposes PKCS#11 private keys through the JCA Signature API. Each registered service builds a
 * fresh Pkcs11Signature, which collects input into a MessageDigest or, for NONEwith services, a
 * byte buffer. On signing it finishes that digest, pads RSA hashes, passes the bytes to the
 * PKCS#11 key and encodes the result through the factory held by XmlSignatureMethod. Verification
 * and parameters are unsupported.
 */
package app.cert;

import java.io.ByteArrayOutputStream;
import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import lt.meltelix.pki.signatures.spi.SignatureAlgorithmFactorySpi;

public final class Pkcs11Provider extends Provider {
  public static final Pkcs11Provider instance;

  private Pkcs11Provider() {
    super("PKCS#11", 1.1, "JCA/JCE PKCS#11 provider");

    // NONEwith services get no digest algorithm, so the bytes the caller supplies, such as a hash
    // it computed itself, reach the key unchanged.
    putService(new AlgorithmService(XmlSignatureMethod.RSA_SHA_1, true));
    putService(new AlgorithmService(XmlSignatureMethod.DSA_SHA_1, true));
    putService(new AlgorithmService(XmlSignatureMethod.ECDSA_SHA_1, true));

    for (XmlSignatureMethod alg : XmlSignatureMethod.values())
      putService(new AlgorithmService(alg));
  }

  static {
    instance = new Pkcs11Provider();
  }

  /**
   * Inner rather than static because Service needs the enclosing provider; since newInstance is
   * overridden, construction does not go through the class name.
   */
  final class AlgorithmService extends Service {
    private final XmlSignatureMethod algorithm;
    private final DigestAlgorithm digestAlgorithm;

    private AlgorithmService(XmlSignatureMethod algorithm) {
      this(algorithm, false);
    }

    private AlgorithmService(XmlSignatureMethod algorithm, boolean fakeDigest) {
      super(Pkcs11Provider.this, "Signature", fakeDigest ? "NONEwith" + algorithm.keyTypeName : algorithm.jcaName,
              Pkcs11Signature.class.getName(), null, null);
      this.algorithm = algorithm;
      this.digestAlgorithm = fakeDigest ? null : algorithm.digest;
    }

    @Override
    public final Object newInstance(Object o) throws NoSuchAlgorithmException {
      return new Pkcs11Signature(algorithm, digestAlgorithm);
    }
  }

  static final class Pkcs11Signature extends SignatureSpi {
    private final XmlSignatureMethod algorithm;
    private final DigestAlgorithm digestAlgorithm;
    private final MessageDigest digest;
    private Pkcs11Module.Pkcs11PrivateKey key;

    private Pkcs11Signature(XmlSignatureMethod algorithm, DigestAlgorithm digest) throws NoSuchAlgorithmException {
      this.algorithm = algorithm;
      this.digestAlgorithm = digest;
      // Without a digest algorithm, the buffering digest only records input, so digest() returns
      // exactly the bytes passed to update.
      this.digest = digest != null ? digest.newDigest() : new BufferingDigest();
    }

    @Override
    protected final void engineInitVerify(PublicKey publicKey) {
      throw new UnsupportedOperationException();
    }

    @Override
    protected final void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
      // Accepts only Pkcs11Module keys whose algorithm matches this method's key type; for
      // example, an RSA method rejects a DSA key.
      if (!(privateKey instanceof Pkcs11Module.Pkcs11PrivateKey) || !algorithm.keyType.name().equals(privateKey.getAlgorithm()))
        throw new InvalidKeyException("Wrong key: " + privateKey);
      this.key= (Pkcs11Module.Pkcs11PrivateKey) privateKey;
      // Drops data left over from an earlier, unfinished signing so it is not mixed into the next
      // signature.
      this.digest.reset();
    }

    @Override
    protected final void engineUpdate(byte b) {
      digest.update(b);
    }

    @Override
    protected final void engineUpdate(byte[] bytes, int offset, int length) {
      digest.update(bytes, offset, length);
    }

    @Override
    protected final byte[] engineSign() throws SignatureException {
      byte[] digest;

      // For RSA with a known digest, pad returns a buffer whose last getDigestLength() bytes are
      // left free, and the hash is written straight into that tail. For example, a 32-byte SHA-256
      // hash in a 51-byte buffer starts at offset 19.
      if (digestAlgorithm != null && algorithm.keyType == KeyAlgorithm.RSA) {
        digest = SignatureUtils.pad(digestAlgorithm, true);
        int length = digestAlgorithm.getDigestLength();
        try {
          this.digest.digest(digest, digest.length - length, length);
        } catch (DigestException e) {
          throw new SignatureException(e);
        }
      } else
        digest= this.digest.digest();

      // The key must have been set by engineInitSign; the raw token output is then encoded in this
      // signature method's format.
      digest= key.sign(digest);

      return ((SignatureAlgorithmFactorySpi) XmlSignatureMethod.factory.getProvider(true)).encodeSignatureValue(algorithm, digest);
    }

    @Override
    protected final boolean engineVerify(byte[] bytes) {
      throw new UnsupportedOperationException();
    }

    @Override
    protected final void engineSetParameter(String s, Object o) {
      throw new UnsupportedOperationException();
    }

    @Override
    protected final Object engineGetParameter(String s) {
      throw new UnsupportedOperationException();
    }
  }

  static final class BufferingDigest extends MessageDigest {
    private ByteArrayOutputStream buffer;

    BufferingDigest() {
      super("NONE");
      // Sized for a SHA-512 hash plus padding; the stream still grows if more is written.
      this.buffer = new ByteArrayOutputStream(DigestAlgorithm.SHA_512.getDigestLength() + SignatureUtils.PADDING_LENGTH);
    }

    @Override
    protected final void engineUpdate(byte b) {
      buffer.write(b);
    }

    @Override
    protected final void engineUpdate(byte[] bytes, int offset, int length) {
      buffer.write(bytes, offset, length);
    }

    @Override
    protected final byte[] engineDigest() {
      // Clears after reading because MessageDigest.digest() must leave the object ready for reuse.
      byte[] bytes = buffer.toByteArray();
      buffer.reset();
      return bytes;
    }

    @Override
    protected final void engineReset() {
      buffer.reset();
    }
  }
}
