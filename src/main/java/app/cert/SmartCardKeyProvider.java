package app.cert;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.login.LoginException;
import javax.security.auth.x500.X500Principal;

/**
* This smart card provider is used to supply {@link java.security.PrivateKey}
* instances from a {@link KeyStore} or a smart card session lazily: only when
* the key is requested, asking for the PIN if necessary.
*/
public final class SmartCardKeyProvider {

    private static final Log log = Log.forCallingClass();

    /**
    * Callback functions to be invoked when a smart card or a token is attached
    * or detached, when a certificate is found, and when a PIN is needed.
    */
    public final CardCallbacks callbacks;

    /**
    * The listener that forwards smart card events to the callbacks.
    */
    public final SmartCardListener eventListener;

    /**
    * The interface for the functions that load the private key by providing
    * a PIN value if necessary.
    */
    public interface KeyLoader {

        /**
        * Loads the private key associated with the underlying certificate.
        *
        * @return  the private key.
        *
        * @throws LoginException
        *         if the PIN request was cancelled, the PIN was wrong or
        *         locked, or the key could not be loaded.
        */
        PrivateKey loadPrivateKey() throws LoginException;

    }

    /**
     * The slotId passed to these callbacks is the Pkcs11Module.Token object itself. The same token
     * instance reaches slotAdded and slotRemoved, and certificateFound receives a session's token.
     */
    public interface CardCallbacks {

        /**
        * Invoked when a new slot is connected.
        *
        * @param  slotId
        *         the newly available slot identifier.
        * @param  slotName
        *         the name of the slot.
        * @param  cardDescription
        *         the short description of the card model.
        * @param  manufacturerId
        *         the manufacturer identifier of the card.
        */
        void slotAdded(final Object slotId,
            String slotName, String cardDescription, String manufacturerId);

        /**
        * Invoked when a previously available slot has been disconnected.
        */
        void slotRemoved(final Object slotId);

        /**
        * Invoked with the token of a session reported by the smart card
        * listener.
        */
        void tokenLost(final Object slotId);

        /**
        * Invoked when a new certificate is found in a slot. Note that this
        * method receives an instance populated with a {@link KeyLoader} to
        * retrieve the private key from the card, asking for the access PIN
        * through {@link #promptPin(String)}.
        *
        * @param  slotId
        *         the slot to which the certificate belongs.
        * @param  certificate
        *         the certificate found in the given slot.
        */
        void certificateFound(final Object slotId,
            X509Certificate certificate);

        /**
        * Asks the user for an access PIN. Returning {@code null} cancels the
        * request.
        */
        char[] promptPin(final String privKeyName);

    }

    /**
    * Constructs a provider instance for lazy loading of private keys. Any
    * certificate passed to {@link CardCallbacks#certificateFound(Object,
    * X509Certificate)} carries a loader for its private key that uses the
    * specified callback functions.
    */
    public SmartCardKeyProvider(CardCallbacks callbacks) {
        this.callbacks = callbacks;
        // Every listener method is synchronized on this one listener object, so callbacks
        // delivered through it never run concurrently with each other.
        eventListener = new SmartCardListener() {

            @Override
            public synchronized void slotAdded(final Pkcs11Module.Token token) {
                callbacks.slotAdded(token, token.label, token.model,
                    token.manufacturerId);
            }

            @Override
            public synchronized void slotRemoved(final Pkcs11Module.Token token) {
                callbacks.slotRemoved(token);
            }

            @Override
            public synchronized void certificateFound(final Pkcs11Module.Session session,
                final Pkcs11Module.KeyId keyId, final X509Certificate certObject) {
                // The certificate is wrapped so that its key loader travels with it. privateKeyOf,
                // providerOf and cardOf recover the loader only from this wrapper type.
                // CardKeyLoader is an inner class, so its PIN prompts go to this provider's
                // callbacks.
                callbacks.certificateFound(session.token,
                    new DelegatingCertificate(certObject, new CardKeyLoader(
                        session, keyId)));
            }

            @Override
            public synchronized void tokenFound(final Pkcs11Module.Session session) {
                callbacks.tokenLost(session.token);
            }

        };
    }

    /**
    * Loads and returns the private key associated with the given certificate.
    */
    public static PrivateKey privateKeyOf(final X509Certificate certificate)
        throws LoginException {
        // A certificate that is not a DelegatingCertificate, or that carries no loader, yields
        // null without any PIN prompt.
        KeyLoader keyLoader = loaderFor(certificate);
        return (keyLoader != null) ? keyLoader.loadPrivateKey() : null;
    }

