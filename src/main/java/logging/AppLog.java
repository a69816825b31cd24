/*
 * Static shortcuts that forward messages to one shared "general" FileLogger created at minimum
 * level 0, so debug calls are dropped unless another caller lowers that level.
 */
package logging;

public class AppLog {
    public static FileLogger logger = FileLogger.getInstanceWithLevel("general", 0);
    public static void info(String msg) {
        logger.info(msg);
    }
    public static void debug(String msg) {
        logger.debug(msg);
    }
    public static void error(String msg, Throwable e) {
        logger.error(msg, e);
    }
    public static void error(String msg) {
        logger.error(msg);
    }
}
