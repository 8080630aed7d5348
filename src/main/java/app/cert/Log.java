/*
 * Wraps a java.util.logging Logger, which comes from a LoggerFactory service if one is found and
 * otherwise from Logger.getLogger. The level-named methods all route to log, which builds a
 * LogRecord only when the level is enabled.
 */
package app.cert;

import static java.util.logging.Level.CONFIG;
import static java.util.logging.Level.FINE;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import lombok.val;

public final class Log {
    private static final LoggerFactory loggerFactory;
    public final Logger logger;

    static {
        LoggerFactory f = (LoggerFactory) ServiceLocator.findService(LoggerFactory.class);
        // Logger::getLogger serves as the factory when the service lookup returns null.
        loggerFactory = f != null ? f : Logger::getLogger;
    }

    private Log(String name) {
        logger = loggerFactory.getLogger(name);
    }

    /**
     * Get a logger for the class that invokes this method.
     */
    public static Log forCallingClass() {
        // Element 0 is this method and element 1 is its caller, so the logger is named after the
        // calling class.
        val traces = new Throwable().getStackTrace();
        // Callers are expected to invoke this from a static initializer. The check only runs when
        // assertions are enabled.
        assert "<clinit>".equals(traces[1].getMethodName());

        return new Log(traces[1].getClassName());
    }

    // Convenience methods matching level names.

    public final void fine(String msg, Object... params) {
        log(FINE, null, msg, params);
    }

    public final void config(String msg, Object... params) {
        log(CONFIG, null, msg, params);
    }

    public final boolean isInfoLoggable() {
        return logger.isLoggable(INFO);
    }

    public final void info(String msg, Object... params) {
        log(INFO, null, msg, params);
    }

    public final void warning(String msg, Object... params) {
        log(WARNING, null, msg, params);
    }

    public final void warningOf(Throwable t) {
        // The throwable's message, which may be null, becomes the record text with no parameters.
        log(WARNING, t, t.getMessage());
    }

    public final void severe(String msg, Object... params) {
        log(SEVERE, null, msg, params);
    }

    public final void severeOf(Throwable t) {
        log(SEVERE, t, t.getMessage());
    }

    public final void severeWith(Throwable t, String msg, Object... params) {
        log(SEVERE, t, msg, params);
    }

    // Low level logging call.

    public void log(Level level, Throwable t, String msg, Object... params) {
        // Checking the level first means disabled messages never build a record.
        if (logger.isLoggable(level)) {
            LogRecord rec = new LogRecord(level, msg);
            // Setting the source class stops LogRecord from inferring the caller from the stack,
            // which would find this wrapper.
            rec.setSourceClassName(logger.getName());
            rec.setThrown(t);
            if (params.length > 0) {
                rec.setParameters(params);
            }
            logger.log(rec);
        }
    }
}