    /**
    * Returns the provider that has created the given X.509 certificate.
    */
    public static Provider providerOf(X509Certificate certificate) {
        // Only card-backed certificates map to the PKCS#11 provider. Plain certificates and
        // KeyStoreKeyLoader certificates get the Bouncy Castle provider, or null when it cannot be
        // found.
        return (loaderFor(certificate) instanceof CardKeyLoader)
            ? Pkcs11Provider.instance
            : BouncyCastleSupport.findProvider().orElse(null);
    }

    /**
    * Always returns {@code null} for unsupported cases.
    */
    public static Pkcs11Module.Session cardOf(final X509Certificate certificate) {
        return (loaderFor(certificate) instanceof CardKeyLoader)
            ? ((CardKeyLoader) loaderFor(certificate)).session
            : null;
    }

    /**
     * The loader is held by the wrapper object only. A certificate re-created from getEncoded() is
     * a plain certificate and has no loader.
     */
    private static KeyLoader loaderFor(final X509Certificate certificate) {
        return (certificate instanceof DelegatingCertificate)
            ? ((DelegatingCertificate) certificate).loader
            : null;
    }

    /**
    * A loader that takes a {@link KeyStore} instance to retrieve private keys.
    */
    public final class KeyStoreKeyLoader implements KeyLoader {

        private KeyStore keyStore;
        private String prompt;
        private String alias;
        private char[] password;
        private boolean pinVerified;

        /**
        * Constructs a new {@linkplain KeyLoader} instance for the given
        * {@link KeyStore}.
        */
        public KeyStoreKeyLoader(final KeyStore keyStore,
            final String prompt, final String alias, final char[] password) {
            this.keyStore = keyStore;
            this.prompt = prompt;
            this.alias = alias;
            this.password = password;
        }

        /**
        * Supplies the private key stored in this key store under the alias,
        * first checking the PIN entered by the user against the password.
        */
        @Override
        public final PrivateKey loadPrivateKey()
            throws LoginException {
            // With a null password, no PIN is asked for and getKey is called with null.
            // pinVerified is set only after a matching PIN, so a wrong or cancelled entry prompts
            // again on the next call, while a verified loader never prompts again.
            if (!pinVerified && password != null) {
                char[] pin = callbacks.promptPin(prompt);
                if (pin == null) {
                    LoginException e = new LoginException();
                    e.initCause(new PinException(PinException.ErrorCode.USER_CANCELLED));
                    throw e;
                }
                // Arrays.equals compares length and content, so a prefix of the password does not
                // match.
                if (!Arrays.equals(password, pin)) {
                    LoginException e = new LoginException();
                    e.initCause(new PinException(PinException.ErrorCode.BAD_PIN));
                    throw e;
                }
                pinVerified = true;
            }
            try {
                // KeyStore.getKey returns null when the alias is missing or is not a key entry, so
                // this method can return null without throwing.
                return (PrivateKey) keyStore.getKey(alias, password);
            } catch (GeneralSecurityException e) {
                // A key store failure is reported as OPEN_FAILED, keeping the original exception
                // as the PinException's cause.
                log.severeOf(e);
                LoginException se = new LoginException();
                se.initCause(new PinException(PinException.ErrorCode.OPEN_FAILED, e));
                throw se;
            }
        }

    }

    /**
     * Every failure surfaces as a LoginException whose cause is a PinException carrying the error
     * code, the same shape KeyStoreKeyLoader uses. Callers tell outcomes apart through getCause().
     */
    final class CardKeyLoader implements KeyLoader {

        /**
         * This field is package-visible so that cardOf can return the session.
         */
        final Pkcs11Module.Session session;
        private Pkcs11Module.KeyId keyId;

        CardKeyLoader(final Pkcs11Module.Session session, final Pkcs11Module.KeyId keyId) {
            this.session = session;
            this.keyId = keyId;
        }

        @Override
        public final PrivateKey loadPrivateKey() throws LoginException {
            try {
            return session.getPrivateKey(keyId, new PinCallback() {

                @Override
                public char[] promptPin(String description)
                    throws LoginException {
                    // A null PIN from the user is reported as USER_CANCELLED, the same code
                    // onCancelled uses.
                    char[] pin = callbacks.promptPin(description);
                    if (pin != null) {
                        return pin;
                    }
                    LoginException e = new LoginException();
                    e.initCause(new PinException(PinException.ErrorCode.USER_CANCELLED));
                    throw e;
                }

                @Override
                public void onBadPin() throws LoginException {
                    LoginException e = new LoginException();
                    e.initCause(new PinException(PinException.ErrorCode.BAD_PIN));
                    throw e;
                }

                @Override
                public void onPinLocked() throws LoginException {
                    LoginException e = new LoginException();
                    e.initCause(new PinException(PinException.ErrorCode.PIN_LOCKED));
                    throw e;
                }

                @Override
                public void onCancelled() throws LoginException {
                    LoginException e = new LoginException();
                    e.initCause(new PinException(PinException.ErrorCode.USER_CANCELLED));
                    throw e;
                }

            });
            } catch (UnrecoverableKeyException e) {
                // An unrecoverable key on the card is reported as OPEN_FAILED, the same code a key
                // store failure produces.
                log.severeOf(e);
                LoginException se = new LoginException();
                se.initCause(new PinException(PinException.ErrorCode.OPEN_FAILED, e));
                throw se;
            }
        }

    }

