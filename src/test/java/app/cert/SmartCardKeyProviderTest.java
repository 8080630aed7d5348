/*
 * Wraps a PKCS12 key store entry in a DelegatingCertificate whose KeyStoreKeyLoader asks the
 * callbacks for a PIN when privateKeyOf is called. A wrong PIN must fail with BAD_PIN and a
 * cancelled prompt with USER_CANCELLED, each as the cause of a LoginException. The matching PIN
 * must return the stored private key.
 */
package app.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

class SmartCardKeyProviderTest {

    @Test
    void keyStoreLoaderChecksThePinBeforeOpeningTheKey() throws Exception {
        KeyPair keys = TestCertificates.keyPair("EC");
        X509Certificate certificate = TestCertificates.qualified("Key store", keys);
        char[] pin = "123456".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty in-memory store, which must happen before entries can
        // be set.
        store.load(null, null);
        store.setKeyEntry("key", keys.getPrivate(), pin, new Certificate[] {certificate});

        // Each row pairs the PIN the callbacks answer with the expected error code. A null PIN
        // makes promptPin return null, as for a cancelled prompt.
        for (Object[] attempt : new Object[][] {{"000000", PinException.ErrorCode.BAD_PIN}, {null, PinException.ErrorCode.USER_CANCELLED}}) {
            // Each attempt gets its own provider whose callbacks answer with that row's PIN.
            SmartCardKeyProvider provider = new SmartCardKeyProvider(TestCertificates.answering(attempt[0] == null ? null : ((String) attempt[0]).toCharArray(), new ArrayList<>()));
            X509Certificate delegating = new SmartCardKeyProvider.DelegatingCertificate(certificate,
                provider.new KeyStoreKeyLoader(store, "Test", "key", pin));
            LoginException e = assertThrows(LoginException.class, () -> SmartCardKeyProvider.privateKeyOf(delegating));
            assertEquals(attempt[1], ((PinException) e.getCause()).code);
        }

        SmartCardKeyProvider provider = new SmartCardKeyProvider(TestCertificates.answering(pin, new ArrayList<>()));
        PrivateKey key = SmartCardKeyProvider.privateKeyOf(new SmartCardKeyProvider.DelegatingCertificate(certificate,
            provider.new KeyStoreKeyLoader(store, "Test", "key", pin)));
        // The key loaded with the right PIN equals the stored key, so the loader opened the entry.
        assertEquals(keys.getPrivate(), key);
    }
}
