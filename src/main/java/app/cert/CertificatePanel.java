/*
 * Shows a titled, scrollable certificate list with a button that opens the selected certificate in
 * a dialog. Selecting a row enables the button only when the row holds a certificate. The button,
 * the space key and a double-click on the list all call showCertificate, which reads the current
 * selection, finds the enclosing window and opens a CertificateDialog. Any exception is reported
 * through ErrorDialog.
 */
package app.cert;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.cert.X509Certificate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lt.meltelix.pki.signatures.ui.CertificateList;

public final class CertificatePanel extends JPanel implements ActionListener {

    enum Command {

        VIEW_CERT;

    }
    /**
     * Declared before viewButton because field initializers run in order, and the button's
     * initializer already needs the localizer.
     */
    private Messages localizer = Messages.forClass(getClass());
    CertificateList certificateList;
    /**
     * The VIEW_CERT name given here is the command string that actionPerformed compares against.
     */
    private JButton viewButton = ComponentFactory.createButton(
            localizer, "ButtonPane.ViewCert", this, Command.VIEW_CERT.name());

    public CertificatePanel() {
        // Starts disabled because nothing is selected yet.
        this.viewButton.setEnabled(false);
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.certificateList = new CertificateList();
        this.certificateList.addListSelectionListener(new ListSelectionListener() {
            public final void valueChanged(ListSelectionEvent e) {
                CertificateList.Item selected = null;
                // A cleared selection gives -1, so selected stays null and the button is disabled.
                int idx = certificateList.getSelectedIndex();
                if (idx >= 0) {
                    certificateList.ensureIndexIsVisible(idx);
                    selected = certificateList.getModel().getElementAt(idx);
                }
                // A selected row whose certificate is null also keeps the button disabled.
                viewButton.setEnabled(selected != null && selected.certificate != null);
            }
        });
        this.certificateList.addKeyListener(new KeyAdapter() {
            public final void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_SPACE) {
                    showCertificate();
                }
            }
        });
        this.certificateList.addMouseListener(new MouseAdapter() {
            public final void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    showCertificate();
                }
            }
        });
        JScrollPane certificateScrollPane = new JScrollPane(certificateList);
        certificateScrollPane.setPreferredSize(new Dimension(400, 120));
        certificateScrollPane.setViewportBorder(BorderFactory.
                createEmptyBorder(1, 1, 1, 1));
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        buttonPanel.setOpaque(false);
        // The glue takes up the free width, so the button sits at the right edge.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(this.viewButton);
        this.add(certificateScrollPane);
        this.add(buttonPanel);

        Border border = BorderFactory.createTitledBorder(localizer.getString("Dialog.title"));
        Border padding = BorderFactory.createEmptyBorder(5, 5, 5, 5);

        // The titled border is drawn outside, with 5 pixels of padding between it and the content.
        this.setBorder(BorderFactory.createCompoundBorder(border, padding));

    }

    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // super.setEnabled changes only this panel, so the state is passed on to the list and the
        // button as well.
        ComponentFactory.setEnabledRecursive(this, enabled);
    }

    private void showCertificate() {
        CertificateList.Item item = certificateList.getSelectedItem();
        // With no selection, or a row without a certificate, c is null and nothing opens.
        X509Certificate c = item != null ? item.certificate : null;
        if (c != null) {
            Window w = ComponentFactory.findWindow(this);
            try {
                CertificateDialog dialog = new CertificateDialog(w, this.getName(), c);
                dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                dialog.setLocationRelativeTo(this);
                dialog.setVisible(true);
            } catch (Exception e) {
                ErrorDialog.showError(w, this.localizer.getString("Error.certReadingFailed"), e);
            }
        }

    }

    public final void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // Any other command string is ignored.
        if (command.equals(Command.VIEW_CERT.name())) {
            showCertificate();
        }
    }
}
