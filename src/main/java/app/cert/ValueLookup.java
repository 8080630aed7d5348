/*
 * Answers a value for a string key; ServiceLocator treats a null answer as "no value".
 */
package app.cert;

public interface ValueLookup {
  Object lookup(String key);
}
