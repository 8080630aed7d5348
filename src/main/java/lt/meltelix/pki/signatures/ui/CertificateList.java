package lt.meltelix.pki.signatures.ui;

import java.awt.Color;
import java.awt.Component;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

import app.cert.CertificateUtil;
import app.cert.DatePatterns;

/**
 * The list of signing certificates, each under the card or key store it was found in.
 */
@SuppressWarnings("serial")
public final class CertificateList extends JList<CertificateList.Item> {

    /**
     * An entry of the list: a certificate, or a card that no certificate is listed for.
     */
    public static final class Item {
        final Object slotId;
        private final String name;
        /** The certificate, or null for the entry of a card or key store. */
        public final X509Certificate certificate;
        private final boolean signable;

        Item(Object slotId, String name, X509Certificate certificate, boolean signable) {
            this.slotId = slotId;
            this.name = name;
            this.certificate = certificate;
            this.signable = signable;
        }

        /** Whether the certificate of this entry can sign. */
        public final boolean canSign() {
            return certificate != null && signable;
        }

        @Override
        public final String toString() {
            if (certificate == null)
                return name;
            SimpleDateFormat format = new SimpleDateFormat(DatePatterns.getInstance().datePattern);
            return "<html><b>" + CertificateUtil.subjectName(certificate) + "</b><br>"
                    + CertificateUtil.issuerCommonName(certificate) + ", "
                    + format.format(certificate.getNotBefore()) + " \u2013 "
                    + format.format(certificate.getNotAfter()) + "</html>";
        }
    }

    final DefaultListModel<Item> model = new DefaultListModel<>();

    public CertificateList() {
        setModel(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public final Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                Item item = (Item) value;
                if (item.certificate != null && !item.canSign() && !isSelected)
                    setForeground(Color.GRAY);
                return this;
            }
        });
    }

    /** Returns the selected entry, or null. */
    public final Item getSelectedItem() {
        return getSelectedValue();
    }

    /** Repaints the entries and tells the selection listeners the current selection again. */
    public final void refresh() {
        repaint();
        int index = getSelectedIndex();
        fireSelectionValueChanged(index, index, false);
    }
}
