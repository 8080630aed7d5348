/*
 * Callbacks for PKCS#11 events: slots added or removed, tokens found in a session, and
 * certificates found with their key IDs.
 */
package app.cert;

import java.security.cert.X509Certificate;

public interface SmartCardListener {
  void slotAdded(Pkcs11Module.Token token);

  void slotRemoved(Pkcs11Module.Token token);

  void certificateFound(Pkcs11Module.Session session, Pkcs11Module.KeyId keyId, X509Certificate x509Certificate);

  void tokenFound(Pkcs11Module.Session session);
}
