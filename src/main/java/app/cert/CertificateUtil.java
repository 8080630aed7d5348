package app.cert;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUniversalString;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;

/**
* <b>CertificateUtil</b> centralizes various manipulations with X509
* certificates so that the appropriate code may be reused in the application.
* This class delegates to the {@linkplain java.security.cert.X509Certificate
* X509Certificate} implementation provided in the SDK or the Bouncy Castle
* API as necessary.
*
* @see  X500Name
* @see  AttributeTypeAndValue
* @see  BCStyle
*/
public final class CertificateUtil {

    private static final Log log = Log.forCallingClass();

    /**
    * Returns a human-readable representation of the subject DN attributes
    * specified in the given certificate.
    *
    * @param  certificate   the certificate to be parsed.
    *
    * @return  the list of short names of the certificate subject attributes,
    *          each name followed by a string representation of the value.
    */
    public static List subjectAttributes(X509Certificate certificate) {
        return attributesOf(subjectX500Name(certificate));
    }

    /**
    * Finds and returns a human-readable representation of the specified
    * certificate's subject DN, extracted from the first attribute present.
    * The attribute search order from the most specific to the most generic one
    * is as follows: {@code CN}, {@code OU}, {@code O}. If none is encountered,
    * {@code null} is returned.
    *
    * @param  certificate   the certificate to be parsed.
    *
    * @return  the most specific common name available, or {@code null} if
    *          none of these attributes is present.
    */
    public static String subjectCommonName(X509Certificate certificate) {
        // CN is tried first, then OU, then O. The first attribute type that appears anywhere in
        // the DN wins, wherever it sits in the DN.
        return attributeValue(subjectX500Name(certificate),
                BCStyle.CN, BCStyle.OU, BCStyle.O);
    }

    /**
    * Returns a human-readable representation of the certificate subject: the
    * first of {@code CN} and {@code OU} present, followed by {@code O} and
    * {@code C}, separated by commas. Missing attributes are skipped.
    *
    * @param  certificate   the certificate to be parsed.
    *
    * @return  the comma separated summary of the subject.
    */
    public static String subjectName(X509Certificate certificate) {
        return summarize(subjectX500Name(certificate));
    }

    /**
     * The principal's DER encoding is re-read as an X500Name so the RDNs below are walked in
     * encoded order and their values keep their ASN.1 string types.
     */
    private static X500Name subjectX500Name(X509Certificate certificate) {
        return X500Name.getInstance(certificate.getSubjectX500Principal()
            .getEncoded());
    }

    /**
    * Returns a human-readable representation of the issuer DN attributes
    * specified in the given certificate.
    *
    * @param  certificate   the certificate to be parsed.
    *
    * @return  the list of short names of the certificate issuer attributes,
    *          each name followed by a string representation of the value.
    */
    public static List issuerAttributes(X509Certificate certificate) {
        return attributesOf(issuerX500Name(certificate));
    }

    /**
    * Finds and returns a human-readable representation of the specified
    * certificate's issuer DN, extracted from the first attribute present.
    * The attribute search order from the most specific to the most generic one
    * is as follows: {@code CN}, {@code OU}, {@code O}. If none is encountered,
    * {@code null} is returned.
    *
    * @param  certificate   the certificate to be parsed.
    *
    * @return  the most specific common name available, or {@code null} if
    *          none of these attributes is present.
    */
    public static String issuerCommonName(X509Certificate certificate) {
        return attributeValue(issuerX500Name(certificate), BCStyle.CN,
            BCStyle.OU, BCStyle.O);
    }

    /**
    * Returns a human-readable representation of the certificate issuer: the
    * first of {@code CN} and {@code OU} present, followed by {@code O} and
    * {@code C}, separated by commas. Missing attributes are skipped.
    *
    * @param  certificate   the certificate to be parsed.
    *
    * @return  the comma separated summary of the issuer.
    */
    public static String issuerName(X509Certificate certificate) {
        return summarize(issuerX500Name(certificate));
    }

    private static X500Name issuerX500Name(X509Certificate certificate) {
        return X500Name.getInstance(certificate.getIssuerX500Principal()
            .getEncoded());
    }

    /**
    * Returns all key usage and extended key usage constraints defined in the
    * given certificate as a list of short names.
    *
    * @param  certificate   the certificate to be parsed.
    *
    * @return  the list of short names of key usage constraints that have
    *          been described in the given certificate.
    *
    * @throws  CertificateParsingException
    *          if the certificate could not be parsed.
    */
    public static List extendedUsages(X509Certificate certificate)
        throws CertificateParsingException {
        // Key usage names come before extended key usage names. A certificate without either
        // extension yields an empty list, not null, because the JDK getters return null for an
        // absent extension and that null is skipped.
        List result = new ArrayList();
        /* keyUsage */ {
            List usages = CertificateExtensions.KeyUsage.formatKeyUsage(
                certificate.getKeyUsage());
            if (usages != null)
                result.addAll(usages);
        } /* extKeyUsage */ {
            // getExtendedKeyUsage may throw CertificateParsingException for a malformed extension,
            // which propagates to the caller.
            List usages = CertificateExtensions.ExtendedKeyUsageExtension.formatPurposes(
                certificate.getExtendedKeyUsage());
            if (usages != null)
                result.addAll(usages);
        }
        return result;
    }

