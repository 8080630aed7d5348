/*
 * Declares a synchronized handle method that takes a Callback marker interface.
 */
package app.cert;

public final class SyncHelper {
  public final synchronized void handle(Callback callback) {
  }

  public interface Callback {
  }
}
