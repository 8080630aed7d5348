package app.cert;

import java.security.SignatureException;

/**
* A {@link SignatureException} with an optional cause.
*/
@SuppressWarnings("serial")
public final class SignatureError extends SignatureException {

    public SignatureError() { }

    public SignatureError(Throwable cause) {
        super(cause);
    }

}
