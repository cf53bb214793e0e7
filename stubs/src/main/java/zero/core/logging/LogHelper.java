// Stand-in for the web runtime's log helper: hands each call on to Logger.logp.
package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogHelper {

    public static void log(Logger logger, Level level, String className, String method, String msg) {
        logger.logp(level, className, method, msg);
    }

    public static void log(Logger logger, Level level, String className, String method, String msg, Throwable thrown) {
        logger.logp(level, className, method, msg, thrown);
    }

    public static void log(Logger logger, Level level, String className, String method, String msg, Object[] params) {
        logger.logp(level, className, method, msg, params);
    }
}
