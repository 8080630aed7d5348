/*
 * Turns card callbacks into CertificateList entries: a card adds a name entry, each certificate
 * found goes after its slot's last entry, and removal or token loss takes entries out. Every model
 * change is posted through runOnEdt, while acceptsCertificate runs on the calling thread. Slots
 * are matched by identity, not equals.
 */
package lt.meltelix.pki.signatures.ui;

import java.security.cert.X509Certificate;
import java.text.MessageFormat;

import app.cert.ComponentFactory;
import app.cert.Messages;
import app.cert.PasswordDialog;
import app.cert.SmartCardKeyProvider;

/**
 * Lists the cards and certificates that a {@link SmartCardKeyProvider} reports in a {@link CertificateList},
 * and asks the PIN when a key is opened. The list changes on the event thread.
 */
public abstract class SecureKeyStoreEventHandler implements SmartCardKeyProvider.CardCallbacks {
    private final Messages messages = Messages.forClass(SecureKeyStoreEventHandler.class);
    private final CertificateList list;
    private final boolean selectFirstSignable;

    /**
     * @param selectFirstSignable whether the first certificate that can sign is selected as it is listed
     */
    public SecureKeyStoreEventHandler(CertificateList list, boolean selectFirstSignable) {
        this.list = list;
        this.selectFirstSignable = selectFirstSignable;
    }

    /** Tells whether the certificate may be used for signing. */
    public abstract boolean acceptsCertificate(X509Certificate certificate);

    @Override
    public void slotAdded(Object slotId, String slotName, String cardDescription, String manufacturerId) {
        // Example: slot "Reader 1", card "Card", maker "Maker" gives "Reader 1 (Card, Maker)".
        String name = MessageFormat.format("{0} ({1}, {2})", slotName, cardDescription, manufacturerId);
        ComponentFactory.runOnEdt(() -> list.model.addElement(new CertificateList.Item(slotId, name, null, false)));
    }

    @Override
    public void slotRemoved(Object slotId) {
        ComponentFactory.runOnEdt(() -> {
            // Walks backward so that a removal doesn't shift the indexes still to visit.
            for (int i = list.model.size() - 1; i >= 0; i--)
                if (list.model.get(i).slotId == slotId)
                    list.model.remove(i);
        });
    }

    @Override
    public void tokenLost(Object slotId) {
        ComponentFactory.runOnEdt(() -> {
            int slotEntry = -1;
            boolean certificatesListed = false;
            for (int i = 0; i < list.model.size(); i++) {
                CertificateList.Item item = list.model.get(i);
                if (item.slotId == slotId) {
                    if (item.certificate == null)
                        slotEntry = i;
                    else
                        certificatesListed = true;
                }
            }
            // The name entry goes only when the slot also lists certificates; a slot without any
            // keeps its name entry.
            if (slotEntry >= 0 && certificatesListed)
                list.model.remove(slotEntry);
        });
    }

    @Override
    public void certificateFound(Object slotId, X509Certificate certificate) {
        boolean signable = acceptsCertificate(certificate);
        ComponentFactory.runOnEdt(() -> {
            int index = list.model.size();
            // Example: with entries [A card, A cert, B card], a new certificate for A goes in at
            // index 2; with no A entry it goes at the end.
            for (int i = list.model.size() - 1; i >= 0; i--) {
                if (list.model.get(i).slotId == slotId) {
                    index = i + 1;
                    break;
                }
            }
            list.model.add(index, new CertificateList.Item(slotId, null, certificate, signable));
            // Selects only while nothing is selected, so the first signable certificate keeps the
            // selection.
            if (selectFirstSignable && signable && list.getSelectedItem() == null)
                list.setSelectedIndex(index);
        });
    }

    @Override
    public char[] promptPin(String privKeyName) {
        // The dialog runs on the event thread through callOnEdt, and its result is cast back to
        // the PIN characters.
        return (char[]) ComponentFactory.callOnEdt(() -> new PasswordDialog().askPassword(list,
                MessageFormat.format(messages.getString("PinDialog.prompt"), privKeyName),
                messages.getString("PinDialog.title"), 0));
    }
}
