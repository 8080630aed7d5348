/*
 * Signs a precomputed digest: instead of message bytes, the underlying signature receives the
 * digest encoded together with its algorithm by SignatureUtils.encode.
 */
package app.cert;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SignatureException;

public final class DigestInfoSignatureWrapper extends SignatureWrapper {
  public DigestInfoSignatureWrapper(String algorithm, Provider provider) throws NoSuchAlgorithmException {
    super(algorithm, provider);
  }

  @Override
  public final void update(DigestValue digestValue) throws SignatureException {
    this.signature.update(SignatureUtils.encode(digestValue.algorithm, digestValue.getDigest()));
  }
}
