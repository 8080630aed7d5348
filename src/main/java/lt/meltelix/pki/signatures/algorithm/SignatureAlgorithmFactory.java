package lt.meltelix.pki.signatures.algorithm;

import app.cert.QcStatements;
import app.cert.XmlSignatureMethod;

import lt.meltelix.pki.signatures.spi.SignatureAlgorithmFactorySpi;

/**
 * Converts signature values of DSA and EC keys; other values are returned unchanged.
 */
public final class SignatureAlgorithmFactory implements SignatureAlgorithmFactorySpi {
    @Override
    public final byte[] encodeSignatureValue(XmlSignatureMethod method, byte[] sigValue) {
        switch (method.keyType) {
            case DSA:
            case EC:
                return QcStatements.PdsLocation.toDerSequence(sigValue);
            default:
                return sigValue;
        }
    }
}
