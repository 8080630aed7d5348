/*
 * For each class in KEYS, reads every key its bundle should hold through Messages.forClass and
 * fails with the class and key on the first missing one. It then injects the resources of the
 * browser application class. After that it checks values the types themselves supply: the date
 * patterns, a message for each PinException code, a display name for each CertValidity, and one
 * exact localized signature method name.
 */
package app.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import lt.meltelix.pki.signatures.ui.SecureKeyStoreEventHandler;
import lt.meltelix.signa.browser.SscdSignerApp;
import org.junit.jupiter.api.Test;

class MessagesTest {
    /**
     * Shared by two rows, so both dialogs are checked for the same OK button label and tip.
     */
    private static final String[] OK_BUTTON = {"ButtonPane.Ok.label", "ButtonPane.Ok.tip"};

    /**
     * Each row starts with the class whose bundle is read. The remaining cells are keys, each
     * either a single String or a String[] group that expands into its keys.
     */
    private static final Object[][] KEYS = {
        {ErrorDialog.class, "Dialog.title", OK_BUTTON, "ButtonPane.TechnicalInfo.label", "ButtonPane.TechnicalInfo.tip"},
        {CertificateDialog.class, "Dialog.title", OK_BUTTON, "Dialog.GeneralTab.title", "Dialog.GeneralTab.tip",
            "Dialog.DetailTab.title", "Dialog.DetailTab.tip", "DetailTab.TreeItemDetails.tip", "Certificate.root",
            "Certificate.criticalExtension", "Certificate.nonCriticalExtension", "Certificate.purposes",
            "Certificate.noPurposes", "Certificate.qualified", "Certificate.notQualified", "Certificate.subject",
            "Certificate.issuer", "Certificate.validFrom", "Certificate.validTo", "Certificate.policies",
            "Certificate.noPolicies", "Certificate.sn", "Certificate.validity", "Certificate.notBefore",
            "Certificate.notAfter", "Certificate.keyBitLength", "Certificate.publicKey", "Certificate.signature",
            "Certificate.digest", "Certificate.v3Extensions", "Certificate.microsoftExtensions",
            "Certificate.netscapeExtensions", "Certificate.otherExtensions", "Error.unableToOpenUrl"},
        {MessageBox.class, "Button.ok"},
        {CertificatePanel.class, "Dialog.title", "ButtonPane.ViewCert.label", "ButtonPane.ViewCert.tip", "Error.certReadingFailed"},
        {CertificateExtensions.class, "KeyUsage.0", "KeyUsage.1", "KeyUsage.2", "KeyUsage.3", "KeyUsage.4",
            "KeyUsage.5", "KeyUsage.6", "KeyUsage.7", "KeyUsage.8"},
        {PasswordDialog.class, "ButtonPane.Ok.label", "ButtonPane.Cancel.label", "Warning.capsLockOn"},
        {SigningPanel.class, "Dialog.CertPane.label", "Dialog.CommitmentPane.label", "ButtonPane.Sign.label",
            "ButtonPane.Sign.tip", "ButtonPane.Cancel.label", "ButtonPane.Cancel.tip", "Error.signatureCreationFailed",
            "Error.chooseCertificate", "Error.noPrivateKey"},
        {SecureKeyStoreEventHandler.class, "PinDialog.prompt", "PinDialog.title"},
    };

    @Test
    void everyBundleHoldsTheKeysItsCodeReads() {
        for (Object[] row : KEYS) {
            Messages messages = Messages.forClass((Class) row[0]);
            // A String[] cell is iterated directly, and a plain String is wrapped in a one-element
            // array, so both forms go through the same null check.
            for (int i = 1; i < row.length; i++)
                for (String key : row[i] instanceof String[] ? (String[]) row[i] : new String[] {(String) row[i]})
                    assertNotNull(messages.getString(key), row[0] + ": " + key);
        }
        // From here on the checks cover values obtained through the types themselves rather than
        // through a bundle looked up by class.
        Messages.injectResources(SscdSignerApp.class);
        assertNotNull(DatePatterns.getInstance());
        for (PinException.ErrorCode code : PinException.ErrorCode.values())
            assertNotNull(code.message(), code.name());
        for (CertValidity validity : CertValidity.values())
            assertNotNull(validity.getDisplayName(), validity.name());
        // This is an exact comparison, so it pins the English text of one method name, not merely
        // its presence.
        assertEquals("SHA-256 with RSA", XmlSignatureMethod.RSA_SHA_256.localizedName());
    }
}