    /**
    * Returns the size of the public key in bits.
    *
    * @param  key   a {@code PublicKey} instance.
    *
    * @return  the key's length, 0 if the key parameters are missing, or -1 if
    *          the key type is unrecognized.
    */
    public static int keySize(PublicKey key) {
        // RSA size is the modulus length; for example, a 2048-bit modulus gives 2048.
        if (key instanceof RSAPublicKey) {
            return ((RSAPublicKey) key).getModulus().bitLength();
        } else if (key instanceof DSAPublicKey) {
            // DSA keys may omit their parameters, so the size of P is used only when the
            // parameters are present; otherwise 0 is returned.
            DSAParams params = ((DSAPublicKey) key).getParams();
            return (params != null) ? params.getP().bitLength() : 0;
        } else if (key instanceof ECPublicKey) {
            // EC size is the bit length of the curve order, so a P-256 key gives 256.
            ECParameterSpec params = ((ECPublicKey) key).getParams();
            return (params != null) ? params.getOrder().bitLength() : 0;
        }
        // Any other key type, including null, gives -1.
        return -1;
    }

    /**
    * Calculates and returns the specified certificate's fingerprint using the
    * provided hash algorithm.
    *
    * @param  certificate   the certificate to be parsed.
    * @param  algorithm     the hash algorithm, e.g. "MD5" or "SHA1".
    *
    * @return  the byte array with the hash value or null if something went
    *          wrong.
    */
    public static byte[] fingerprint(X509Certificate certificate,
        String algorithm) {
        // A new MessageDigest is obtained per call, so no digest state is shared between calls. An
        // unknown algorithm name and an encoding failure both yield null, and the caller cannot
        // tell them apart.
        try {
            return digestOf(certificate, MessageDigest.getInstance(algorithm));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] digestOf(X509Certificate certificate,
        MessageDigest digest) {
        try {
            digest.update(certificate.getEncoded());
            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /**
    * Returns a boolean value indicating whether the certificate's QC
    * statements extension contains the {@code QcCompliance} statement. Key
    * usage constraints are not checked here.
    *
    * @param  certificate
    *         the certificate to be analyzed.
    *
    * @return  {@code true} if the certificate declares {@code QcCompliance}
    *          in its QC statements; {@code false} otherwise.
    */
    public static boolean hasQcCompliance(X509Certificate certificate) {
        try {
            // getExtensionValue returns the DER OCTET STRING that wraps the extension value.
            // parseAsn1 removes that wrapper and yields the SEQUENCE of QC statements, or null
            // when the extension is absent.
            byte[] ext = certificate.getExtensionValue(
                CertificateExtensions.QC_STATEMENTS_OID);
            if (ext != null) {
                ASN1Sequence sq = (ASN1Sequence) parseAsn1(ext);
                for (Enumeration e = sq.getObjects(); e.hasMoreElements(); ) {
                    Object entry = e.nextElement();
                    if (entry instanceof ASN1Sequence) {
                        // Every element of a statement is compared, not only its statementId, so a
                        // matching identifier anywhere in the statement counts.
                        for (Enumeration s = ((ASN1Sequence) entry).getObjects();
                            s.hasMoreElements(); ) {
                            if (isQcComplianceStatement(s.nextElement())) {
                                return true;
                            }
                        }
                    } else {
                        /*
                         * An entry that is not a sequence decides the result
                         * on its own.
                         */
                        return isQcComplianceStatement(entry);
                    }
                }
            }
        } catch (IOException e) {
            // Only parse failures reported as IOException are caught here; they are logged and the
            // method returns false.
            log.severeOf(e);
        }
        return false;
    }

    /**
    * Returns a boolean value indicating whether the certificate is a qualified
    * certificate. No trust chain is constructed here.
    *
    * <p>Note that this method <b>requires</b> the {@code QcCompliance}
    * statement to be present. In addition, the certificate must either allow
    * the non-repudiation key usage or carry an extension entry whose name
    * starts with {@code 1.3.6.1.4.1.22501}.
    *
    * @param  certificate
    *         the certificate to be analyzed.
    *
    * @return  {@code true} if the certificate is qualified; {@code false}
    *          otherwise.
    */
    public static boolean isQualified(X509Certificate certificate) {
        // QcCompliance is checked first, so a certificate without it is never qualified, whatever
        // its key usages or extensions.
        if (!hasQcCompliance(certificate)) {
            return false;
        }
        boolean[] usages = certificate.getKeyUsage();
        if (usages != null) {
            /* RFC 5280 */
            if (usages[CertificateExtensions.KeyUsageBit.NON_REPUDIATION.bitIndex]) {
                return true;
            }
        }
        // This is reached only when the key usage extension is absent or lacks non-repudiation.
        // Identifiers are compared as dotted strings by prefix.
        ExtensionCollection collection = ExtensionCollection.fromExtension(certificate);
        for (ExtensionCollection.PolicyInfo ext
            : (Collection<ExtensionCollection.PolicyInfo>) collection.getExtensions()) {
            if (ext.getId().startsWith("1.3.6.1.4.1.22501")) {
                return true;
            }
        }
        return false;
    }

    /**
    * Returns the ASN.1 object for the specified encoding of the encapsulated
    * OCTET STRING.
    */
    public static ASN1Primitive parseAsn1(byte[] octetEncoding)
        throws IOException {
        // Two decoding passes are needed: the outer read yields the OCTET STRING, and the inner
        // read decodes its contents. Only the first object of each pass is read, and anything
        // after it is ignored.
        return new ASN1InputStream(((DEROctetString) new ASN1InputStream(
            octetEncoding).readObject()).getOctets()).readObject();
    }

    /**
    * Reads the X.509 certificate from the given input stream.
    *
    * @param  inputStream
    *         a stream containing a DER-encoded X.509 certificate.
    *
    * @return  the X.509 certificate.
    *
    * @throws  CertificateException
    *          if the {@code X.509} certificate factory is unavailable or the
    *          encoded representation does not conform to the X.509 rules.
    */
    public static X509Certificate readCertificate(InputStream inputStream)
        throws CertificateException {
        // A new factory is created on each call, and only one certificate is read from the stream.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(inputStream);
    }

    private static String attributeValue(X500Name x500Name,
        ASN1ObjectIdentifier... candidates) {
        // Candidates form the outer loop, so their priority beats DN order. For DN "OU=Sales,
        // CN=Alice" with candidates CN and OU, the result is "Alice". Within one candidate, the
        // first occurrence in RDN order wins, including occurrences inside multi-valued RDNs.
        for (ASN1ObjectIdentifier c : candidates)
            for (RDN rdn : x500Name.getRDNs()) {
                for (AttributeTypeAndValue t : rdn.getTypesAndValues()) {
                    if (t.getType().equals(c)) {
                        return formatValue(t.getValue());
                    }
                }
            }
        return null;
    }

    private static String formatValue(ASN1Encodable value) {
        // String values are returned as text, except UniversalString, which is emitted as hex like
        // any other non-string value.
        if (value instanceof ASN1String && !(value instanceof DERUniversalString)) {
            String result = ((ASN1String) value).getString();
            // A leading '#' is escaped so the text cannot be mistaken for the hex form; for
            // example, "#1" becomes "\#1".
            if (result.length() > 0 && result.charAt(0) == '#') {
                result = "\\" + result;
            }
            return result;
        }
        try {
            // Non-string values are rendered as '#' followed by the hex of their DER encoding. An
            // encoding failure becomes an unchecked IllegalArgumentException.
            return "#" + StringUtils.toHex(value.toASN1Primitive().getEncoded("DER"));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot encode value");
        }
    }

    private static List attributesOf(X500Name x500Name) {
        List result = new ArrayList();
        for (RDN rdn : x500Name.getRDNs()) {
            for (AttributeTypeAndValue t : rdn.getTypesAndValues()) {
                ASN1ObjectIdentifier type = t.getType();
                // Known types use BCStyle display names, giving "CN=Alice". Unknown types fall
                // back to the OID's dotted form. A multi-valued RDN contributes one entry per
                // attribute.
                String attrName = BCStyle.INSTANCE.oidToDisplayName(type);
                result.add(((attrName != null) ? attrName : type) + "=" +
                    formatValue(t.getValue()));
            }
        }
        return result;
    }

    private static boolean isQcComplianceStatement(Object statement) {
        return (statement instanceof ASN1ObjectIdentifier)
            && statement.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance);
    }

    private static boolean addIfPresent(List temp, Object value) {
        // Null values are dropped so that absent attributes leave no empty slot between
        // separators.
        return value != null && temp.add(value);
    }

    private static String summarize(X500Name x500Name) {
        List temp = new ArrayList();
        // O is not among the first candidates because it is appended separately. Without this
        // split, a DN lacking CN and OU would show O twice. For example, CN=Alice, O=Example, C=DE
        // gives "Alice, Example, DE".
        addIfPresent(temp, attributeValue(x500Name, BCStyle.CN, BCStyle.OU));
        addIfPresent(temp, attributeValue(x500Name, BCStyle.O));
        addIfPresent(temp, attributeValue(x500Name, BCStyle.C));
        return StringUtils.join(temp, ", ");
    }

}
