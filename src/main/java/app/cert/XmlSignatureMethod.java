/*
 * Lists signature algorithms, pairing each signature OID with an XML-signature URI, digest, key
 * algorithm and public-key algorithm OID, and derives from them a JCA signature name. Two static
 * lookups build maps on their first call: one from JCA name, one from OIDs and digest-and-OID
 * aliases. ECDSA constants keep "ECDSA" as their key type name for the JCA name but map to the EC
 * key algorithm. A shared LazyProvider for SignatureAlgorithmFactorySpi is exposed, and
 * localizedName formats a display name from a localized pattern.
 */
package app.cert;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.val;
import lt.meltelix.pki.signatures.spi.SignatureAlgorithmFactorySpi;

public enum XmlSignatureMethod {
    RSA_SHA_1("1.2.840.113549.1.1.5", "http://www.w3.org/2000/09/xmldsig#rsa-sha1", DigestAlgorithm.SHA_1, KeyAlgorithm.RSA, "1.2.840.113549.1.1.1"),
    RSA_SHA_224("1.2.840.113549.1.1.14", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224", DigestAlgorithm.SHA_224, KeyAlgorithm.RSA, "1.2.840.113549.1.1.1"),
    RSA_SHA_256("1.2.840.113549.1.1.11", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", DigestAlgorithm.SHA_256, KeyAlgorithm.RSA, "1.2.840.113549.1.1.1"),
    RSA_SHA_384("1.2.840.113549.1.1.12", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", DigestAlgorithm.SHA_384, KeyAlgorithm.RSA, "1.2.840.113549.1.1.1"),
    RSA_SHA_512("1.2.840.113549.1.1.13", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", DigestAlgorithm.SHA_512, KeyAlgorithm.RSA, "1.2.840.113549.1.1.1"),
    RSA_RIPEMD160("1.3.36.3.3.1.2", "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160", DigestAlgorithm.RIPEMD160, KeyAlgorithm.RSA, "1.2.840.113549.1.1.1"),
    DSA_SHA_1("1.2.840.10040.4.3", "http://www.w3.org/2000/09/xmldsig#dsa-sha1", DigestAlgorithm.SHA_1, KeyAlgorithm.DSA, "1.2.840.10040.4.1"),
    DSA_SHA_256("2.16.840.1.101.3.4.3.2", "http://www.w3.org/2009/xmldsig11#dsa-sha256", DigestAlgorithm.SHA_256, KeyAlgorithm.DSA, "1.2.840.10040.4.1"),
    /**
     * ECDSA constants pass the key type as a string so the JCA name ends in "ECDSA" while keyType
     * still resolves to EC.
     */
    ECDSA_SHA_1("1.2.840.10045.4.1", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1", DigestAlgorithm.SHA_1, "ECDSA", "1.2.840.10045.2.1"),
    ECDSA_SHA_224("1.2.840.10045.4.3.1", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224", DigestAlgorithm.SHA_224, "ECDSA", "1.2.840.10045.2.1"),
    ECDSA_SHA_256("1.2.840.10045.4.3.2", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", DigestAlgorithm.SHA_256, "ECDSA", "1.2.840.10045.2.1"),
    ECDSA_SHA_384("1.2.840.10045.4.3.3", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", DigestAlgorithm.SHA_384, "ECDSA", "1.2.840.10045.2.1"),
    ECDSA_SHA_512("1.2.840.10045.4.3.4", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", DigestAlgorithm.SHA_512, "ECDSA", "1.2.840.10045.2.1");
    /**
     * Lookup of the constants by JCA signature name.
     */
    private static Map byJcaName;
    /**
     * Keyed by each constant's OID and by "<digest id>with<OID>" strings built from both its
     * signature OID and its public-key OID.
     */
    private static Map byAlias;
    public static final LazyProvider factory = new LazyProvider(SignatureAlgorithmFactorySpi.class);
    private final String oid;
    public final String jcaName;
    public final DigestAlgorithm digest;
    public final KeyAlgorithm keyType;
    public final String keyTypeName;
    private final String keyAlgorithmOid;

    /**
     * @param oid       ASN.1 object ID of the signature algorithm
     * @param keyAlgId  oid of the public-key algorithm or null if the same as {@code oid}
     */
    private XmlSignatureMethod(String oid, String uri, DigestAlgorithm digest, KeyAlgorithm keyType, String keyAlgId) {
        // Uses the KeyAlgorithm constant's name as the key type name, so findByName in the other
        // constructor must resolve that name back.
        this(oid, uri, digest, keyType.name(), keyAlgId);
    }

    private XmlSignatureMethod(String oid, String uri, DigestAlgorithm digest, String keyTypeName, String keyAlgId) {
        // The digest's standard name loses its hyphens before joining; if it is "SHA-256" and the
        // key type is "RSA", the result is "SHA256withRSA".
        this.jcaName = joinNames(digest.standardName.replace("-", ""), keyTypeName);
        this.oid = oid;
        this.digest = digest;
        this.keyTypeName = keyTypeName;
        // A null public-key OID falls back to the signature OID.
        this.keyAlgorithmOid = keyAlgId != null ? keyAlgId : oid;
        // Any name other than "ECDSA" that findByName cannot resolve throws NullPointerException
        // during enum initialization, so the class fails to load.
        this.keyType = keyTypeName.equals("ECDSA") ? KeyAlgorithm.EC : Objects.requireNonNull(KeyAlgorithm.findByName(keyTypeName));
    }

    private static String joinNames(String digest, String keyType) {
        return digest + "with" + keyType;
    }

    public static XmlSignatureMethod fromJcaName(String name) {
        // The map is filled in a local variable and assigned only when complete; an unknown name
        // returns null.
        if (byJcaName == null) {
            val map = new HashMap();
            for (XmlSignatureMethod value : values()) {
                map.put(value.jcaName, value);
            }
            byJcaName = map;
        }
        return (XmlSignatureMethod) byJcaName.get(name);
    }

    public static XmlSignatureMethod fromOid(String oid) {
        // Three keys are stored per constant; a later put replaces an earlier one with the same
        // key, and an unmatched string returns null.
        if (byAlias == null) {
            val map = new HashMap();
            for (XmlSignatureMethod value : values()) {
                map.put(value.oid, value);
                map.put(joinNames(value.digest.id, value.keyAlgorithmOid), value);
                map.put(joinNames(value.digest.id, value.oid), value);
            }
            byAlias = map;
        }
        return (XmlSignatureMethod) byAlias.get(oid);
    }

    public final String localizedName() {
        // The localized pattern receives the digest's standard name as argument 0 and the key type
        // name as argument 1.
        return MessageFormat.format(Localizer.localize(XmlSignatureMethod.class, "name"), this.digest.standardName, keyTypeName);
    }
}
