/*
 * Walks a throwable and then its causes by following getCause until it returns null. Each iterator
 * starts again at the given throwable, and a null throwable gives no elements.
 */
package app.cert;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A throwable followed by its chain of causes.
 */
public final class ThrowableIterable implements Iterable<Throwable> {
    private final Throwable throwable;

    public ThrowableIterable(Throwable throwable) {
        this.throwable = throwable;
    }

    @Override
    public final Iterator<Throwable> iterator() {
        return new Iterator<Throwable>() {
            private Throwable next = throwable;

            @Override
            public final boolean hasNext() {
                return next != null;
            }

            @Override
            public final Throwable next() {
                // Calling next after the last cause throws, as the Iterator contract requires.
                if (next == null)
                    throw new NoSuchElementException();
                Throwable current = next;
                next = current.getCause();
                return current;
            }
        };
    }
}
