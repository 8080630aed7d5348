/*
 * Checks that convertElapsed counts from its first time to its second: 1,000 to 3,000 converted to
 * seconds gives 2, not -2.
 */
package app.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class QcStatementsTest {

    @Test
    void elapsedTimeRunsFromThenToNow() {
        assertEquals(2, QcStatements.PdsLocation.convertElapsed(1_000, 3_000, TimeUnit.SECONDS));
    }
}
