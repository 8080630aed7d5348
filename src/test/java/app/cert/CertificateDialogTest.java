/*
 * Builds a certificate carrying QcCompliance, key usage, extended key usage, one policy and
 * subject alternative names, then opens a CertificateDialog for it on the Swing event thread and
 * walks the dialog's component tree. The summary tab is read as the text of the first HtmlPane.
 * The details tab is read as a text dump of the first JTree's nodes. Each expected phrase must
 * appear in its tab's text.
 */
package app.cert;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

class CertificateDialogTest {

    @Test
    void showsQualificationUsagesPurposesAndPoliciesInBothTabs() throws Exception {
        java.security.cert.X509Certificate cert = TestCertificates.certificate("Jonas Jonaitis",
            TestCertificates.keyPair("RSA"), TestCertificates.qcCompliance(),
            TestCertificates.keyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation),
            TestCertificates.extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_emailProtection)),
            TestCertificates.policy("1.3.6.1.4.1.22501.1.2"), TestCertificates.localhost());
        List<Component> components = new ArrayList<>();
        // The dialog is built and its components collected on the event dispatch thread, and
        // invokeAndWait blocks until then, so the list is complete before the assertions. A
        // checked exception from the constructor is rethrown unchecked, which invokeAndWait
        // reports back to this thread, failing the test.
        SwingUtilities.invokeAndWait(() -> {
            try {
                collect(new CertificateDialog(null, "Test", cert).getContentPane(), components);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // Runs of whitespace collapse to single spaces, so a phrase split by HTML line breaks or
        // indentation still matches. get() fails the test when no HtmlPane exists.
        String summary = components.stream().filter(c -> c instanceof HtmlPane).findFirst()
            .map(c -> ((HtmlPane) c).getText().replaceAll("\\s+", " ")).get();
        for (String expected : new String[] {"This is a qualified certificate", "Digital signature", "Non-repudiation",
                "Email protection", "1.3.6.1.4.1.22501.1.2", "Jonas Jonaitis", "This certificate is valid"})
            assertTrue(summary.contains(expected), expected);

        JTree tree = (JTree) components.stream().filter(c -> c instanceof JTree).findFirst().get();
        StringBuilder nodes = new StringBuilder("\n");
        dump(tree.getModel(), tree.getModel().getRoot(), nodes);
        // Each phrase is matched after a newline, so it must start a dumped line rather than
        // merely occur inside another node's text.
        for (String expected : new String[] {"Serial number", "Issued to", "Public key: RSA",
                "Key usage", "Extended key usage", "Certificate policies", "Qualified certificate statements", "1.3.6.1.4.1.22501.1.2"})
            assertTrue(nodes.toString().contains("\n" + expected), expected);
        // each subject alternative name on a line of its own
        assertTrue(nodes.toString().contains("<pre>2: localhost" + StringUtils.LINE_SEPARATOR + "7: #7f000001</pre>"), "subject alternative names");
    }

    /**
     * Walks depth first and adds each component before its children, so findFirst picks the
     * outermost match in layout order.
     */
    private static void collect(Container container, List<Component> components) {
        for (Component component : container.getComponents()) {
            components.add(component);
            if (component instanceof Container)
                collect((Container) component, components);
        }
    }

    /**
     * Writes each node's toString on its own line and, for a CertNode user object, its html as
     * well, so detail values can be searched alongside the node labels.
     */
    private static void dump(TreeModel model, Object node, StringBuilder out) {
        out.append(node).append('\n');
        Object value = ((DefaultMutableTreeNode) node).getUserObject();
        if (value instanceof CertificateDialog.CertNode)
            out.append(((CertificateDialog.CertNode) value).html).append('\n');
        for (int i = 0; i < model.getChildCount(node); i++)
            dump(model, model.getChild(node, i), out);
    }
}
