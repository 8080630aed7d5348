package app.cert;

/**
* Describes why a PIN check or a key access failed. Instances are set as the
* cause of the {@link javax.security.auth.login.LoginException} thrown by the
* key loaders of {@link SmartCardKeyProvider}.
*/
public final class PinException extends PkiException {

    /**
    * The error code.
    */
    public ErrorCode code;

    /**
    * The types of PIN errors.
    */
    public enum ErrorCode {
        /** The user has cancelled the PIN request. */
        USER_CANCELLED(true),
        /** The provided access PIN value was incorrect. */
        BAD_PIN(false),
        /** The access PIN has been locked. */
        PIN_LOCKED(false),
        /** No entries were found. */
        NO_ENTRIES(false),
        /** The key could not be opened. */
        OPEN_FAILED(false);

        public boolean retryable;

        /**
        * Constructs a new {@code ErrorCode} instance with the specified flag
        * equivalent to {@code true} if the user has cancelled.
        */
        private ErrorCode(boolean flag) {
            retryable = flag;
        }

        /** Returns a human-readable error message for this error code. */
        public final String message() {
            return Messages.forClass(PinException.class)
                .getString("Error." + name());
        }

    }

    /**
    * Constructs a new {@linkplain PinException} instance for the specified
    * error code.
    */
    public PinException(ErrorCode errorCode) {
        super(errorCode.name(), errorCode.message());
        code = errorCode;
    }

    /**
    * Constructs a new {@linkplain PinException} instance for the specified
    * error code and the nested throwable instance.
    */
    public PinException(ErrorCode errorCode, Throwable cause) {
        super(errorCode.name(), errorCode.message(), cause);
        code = errorCode;
    }

}
