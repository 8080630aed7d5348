package app.cert;

import javax.security.auth.login.LoginException;

/**
 * Callbacks for requesting a PIN and handling a bad PIN, a locked PIN, or cancellation.
 */
public interface PinCallback {

    char[] promptPin(String description) throws LoginException;

    void onBadPin() throws LoginException;

    void onPinLocked() throws LoginException;

    void onCancelled() throws LoginException;

}
