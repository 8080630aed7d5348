package app.cert;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Technical details of an error, as shown by {@link ErrorDialog}.
 */
public final class ErrorDetails {

    /**
     * Returns the stack trace of the throwable with its causes.
     */
    public static String describe(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
