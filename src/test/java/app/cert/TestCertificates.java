/*
 * Makes RSA or EC key pairs, the X.509 extensions the tests need, self-signed version 3
 * certificates carrying those extensions, and card callbacks that answer PIN prompts with a fixed
 * value. certificate encodes a TBSCertificate with Bouncy Castle's ASN.1 types and signs its DER
 * with the JDK Signature for the key's algorithm. It then parses the result back through the JDK
 * CertificateFactory, so tests get a standard X509Certificate. The extension helpers build the
 * values passed to it.
 */
package app.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/** Makes key pairs and self-signed certificates for the tests. */
public final class TestCertificates {

    /** Card callbacks that answer every PIN prompt with {@code pin} and collect the certificates found. */
    public static SmartCardKeyProvider.CardCallbacks answering(char[] pin, List<X509Certificate> found) {
        // Only certificateFound and promptPin act. The slot and token events do nothing.
        return new SmartCardKeyProvider.CardCallbacks() {
            public void slotAdded(Object slotId, String slotName, String cardDescription, String manufacturerId) { }
            public void slotRemoved(Object slotId) { }
            public void tokenLost(Object slotId) { }
            public void certificateFound(Object slotId, X509Certificate certificate) {
                found.add(certificate);
            }
            public char[] promptPin(String privKeyName) {
                // Returns a fresh copy on each prompt, so a caller that wipes the returned array
                // does not blank the PIN for the next prompt. A null PIN returns null, the
                // cancelled answer.
                return pin == null ? null : pin.clone();
            }
        };
    }

    public static KeyPair keyPair(String algorithm) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        // EC keys use the named curve secp256r1, and every other algorithm is initialised with a
        // 2048-bit key size.
        if (algorithm.equals("EC"))
            generator.initialize(new ECGenParameterSpec("secp256r1"));
        else
            generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static Extension extension(ASN1ObjectIdentifier oid, boolean critical, ASN1Object value) throws IOException {
        // The value is DER encoded into the extension's octet string, and the caller chooses the
        // critical flag.
        return new Extension(oid, critical, value.getEncoded(ASN1Encoding.DER));
    }

    public static Extension qcCompliance() throws IOException {
        // A QCStatements extension holding a single QcCompliance statement with no statement info.
        return extension(Extension.qCStatements, false, new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance)));
    }

    public static Extension keyUsage(int usage) throws IOException {
        // Key usage is marked critical. The int is a KeyUsage bit mask such as digitalSignature |
        // nonRepudiation.
        return extension(Extension.keyUsage, true, new KeyUsage(usage));
    }

    public static Extension policy(String oid) throws IOException {
        // A single policy with no qualifiers.
        return extension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(oid))));
    }

    public static Extension localhost() throws IOException {
        // Two names, a DNS name and an IP address, which the dialog test expects listed under
        // GeneralName tags 2 and 7.
        return extension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
            new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
    }

    /** A qualified certificate: QcCompliance, digital signature and non-repudiation. */
    public static X509Certificate qualified(String name, KeyPair keys) throws Exception {
        return certificate(name, keys, qcCompliance(), keyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
    }

    public static X509Certificate certificate(String name, KeyPair keys, Extension... extensions) throws Exception {
        // The key's algorithm picks both the algorithm identifier written into the certificate and
        // the JCA Signature that signs it, so the two agree.
        boolean rsa = keys.getPrivate().getAlgorithm().equals("RSA");
        // The RSA identifier carries NULL parameters, while the ECDSA identifier has none.
        AlgorithmIdentifier signatureAlgorithm = rsa
            ? new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
            : new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        // Issuer and subject are the same name, so the certificate is self-signed and verifies
        // with its own key.
        X500Name subject = new X500Name("CN=" + name + ",O=Signa Test,C=LT");
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        // The serial is the current millisecond shifted left eight bits plus the low byte of the
        // name's hash, so same-millisecond certificates with different names usually differ. For
        // example, now = 1000 and a hash low byte of 5 give 1000 * 256 + 5 = 256005.
        generator.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now).shiftLeft(8).add(BigInteger.valueOf(name.hashCode() & 0xff))));
        generator.setSignature(signatureAlgorithm);
        generator.setIssuer(subject);
        generator.setSubject(subject);
        // Valid from one day before now to 365 days after. The long literal keeps 365 * 86,400,000
        // in long arithmetic, and the earlier start makes the certificate valid at once.
        generator.setStartDate(new Time(new Date(now - 86_400_000L)));
        generator.setEndDate(new Time(new Date(now + 365 * 86_400_000L)));
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        // With no extensions given, the extensions field is left out of the certificate.
        if (extensions.length > 0)
            generator.setExtensions(new Extensions(extensions));
        TBSCertificate tbs = generator.generateTBSCertificate();
        Signature signature = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
        signature.initSign(keys.getPrivate());
        // The signature covers the DER of the TBSCertificate exactly as it is embedded below.
        signature.update(tbs.getEncoded(ASN1Encoding.DER));
        // An X.509 certificate is the sequence of the TBSCertificate, the same signature algorithm
        // identifier, and the signature as a bit string.
        Certificate certificate = Certificate.getInstance(new DERSequence(new ASN1Encodable[] {
            tbs, signatureAlgorithm, new DERBitString(signature.sign())}));
        // Parsing through the JDK factory yields the platform X509Certificate type that the code
        // under test receives.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(certificate.getEncoded(ASN1Encoding.DER)));
    }
}
