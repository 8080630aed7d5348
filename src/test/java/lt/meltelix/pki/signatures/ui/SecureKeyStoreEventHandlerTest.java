/*
 * Drives a SecureKeyStoreEventHandler through slot, certificate, token-lost and slot-removed
 * events, then checks the CertificateList it fills: which entries exist, in what order, which can
 * sign and which is selected. flush() runs between batches so that Swing work queued before it has
 * finished when the list model is read.
 */
package lt.meltelix.pki.signatures.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.swing.SwingUtilities;

import app.cert.TestCertificates;
import org.junit.jupiter.api.Test;

class SecureKeyStoreEventHandlerTest {

    @Test
    void listFollowsSlotAndCertificateEvents() throws Exception {
        KeyPair keys = TestCertificates.keyPair("EC");
        X509Certificate qualified = TestCertificates.qualified("Qualified", keys);
        X509Certificate plain = TestCertificates.certificate("Plain", keys);
        CertificateList list = new CertificateList();
        // Only the qualified certificate is accepted, and the assertions expect canSign() to
        // follow that: false for plain at index 1, true for qualified at index 2.
        SecureKeyStoreEventHandler handler = new SecureKeyStoreEventHandler(list, true) {
            @Override
            public boolean acceptsCertificate(X509Certificate certificate) {
                return certificate == qualified;
            }
        };
        // store never gets a slotAdded call, yet its certificate is still expected in the list.
        Object card = new Object(), emptyCard = new Object(), store = new Object();

        handler.slotAdded(card, "Card", "Model", "Maker");
        handler.slotAdded(emptyCard, "Empty", "Model", "Maker");
        handler.certificateFound(card, plain);
        handler.certificateFound(card, qualified);
        handler.certificateFound(store, plain);
        flush();
        // card entry, its two certificates, the empty card, the store's certificate
        assertEquals(5, list.getModel().getSize());
        assertNull(item(list, 0).certificate);
        assertSame(plain, item(list, 1).certificate);
        assertFalse(item(list, 1).canSign());
        assertSame(qualified, item(list, 2).certificate);
        assertTrue(item(list, 2).canSign());
        // The selection lands on the one accepted certificate, even though plain was found first
        // on the same card.
        assertSame(qualified, list.getSelectedItem().certificate);
        assertNull(item(list, 3).certificate);

        handler.tokenLost(card);
        handler.tokenLost(emptyCard);
        flush();
        // the card's own entry goes once its certificates are listed; the empty card stays
        assertEquals(4, list.getModel().getSize());
        assertSame(plain, item(list, 0).certificate);
        assertNull(item(list, 2).certificate);

        handler.slotRemoved(card);
        flush();
        // Removing the slot drops the card's two certificates: 4 − 2 leaves the empty card at 0
        // and the store's plain at 1, and the selected qualified certificate goes with them.
        assertEquals(2, list.getModel().getSize());
        assertSame(plain, item(list, 1).certificate);
        assertNull(list.getSelectedItem());
    }

    private static CertificateList.Item item(CertificateList list, int index) {
        return list.getModel().getElementAt(index);
    }

    /**
     * invokeAndWait returns only after the event dispatch thread has run every task queued ahead
     * of this empty one.
     */
    private static void flush() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
    }
}
