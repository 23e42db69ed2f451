/*
 * Runs code and swallows any Exception it throws, logging it at WARNING level with the message
 * "Ignored exception" on this class's logger.
 */
package oracle.eclipse.tools.rest.runtime.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class RuntimeUtil {

    private static final Logger LOGGER = Logger.getLogger(RuntimeUtil.class.getName());

    private RuntimeUtil() {
    }

    /**
     * Runs the code; whatever it throws is logged and never rethrown.
     */
    public static void executeAndIgnoreException(Runnable code) {
        try {
            code.run();
        } catch (Exception exception) {
            logIgnoredException(LOGGER, exception);
        }
    }

    /**
     * Also used directly by callers that catch exceptions themselves; they pass their own logger
     * and get the same level and message.
     */
    public static void logIgnoredException(Logger logger, Exception exception) {
        logger.log(Level.WARNING, "Ignored exception", exception);
    }
}
