/*
 * Interface through which code reads a time value in milliseconds.
 */
package app.cert;

public interface Clock2 {
  long getMillis();
}
