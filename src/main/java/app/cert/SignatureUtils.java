package app.cert;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Builds the PKCS #1 DigestInfo structures that RSA signatures are made over.
 */
public final class SignatureUtils {

    /**
     * The length of the longest DigestInfo prefix, the part in front of the digest.
     */
    public static final int PADDING_LENGTH;

    static {
        int length = 0;
        for (DigestAlgorithm algorithm : DigestAlgorithm.values())
            length = Math.max(length, pad(algorithm, true).length - algorithm.getDigestLength());
        PADDING_LENGTH = length;
    }

    /**
     * Returns the DER encoded DigestInfo of the given digest.
     */
    public static byte[] encode(DigestAlgorithm algorithm, byte[] digest) {
        return encode(algorithm, digest, true);
    }

    /**
     * Returns the DER encoded DigestInfo of an all-zero digest: the DigestInfo prefix,
     * followed by room for the digest at its end.
     *
     * @param withNullParameters whether the algorithm identifier carries NULL parameters
     */
    public static byte[] pad(DigestAlgorithm algorithm, boolean withNullParameters) {
        return encode(algorithm, new byte[algorithm.getDigestLength()], withNullParameters);
    }

    private static byte[] encode(DigestAlgorithm algorithm, byte[] digest, boolean withNullParameters) {
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(algorithm.id);
        AlgorithmIdentifier algorithmId = withNullParameters
                ? new AlgorithmIdentifier(oid, DERNull.INSTANCE)
                : new AlgorithmIdentifier(oid);
        try {
            return new DigestInfo(algorithmId, digest).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
