/*
 * Thin wrapper around a JCA Signature built from an algorithm name and an optional provider. It is
 * used in order: initSign with a private key, update with a digest value's bytes, then sign.
 */
package app.cert;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.SignatureException;

public class SignatureWrapper {
  protected final Signature signature;

  public SignatureWrapper(String algorithm, Provider provider) throws NoSuchAlgorithmException {
    // A null provider lets the JCA choose the highest-priority installed provider that supports
    // the algorithm.
    this.signature= provider != null ? Signature.getInstance(algorithm, provider) : Signature.getInstance(algorithm);
  }

  public void update(DigestValue digestValue) throws SignatureException {
    signature.update(digestValue.getDigest());
  }

  public final void initSign(PrivateKey key) throws InvalidKeyException {
    signature.initSign(key);
  }

  public final byte[] sign() throws SignatureException {
    return signature.sign();
  }
}
