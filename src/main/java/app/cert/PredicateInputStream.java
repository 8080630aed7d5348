/*
 * Limits a wrapped stream's single-byte reads to the run of bytes that pass a predicate, reporting
 * end of stream at the first byte that fails it.
 */
package app.cert;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

/**
 * Stream that reads until EOF or while {@link #predicate} returns true.
 */
public final class PredicateInputStream extends TrustStore.DelegatingInputStream {
    private Function predicate;

    public PredicateInputStream(InputStream in, Function predicate) {
        super(in);
        this.predicate = predicate;
    }

    @Override
    public final int read() throws IOException {
        // The byte is passed to the predicate as a signed Byte, so a read value of 200 reaches it
        // as -56; the first rejected byte is consumed and -1 returned.
        int n = super.read();
        if (n != -1 && (Boolean) predicate.apply((byte) n)) {
            return n;
        }
        return -1;
    }
}
