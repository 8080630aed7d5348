/*
 * Checked exception that holds a required error code next to a detail message, and whose toString
 * shows both, such as "PkiException[E1, bad key]". Both constructors check the code before storing
 * it.
 */
package app.cert;

public class PkiException extends Exception {

    private String errorCode;
    private String detail;

    public PkiException(String errorCode, String details) {
        super(details);
        setErrorCode(errorCode);
        this.detail = details;
    }

    public PkiException(String errorCode, String detail, Throwable nestedException) {
        super(detail, nestedException);
        setErrorCode(errorCode);
        this.detail = detail;
    }

    private void setErrorCode(String errorCode) {
        // A null or blank code throws an unchecked RuntimeException, so building the exception
        // itself fails.
        if (errorCode == null || errorCode.trim().equals("")) {
            throw new RuntimeException( "GeneralPKIException: errorCode is empty.");
        } else {

            this.errorCode = errorCode;
        }

    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName()).append("[").append(errorCode).append(", ").append(detail).append("]");
        return sb.toString();
    }


}
