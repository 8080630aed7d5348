package lt.meltelix.pki.signatures.spi;

import app.cert.XmlSignatureMethod;

/**
 * Encodes raw signature values as the given signature method expects them.
 */
public interface SignatureAlgorithmFactorySpi {
    byte[] encodeSignatureValue(XmlSignatureMethod method, byte[] sigValue);
}
