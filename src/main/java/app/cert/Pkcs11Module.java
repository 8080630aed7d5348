/*
 * Wraps a native PKCS#11 library through the JDK's internal wrapper to find tokens, read their
 * certificates and sign hashes with keys that stay on the token. getInstance caches one module per
 * canonical library path. getTokens walks the slots that hold a token, builds Slot and then Token
 * objects, and links each PIN-specific child slot to the parent token that has the same serial,
 * manufacturer, model and flags. Token.openSession opens a Session that gathers non-CA
 * certificates and reports them to a SmartCardListener. Session.getPrivateKey then logs in and
 * finds a key handle by the certificate's ID. The inner classes all share the outer pkcs11 handle.
 */
package app.cert;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.smartcardio.ATR;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public final class Pkcs11Module {
    
    private static final Log logger = Log.forCallingClass();
    
    // Return values that JDK 17's PKCS11Constants no longer declares
    private static final long CKR_ARGUMENTS_BAD = 0x00000007L;
    private static final long CKR_CANT_LOCK = 0x0000000AL;
    private static final long CKR_FUNCTION_CANCELED = 0x00000050L;
    private static final long CKR_PIN_INCORRECT = 0x000000A0L;
    private static final long CKR_PIN_LEN_RANGE = 0x000000A2L;
    private static final long CKR_PIN_LOCKED = 0x000000A4L;
    private static final long CKR_TOKEN_NOT_PRESENT = 0x000000E0L;
    private static final long CKR_TOKEN_NOT_RECOGNIZED = 0x000000E1L;
    private static final long CKR_USER_NOT_LOGGED_IN = 0x00000101L;
    
    /**
     * Shared attribute objects used in search templates. certificateTemplate matches only
     * token-resident objects of the certificate class.
     */
    private static final CK_ATTRIBUTE certificateClassAttr = new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE);
    private static final CK_ATTRIBUTE privateKeyClassAttr = new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY);
    private static final CK_ATTRIBUTE tokenAttr = new CK_ATTRIBUTE(CKA_TOKEN, true);
    private static final CK_ATTRIBUTE[] certificateTemplate = new CK_ATTRIBUTE[] {
        tokenAttr, certificateClassAttr
    };
    /**
     * A slot is accepted only if it offers at least one of these mechanisms; sign later picks one
     * of them by key algorithm.
     */
    private static final long[] supportedMechanisms = new long[] {
        CKM_RSA_PKCS, CKM_ECDSA, CKM_DSA
    };
    
    /**
     * Parameterless mechanisms reused by every sign call.
     */
    private static final CK_MECHANISM rsaMechanism = new CK_MECHANISM(CKM_RSA_PKCS);
    private static final CK_MECHANISM ecMechanism = new CK_MECHANISM(CKM_ECDSA);
    private static final CK_MECHANISM dsaMechanism = new CK_MECHANISM(CKM_DSA);
    
    /**
     * Raw map from canonical path string to module, read and written only inside the synchronized
     * getInstance.
     */
    private static final Map modules = new HashMap();
    
    /**
     * Creates or returns a module instance.
     * 
     * @param file Library file.
     * @return Module instance. The instance is cached - each consequent call for the same file
     *            returns the same instance.
     * @throws IOException If module couldn't be initialized.
     */
    public static synchronized Pkcs11Module getInstance(File file) throws IOException {
        // The canonical path makes different spellings of one file, such as a relative path or a
        // symbolic link, resolve to one cached instance, so the library is initialized only once.
        String canonicalPath = file.getCanonicalPath();
        Pkcs11Module pkcs11Module = (Pkcs11Module)modules.get(canonicalPath);
        if (pkcs11Module == null) {
            // If the constructor throws, nothing is cached, so a later call for the same file
            // tries again.
            pkcs11Module = new Pkcs11Module(file.getName(), canonicalPath);
            modules.put(canonicalPath, pkcs11Module);
        }
        return pkcs11Module;
    }
    
    final String fileName;
    final String canonicalPath;
    
    /**
     * Native handle shared by every Slot, Token, Session and Pkcs11PrivateKey created from this
     * module.
     */
    PKCS11 pkcs11;
    private CK_INFO info;
    /**
     * Filled only by loadInfo, together with info.
     */
    String manufacturer;
    
    private Pkcs11Module(String fileName, String canonicalPath) throws IOException {
        this.fileName = fileName;
        this.canonicalPath = canonicalPath;
        try {
            CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
            // Asks the module to use operating-system locking for calls from several threads.
            initArgs.flags = CKF_OS_LOCKING_OK;
            try {
                pkcs11 = PKCS11.getInstance(canonicalPath, "C_GetFunctionList", initArgs, false);
            } catch (PKCS11Exception ex) {
                // Only CKR_CANT_LOCK leads to a second attempt; any other error is rethrown and
                // wrapped as IOException below.
                if (ex.getErrorCode() == CKR_CANT_LOCK) {
                    // The module can't use OS locking, so try again without it.
                    initArgs.flags = 0;
                    // Flags of 0 pass no locking request. If this attempt also fails, the outer
                    // catch reports it.
                    pkcs11 = PKCS11.getInstance(canonicalPath, "C_GetFunctionList", initArgs, false);
                    if (logger.logger.isLoggable(Level.CONFIG)) {
                        logger.config(formatMessage("The module can't use OS locking"), new Object[0]);
                    }
                } else {
                    throw ex;
                }
            }
        } catch (PKCS11Exception ex) {
            // Callers only have to deal with IOException, with the PKCS#11 error kept as its
            // cause.
            throw new IOException(ex);
        }
    }
    
    /**
     * Returns null if the slot list can't be read. If a later call fails, it returns the tokens
     * gathered up to that point. A slot whose description is a leading part of namePrefix becomes
     * a top-level token. A slot whose description ends in one of the listed suffixes becomes a
     * child token when the text before that suffix matches namePrefix.
     */
    final synchronized List getTokens(String namePrefix, ATR atr) {
        LinkedList tokens = null;
        try {
            // The true argument limits the list to slots that currently hold a token.
            long[] tokenSlots = pkcs11.C_GetSlotList(true);
            tokens = new LinkedList();
            for (long tokenSlot : tokenSlots) {
                Slot slot = new Slot(tokenSlot);
                logDebug("Found token in slot {0}", slot.description);
                
                Token token;
                // For example, a slot described as "Reader A" matches the namePrefix "Reader A
                // 00".
                if (namePrefix.startsWith(slot.description)) {
                    if ((token = slot.getToken(atr)) != null) {
                        tokens.add(token);
                    }
                } else if (matchesSuffix(slot.description, namePrefix, "(Digital Signature Pin)") ||
                           matchesSuffix(slot.description, namePrefix, "(PIN2-slot)") ||
                           matchesSuffix(slot.description, namePrefix, "; Sig_ZEP")) {
                    // Mechanism, initialization or token-info failures make getToken return null,
                    // so the slot is skipped.
                    if ((token = slot.getToken(atr)) != null) {
                        // Find its parent token
                        for (Iterator iter = tokens.descendingIterator(); iter.hasNext();) {
                            Token parent = (Token)iter.next();
                            if (parent.parent == null && token.serialNumber.equals(parent.serialNumber) &&
                                token.manufacturerId.equals(parent.manufacturerId) &&
                                token.model.equals(parent.model) && token.tokenInfo.flags == parent.tokenInfo.flags) {
                                token.parent = parent;
                                break;
                            }
                        }
                        if (token.parent != null) {
                            // A child token that has a parent goes to the front, so the result
                            // lists such children before the top-level tokens.
                            tokens.addFirst(token);
                        } else {
                            logDebug("No parent token exists for {0}", token);
                            tokens.add(token);
                        }
                    }
                }
            }
        } catch (PKCS11Exception ex) {
            // A failure in any call, including the Slot constructor, ends the walk after logging.
            logError(ex);
        }
        return tokens;
    }
    
    /**
     * Returns the module information.
     * 
     * @return Module information, or null if it can't be loaded.
     */
    @Override
    public final String toString() {
        // Gives null rather than throwing when C_GetInfo fails.
        return loadInfo() ? info.toString() : null;
    }
    
    /**
     * Caches the info after the first successful read. A failure leaves info null, so the next
     * call tries again.
     */
    boolean loadInfo() {
        if (info == null) {
            try {
                info = pkcs11.C_GetInfo();
                manufacturer = charsToString(info.manufacturerID);
            } catch (PKCS11Exception ex) {
                // Ignore
            }
        }
        return info != null;
    }
    
    /**
     * Logs at info level. The format goes through formatMessage, and the arguments are handed to
     * the logger.
     */
    private void logDebug(String format, Object ... arguments) {
        if (logger.isInfoLoggable()) {
            logger.info(formatMessage(format), arguments);
        }
    }
    
    void logError(Throwable t) {
        // Prefixes the message with the library file name, so errors from different modules can be
        // told apart.
        logger.severeWith(t, "{0}: {1}", fileName, t.getMessage());
    }
    
    private String formatMessage(String format) {
        // The format is passed as an argument, not as the pattern, so any placeholders in it stay
        // literal. For example, "Found token in slot {0}" becomes "lib.so: Found token in slot
        // {0}", and its {0} is left for the logger.
        return MessageFormat.format("{0}: {1}", fileName, format);
    }
    
    private static boolean matchesSuffix(String description, String namePrefix, String suffix) {
        // The suffix check ignores case. The suffix is then cut off and trimTrailing applied. For
        // example, "Card Reader (PIN2-slot)" becomes "Card Reader", which matches the namePrefix
        // "Card Reader 0".
        return StringUtils.endsWithIgnoreCase(description, suffix) &&
            namePrefix.startsWith(StringUtils.trimTrailing(description.substring(0, description.length() - suffix.length())));
    }
    
    /**
     * The wrapper returns fixed-length PKCS#11 text fields as chars. If they all fit in a byte,
     * they are first tried as UTF-8: the chars 0xC3 0xA4 decode to "ä", while a lone 0xE4 is not
     * valid UTF-8 and stays the single char "ä".
     */
    static String charsToString(char[] chars) {
        // If any character is beyond the Latin-1 range, the string is already decoded; use it as it is.
        String result = null;
        // Each char is stored as a byte only after the check below shows it is at most 255, so the
        // cast keeps its value.
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c > 255) {
                // Characters are beyond Latin-1 range. 
                result = new String(chars);
                break;
            }
            bytes[i] = (byte)c;
        }
        if (result == null) {
            // Characters are within Latin-1 range. Try to decode them as UTF-8.
            CharsetDecoder utf8Decoder = StringUtils.UTF8.newDecoder();
            // REPORT makes bad sequences throw instead of being replaced, and that exception is
            // what triggers the fallback below.
            utf8Decoder.onMalformedInput(CodingErrorAction.REPORT);
            utf8Decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
            try {
                result = utf8Decoder.decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException ex) {
                // Not UTF-8.
                result = new String(chars);
            }            
        }
        // Trimming strips the blank padding of the fixed-length fields. An empty array gives an
        // empty string.
        return result.trim();
    }
    
    /**
     * Holds token details read once, when the token is built, from C_GetTokenInfo for its slot. A
     * child token points to its parent token, and certificate IDs are recorded on the parent so
     * that its session can skip certificates a child session has already reported.
     */
    public final class Token {
        final String serialNumber;
        public final String label;
        public final String model;
        public final String manufacturerId;
        final ATR atr;
        final Slot slot;
        final CK_TOKEN_INFO tokenInfo;
        /**
         * Set by getTokens for a token from a suffixed child slot. It stays null for top-level
         * tokens and for children with no match.
         */
        Token parent;
        /**
         * Created on first use. Null means no certificate ID has been recorded.
         */
        private Set certificateIds;
        
        Token(Slot slot, ATR atr) throws PKCS11Exception {
            this.slot = slot;
            this.atr = atr;
            // All fields are read once here, so later changes on the token don't show up in this
            // object.
            tokenInfo = pkcs11.C_GetTokenInfo(slot.slotId);
            label = charsToString(tokenInfo.label);
            model = charsToString(tokenInfo.model);
            manufacturerId = charsToString(tokenInfo.manufacturerID);
            serialNumber = charsToString(tokenInfo.serialNumber);
        }
        
        public final boolean hasProtectedAuthPath() {
            // With a protected authentication path, the PIN is entered outside this code, and
            // login passes a null PIN.
            return (tokenInfo.flags & CKF_PROTECTED_AUTHENTICATION_PATH) != 0;
        }
        
        final synchronized void addCertificateId(KeyId certificateId) {
            if (certificateIds == null) {
                certificateIds = new HashSet();
            }
            certificateIds.add(certificateId);
        }
        
        final synchronized boolean hasCertificateId(KeyId certificateId) {
            return certificateIds != null && certificateIds.contains(certificateId);
        }
        
        /**
         * PKCS#11 failures while opening the session or gathering its certificates are logged and
         * give null instead of a session.
         */
        public final Session openSession(SmartCardListener listener) {
            try {
                return new Session(this, listener);
            } catch (PKCS11Exception ex) {
                logError(ex);
                return null;
            }
        }
        
        @Override
        public final String toString() {
            return tokenInfo.toString();
        }
        
    }
    
    /**
     * An open PKCS#11 session on a token. Its constructor gathers certificates and reports them to
     * the listener, and it later serves private-key lookups. Its synchronized methods share the
     * session's monitor.
     */
    public final class Session {
        public final Token token;
        final long sessionHandle;
        private final SmartCardListener callback;
        /**
         * Maps KeyId to X509Certificate. Set to null by close, which getPrivateKey uses to detect
         * a closed session.
         */
        private Map certificates;
        
        Session(Token token, SmartCardListener callback) throws PKCS11Exception {
            this.token = token;
            this.callback = callback;
            // Only the serial flag is set, so the session is read-only. It is opened before the
            // try, so if this call fails there is nothing to close.
            sessionHandle = pkcs11.C_OpenSession(token.slot.slotId, CKF_SERIAL_SESSION, null, null);
            
            boolean isSucceeded = false;
            // Holding the monitor makes the synchronized getPrivateKey and close wait until the
            // certificate scan is done.
            synchronized (this) {
                Token parentToken = token.parent;
                try {
                    certificates = new HashMap();
                    long[] certificateObjects = findObjects(certificateTemplate);
                    // Only for a token that has a protected path and requires login: an empty
                    // first result triggers a login with a null PIN and a second search.
                    if (certificateObjects.length == 0 && token.hasProtectedAuthPath() && (token.tokenInfo.flags & CKF_LOGIN_REQUIRED) != 0) {
                        // No certificates listed yet; log in and search again.
                        logDebug("No certificates found, trying to log in and check again");
                        try {
                            // A failed login is just logged, and the empty result from the first
                            // search stands.
                            pkcs11.C_Login(sessionHandle, CKU_USER, null);
                            certificateObjects = findObjects(certificateTemplate);
                        } catch (PKCS11Exception ex) {
                            logError(ex);
                        }
                    }
                    for (long h: certificateObjects) {
                        // A fresh array for each object, because C_GetAttributeValue fills in the
                        // pValue of the given attributes.
                        CK_ATTRIBUTE[] certificateAttributes = new CK_ATTRIBUTE[] {
                            new CK_ATTRIBUTE(CKA_ID), new CK_ATTRIBUTE(CKA_VALUE)
                        };
                        // A failure here isn't caught by the inner catch. It leaves isSucceeded
                        // false, so the session is closed and openSession returns null.
                        pkcs11.C_GetAttributeValue(sessionHandle, h, certificateAttributes);
                        // Problems with a single certificate, such as bad encoding or a listener
                        // exception, are logged, and the scan moves on to the next object.
                        try {
                            // Objects whose ID isn't a byte array are skipped.
                            if (certificateAttributes[0].pValue instanceof byte[]) {
                                // Certificate ID
                                KeyId certificateId = new KeyId(certificateAttributes[0].getByteArray());
                                // Skip certificates already registered for this token by a child token, as well as
                                // certificates already processed in this session.
                                if (!token.hasCertificateId(certificateId) && !certificates.containsKey(certificateId)) {
                                    // Certificate data
                                    CertificateInfo certificateInfo = CertificateInfo.fromStream(new ByteArrayInputStream(certificateAttributes[1].getByteArray()));
                                    // Certificates of certificate authorities are neither stored
                                    // nor reported.
                                    if (!certificateInfo.isCa()) {
                                        X509Certificate certificate = certificateInfo.getCertificate();
                                        certificates.put(certificateId, certificate);
                                        // Recording the ID on the parent makes a session opened
                                        // later on the parent token skip this certificate.
                                        if (parentToken != null) {
                                            parentToken.addCertificateId(certificateId);
                                        }
                                        // The listener is called while the session monitor is
                                        // held.
                                        callback.certificateFound(this, certificateId, certificate);
                                    }
                                }
                            } 
                        } catch (Exception ex) {
                            logError(ex);
                        }
                    }
                    // isSucceeded is set before tokenFound, so an exception from the listener at
                    // this point leaves the session open.
                    isSucceeded = true;
                    callback.tokenFound(this);
                } finally {
                    // On any earlier failure, checked or runtime, the session is closed before the
                    // exception propagates.
                    if (!isSucceeded) {
                        close();
                    }
                }
            }
        }
        
        public final boolean isLoggedIn() {
            try {
                CK_SESSION_INFO sessionInfo = pkcs11.C_GetSessionInfo(sessionHandle);
                // The session counts as logged in when its state is either read-write or read-only
                // user functions. Any error counts as not logged in.
                return (sessionInfo.state & (CKS_RW_USER_FUNCTIONS | CKS_RO_USER_FUNCTIONS)) != 0;
            } catch (PKCS11Exception ex) {
                return false;
            }
        }
        
        public final void login(boolean isCritical, PinCallback pinCallback) throws LoginException {
            // The PIN is prompted only when the token has no protected path. If the callback
            // returns null, no login is attempted and the method returns without error.
            char[] pin = null;
            boolean isProtectedAuthPathFlagSet = token.hasProtectedAuthPath();
            if (!isProtectedAuthPathFlagSet) {
                pin = pinCallback.promptPin(token.label);
            }
            if (isProtectedAuthPathFlagSet || pin != null) {
                try {
                    pkcs11.C_Login(sessionHandle, CKU_USER, pin);
                } catch (PKCS11Exception ex) {
                    // The callback is told the kind of failure. A LoginException is thrown in
                    // every case, including unlisted codes.
                    switch ((int)ex.getErrorCode()) {
                        case ((int)CKR_ARGUMENTS_BAD):
                        case ((int)CKR_PIN_INCORRECT):
                        case ((int)CKR_PIN_LEN_RANGE):
                            pinCallback.onBadPin();
                            break;
                        case ((int)CKR_FUNCTION_CANCELED):
                            pinCallback.onCancelled();
                            break;
                        case ((int)CKR_PIN_LOCKED):
                            pinCallback.onPinLocked();
                            break;
                        default:
                            break;
                    }
                    LoginException lex = new LoginException(formatMessage(ex.getMessage()));
                    // Keeps the PKCS#11 error as the cause.
                    lex.initCause(ex);
                    throw lex;
                } finally {
                    // Overwrites the PIN with spaces after success or failure, so the array
                    // returned by pinCallback no longer holds it.
                    if (pin != null) {
                        // Clear PIN
                        Arrays.fill(pin, ' ');
                    }
                }
            }
        }
        
        /**
         * The ID should be one this session reported through certificateFound, since its
         * certificate supplies the key algorithm. Returns null when no private key object carries
         * that ID, and throws IllegalStateException after close.
         */
        public final synchronized PrivateKey getPrivateKey(KeyId certificateId, PinCallback pinHandler)
                throws LoginException, UnrecoverableKeyException {
            if (certificates != null) {
                X509Certificate certificate = (X509Certificate)certificates.get(certificateId);
                try {
                    // A public-key algorithm that has no KeyAlgorithm entry ends up as
                    // UnsupportedOperationException.
                    KeyAlgorithm keyAlgorithm = KeyAlgorithm.getByName(certificate.getPublicKey().getAlgorithm());
                    Pkcs11PrivateKey privateKey = new Pkcs11PrivateKey(this, certificateId, keyAlgorithm, pinHandler);
                    // Log in and look up the key handle right away; without a key handle there is no key.
                    privateKey.ensureSession();
                    privateKey.loadKeyHandle();
                    // keyHandle stays null when loadKeyHandle found no matching object.
                    if (privateKey.keyHandle != null) {
                        return privateKey;
                    }
                    return null;
                } catch (NoSuchAlgorithmException ex) {
                    throw new UnsupportedOperationException(ex);
                }
            } else {
                throw new IllegalStateException("The session is closed");
            }
        }
        
        /**
         * Gathers matching handles in chunks of up to 100 until an empty chunk comes back. For
         * example, 230 objects arrive as 100, 100 and 30, so handles grows from 100 to 200 to 230.
         */
        final long[] findObjects(CK_ATTRIBUTE[] searchTemplate) throws PKCS11Exception {
            long[] handles = new long[0];
            pkcs11.C_FindObjectsInit(sessionHandle, searchTemplate);

            long[] handleChunk;
            while ((handleChunk = pkcs11.C_FindObjects(sessionHandle, 100)).length != 0) {
                long[] combinedHandles = new long[handles.length + handleChunk.length];
                if (handles.length != 0) {
                    System.arraycopy(handles, 0, combinedHandles, 0, handles.length);
                    System.arraycopy(handleChunk, 0, combinedHandles, handles.length, handleChunk.length);
                } else {
                    // The first non-empty chunk is taken as it is, with no copy.
                    combinedHandles = handleChunk;
                }
                handles = combinedHandles;
            }

            // Ends the search so the session can start another one.
            pkcs11.C_FindObjectsFinal(sessionHandle);

            return handles;
        }
        
        
        /**
         * Errors while closing are ignored. certificates is cleared in finally, so getPrivateKey
         * treats the session as closed even if C_CloseSession failed.
         */
        final synchronized void close() {
            try {
                pkcs11.C_CloseSession(sessionHandle);
            } catch (PKCS11Exception ex) {
                // Ignore
            } finally {
                certificates = null;
            }
        }
        
    }
    
    public final class Slot {
        final long slotId;
        private final CK_SLOT_INFO slotInfo;
        final String description;
        
        Slot(long tokenSlot) throws PKCS11Exception {
            this.slotId = tokenSlot;
            slotInfo = pkcs11.C_GetSlotInfo(tokenSlot);
            // The decoded description is what getTokens matches against the name prefix.
            description = charsToString(slotInfo.slotDescription);
        }
        
        /**
         * Returns null when the slot offers none of the supported mechanisms, when both the
         * token-initialized and the user-PIN-initialized flags are clear, or on a PKCS#11 error. A
         * token with only one of these flags set is accepted.
         */
        public final Token getToken(ATR atr) {
            try {
                long[] mechanisms = pkcs11.C_GetMechanismList(slotId);
                boolean isSupported = false;
                // The labelled break leaves both loops at the first match.
                found: for (long mechanism: mechanisms) {
                    for (long supportedMechanism: supportedMechanisms) {
                        if (mechanism == supportedMechanism) {
                            isSupported = true;
                            break found;
                        }
                    }
                }
                if (!isSupported) {
                    return null;
                }
                Token token = new Token(this, atr);
                if ((token.tokenInfo.flags & (CKF_TOKEN_INITIALIZED | CKF_USER_PIN_INITIALIZED)) == 0) {
                    token = null;
                }
                return token;
            } catch (PKCS11Exception ex) {
                // getErrorCode's long is boxed to Long, so contains compares values.
                // Token-not-present and token-not-recognized errors give null without being
                // logged.
                if (!Arrays.asList(new Long[] {CKR_TOKEN_NOT_PRESENT, CKR_TOKEN_NOT_RECOGNIZED}).contains(ex.getErrorCode())) {
                    logError(ex);
                }
            }
            return null;
        }
        
    }
    
    /**
     * A private key that stays on the token and is used by handle. No key bytes are ever read, so
     * getFormat and getEncoded return null.
     */
    public final class Pkcs11PrivateKey implements PrivateKey {
        
        private final Session session;
        private final KeyId keyId;
        private final KeyAlgorithm keyType;
        private final PinCallback pinHandler;
        
        /**
         * Null until loadKeyHandle finds the object. ensureSession clears it whenever the session
         * is found logged out, forcing a new lookup after login.
         */
        Long keyHandle;

        Pkcs11PrivateKey(Session session, KeyId keyId, KeyAlgorithm keyType, PinCallback pinHandler) {
            this.session = session;
            this.keyId = keyId;
            this.keyType = keyType;
            this.pinHandler = pinHandler;
        }
        
        void ensureSession() throws LoginException {
            // Passes true as isCritical. A failed login throws LoginException.
            if (!session.isLoggedIn()) {
                keyHandle = null;
                session.login(true, pinHandler);
            }
        }
        
        /**
         * Does nothing while a handle is known. If several private keys share the ID, the first
         * returned is used.
         */
        void loadKeyHandle() throws UnrecoverableKeyException {
            if (keyHandle == null) {
                try {
                    CK_ATTRIBUTE[] attrs = new CK_ATTRIBUTE[] {
                        tokenAttr,
                        privateKeyClassAttr,
                        new CK_ATTRIBUTE(CKA_ID, keyId.bytes)
                    };
                    long[] keyHandles = session.findObjects(attrs);
                    if (keyHandles.length > 0) {
                        keyHandle = keyHandles[0];
                    } else if (logger.logger.isLoggable(Level.WARNING)) {
                        logger.warning(formatMessage("No private key found with ID {0}"), new Object[] {keyId});
                    }
                } catch (PKCS11Exception ex) {
                    UnrecoverableKeyException uex = new UnrecoverableKeyException(formatMessage(ex.getMessage()));
                    uex.initCause(ex);
                    throw uex;
                }
            }
        }

        /**
         * Each pass makes sure of login and handle, then does a single-part sign. Only
         * CKR_USER_NOT_LOGGED_IN leads to another pass: after the logout, ensureSession sees no
         * login, clears the handle and logs in again. The loop ends only by returning a signature
         * or by throwing.
         */
        public final byte[] sign(byte[] hash) throws SignatureException {
            do {
                try {
                    ensureSession();
                    loadKeyHandle();
                    CK_MECHANISM mechanism;
                    // A KeyAlgorithm constant not listed here throws IllegalArgumentException,
                    // which neither catch below handles.
                    switch (keyType) {
                        case RSA:
                            mechanism = rsaMechanism;
                            break;
                        case EC:
                            mechanism = ecMechanism;
                            break;
                        case DSA:
                            mechanism = dsaMechanism;
                            break;
                        default:
                            throw new IllegalArgumentException("Unknown key algorithm: " + keyType);
                    }
                    pkcs11.C_SignInit(session.sessionHandle, mechanism, keyHandle);
                    return pkcs11.C_Sign(session.sessionHandle, hash);
                } catch (PKCS11Exception ex) {
                    switch ((int)ex.getErrorCode()) {
                        case ((int)CKR_USER_NOT_LOGGED_IN):
                            // Ensure the session gets logged out, so that it can be logged in again.
                            try {
                                // A failed logout is only logged, and the loop still tries again.
                                pkcs11.C_Logout(session.sessionHandle);
                            } catch (PKCS11Exception ex2) {
                                logError(ex2);
                            }
                            break;
                        case ((int)CKR_FUNCTION_CANCELED):
                            // Cancellation is reported as SignatureError rather than
                            // SignatureException.
                            throw new SignatureError(ex);
                        default:
                            throw new SignatureException(formatMessage(ex.getMessage()), ex);
                    }
                } catch (GeneralSecurityException ex) {
                    throw new SignatureException(ex);
                }
            } while (true);
        }

        @Override
        public final String getAlgorithm() {
            // The enum constant's name, such as "RSA".
            return keyType.name();
        }

        @Override
        public final String getFormat() {
            return null;
        }

        @Override
        public final byte[] getEncoded() {
            return null;
        }
    
    }
    
    /**
     * Wraps the raw CKA_ID bytes. equals and hashCode go by content, so two IDs read separately
     * from the token match as keys in certificates and certificateIds. The array is stored without
     * copying, so it must not change while in use as a key.
     */
    public static final class KeyId {
        
        final byte[] bytes;
        
        KeyId(byte[] bytes) {
            this.bytes = bytes;
        }
        
        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            KeyId other = (KeyId)obj;
            return Arrays.equals(bytes, other.bytes);
        }
        
        @Override
        public final int hashCode() {
            return Arrays.hashCode(bytes);
        }
        
        @Override
        public final String toString() {
            // Hex text of the ID, used for example in the missing-key warning.
            return StringUtils.toFormattedHex(bytes, true, " ", null);
        }
        
    }
    
}
