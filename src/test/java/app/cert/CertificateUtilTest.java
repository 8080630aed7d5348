/*
 * Checks CertificateUtil.isQualified on four self-signed EC certificates. QcCompliance with
 * non-repudiation passes. QcCompliance with only digital signature passes with one policy OID but
 * fails with another. Non-repudiation with that policy but no QcCompliance fails. So QcCompliance
 * is required, and either non-repudiation or the listed policy completes it.
 */
package app.cert;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

class CertificateUtilTest {

    @Test
    void isQualifiedNeedsQcComplianceAndNonRepudiationOrTheQualifiedPolicy() throws Exception {
        // One key pair serves all four certificates, since only their extensions differ.
        KeyPair keys = TestCertificates.keyPair("EC");
        assertTrue(CertificateUtil.isQualified(TestCertificates.qualified("Non-repudiation", keys)));
        assertTrue(CertificateUtil.isQualified(TestCertificates.certificate("Policy", keys,
            TestCertificates.qcCompliance(), TestCertificates.keyUsage(KeyUsage.digitalSignature),
            TestCertificates.policy("1.3.6.1.4.1.22501.1.2"))));
        assertFalse(CertificateUtil.isQualified(TestCertificates.certificate("Other policy", keys,
            TestCertificates.qcCompliance(), TestCertificates.keyUsage(KeyUsage.digitalSignature),
            TestCertificates.policy("1.3.6.1.4.1.99999.1"))));
        assertFalse(CertificateUtil.isQualified(TestCertificates.certificate("No QcCompliance", keys,
            TestCertificates.keyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation),
            TestCertificates.policy("1.3.6.1.4.1.22501.1.2"))));
    }
}
