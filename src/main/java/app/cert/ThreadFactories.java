/*
 * Thread factory whose threads are named from a fixed prefix plus a running number, with the
 * daemon flag set as requested.
 */
package app.cert;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadFactories {
  public static final class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger counter= new AtomicInteger(1);
    private final String prefix;
    private final boolean daemon;

    public NamedThreadFactory(String prefix, boolean daemon) {
      this.prefix = prefix;
      this.daemon = daemon;
    }

    /**
     * The first thread gets the bare prefix, for example "Worker", and later ones get "Worker #2",
     * "Worker #3" and so on.
     */
    @Override
    public final Thread newThread(Runnable r) {
      String name = prefix;
      int i= counter.getAndIncrement();
      if (i > 1)
        name += " #" + i;
      Thread t= new Thread(r, name);
      // A new thread inherits its creator's daemon flag, so the flag is changed only when it
      // differs from the one requested.
      if (t.isDaemon() != daemon)
        t.setDaemon(daemon);
      return t;
    }
  }
}
