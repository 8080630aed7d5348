/*
 * Interface that supplies a java.util.logging logger for a string argument.
 */
package app.cert;

import java.util.logging.Logger;

public interface LoggerFactory {
  java.util.logging.Logger getLogger(String string);
}
