package app.cert;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes content to an {@link OutputStream}.
 */
@FunctionalInterface
public interface StreamWriter {
    void writeTo(OutputStream outputStream) throws IOException;
}
