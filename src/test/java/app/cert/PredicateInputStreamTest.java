/*
 * Checks that PredicateInputStream passes bytes through until the first one that fails the
 * predicate, then reports end of stream. Reading "ab;c" stops at ';', and 'c' is never returned.
 */
package app.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PredicateInputStreamTest {

    @Test
    void readsWhileThePredicateHolds() throws Exception {
        InputStream in = new PredicateInputStream(
            new ByteArrayInputStream("ab;c".getBytes(StandardCharsets.US_ASCII)), b -> (Byte) b != ';');
        assertEquals('a', in.read());
        assertEquals('b', in.read());
        assertEquals(-1, in.read());
    }
}