    /**
     * Every X509Certificate method is forwarded to the wrapped certificate, and the only addition
     * is the key loader. equals and hashCode are inherited from Certificate and compare encoded
     * forms, so a wrapper equals the certificate it wraps.
     */
    public static final class DelegatingCertificate extends X509Certificate {

        private X509Certificate certificate;
        final KeyLoader loader;

        public DelegatingCertificate(
            final X509Certificate certificate,
            final KeyLoader loader) {
            this.certificate = certificate;
            this.loader = loader;
        }

        @Override
        public final void verify(PublicKey key)
            throws InvalidKeyException, NoSuchAlgorithmException,
                NoSuchProviderException, SignatureException, CertificateException {
            certificate.verify(key);
        }

        @Override
        public final void checkValidity()
            throws CertificateExpiredException, CertificateNotYetValidException {
            certificate.checkValidity();
        }

        @Override
        public final void checkValidity(final Date d)
            throws CertificateExpiredException, CertificateNotYetValidException {
            certificate.checkValidity(d);
        }

        @Override
        public final int getVersion() {
            return certificate.getVersion();
        }

        @Override
        public final BigInteger getSerialNumber() {
            return certificate.getSerialNumber();
        }

        @Override
        public final Principal getIssuerDN() {
            return certificate.getIssuerDN();
        }

        @Override
        public final X500Principal getIssuerX500Principal() {
            return certificate.getIssuerX500Principal();
        }

        @Override
        public final Principal getSubjectDN() {
            return certificate.getSubjectDN();
        }

        @Override
        public final X500Principal getSubjectX500Principal() {
            return certificate.getSubjectX500Principal();
        }

        @Override
        public final Date getNotBefore() {
            return certificate.getNotBefore();
        }

        @Override
        public final Date getNotAfter() {
            return certificate.getNotAfter();
        }

        @Override
        public final byte[] getTBSCertificate()
            throws CertificateEncodingException {
            return certificate.getTBSCertificate();
        }

        @Override
        public final byte[] getSignature() {
            return certificate.getSignature();
        }

        @Override
        public final String getSigAlgName() {
            return certificate.getSigAlgName();
        }

        @Override
        public final String getSigAlgOID() {
            return certificate.getSigAlgOID();
        }

        @Override
        public final byte[] getSigAlgParams() {
            return certificate.getSigAlgParams();
        }

        @Override
        public final boolean[] getIssuerUniqueID() {
            return certificate.getIssuerUniqueID();
        }

        @Override
        public final boolean[] getSubjectUniqueID() {
            return certificate.getSubjectUniqueID();
        }

        @Override
        public final boolean[] getKeyUsage() {
            return certificate.getKeyUsage();
        }

        @Override
        public final List getExtendedKeyUsage()
            throws CertificateParsingException {
            return certificate.getExtendedKeyUsage();
        }

        @Override
        public final int getBasicConstraints() {
            return certificate.getBasicConstraints();
        }

        @Override
        public final Collection getSubjectAlternativeNames()
            throws CertificateParsingException {
            return certificate.getSubjectAlternativeNames();
        }

        @Override
        public final Collection getIssuerAlternativeNames()
            throws CertificateParsingException {
            return certificate.getIssuerAlternativeNames();
        }

        @Override
        public final byte[] getEncoded()
            throws CertificateEncodingException {
            return certificate.getEncoded();
        }

        @Override
        public final void verify(PublicKey key,
            String sigProvider) throws InvalidKeyException,
                NoSuchAlgorithmException, NoSuchProviderException,
                SignatureException, CertificateException {
            certificate.verify(key, sigProvider);
        }

        @Override
        public final String toString() {
            return certificate.toString();
        }

        @Override
        public final PublicKey getPublicKey() {
            return certificate.getPublicKey();
        }

        @Override
        public final boolean hasUnsupportedCriticalExtension() {
            return certificate.hasUnsupportedCriticalExtension();
        }

        @Override
        public final Set getCriticalExtensionOIDs() {
            return certificate.getCriticalExtensionOIDs();
        }

        @Override
        public final Set getNonCriticalExtensionOIDs() {
            return certificate.getNonCriticalExtensionOIDs();
        }

        @Override
        public final byte[] getExtensionValue(final String oid) {
            return certificate.getExtensionValue(oid);
        }

    }

}
