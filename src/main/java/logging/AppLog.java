package logging;

public class AppLog {
    /**
     * Shared "general" logger at INFO level. If a "general" logger already exists, this can lower
     * its level but never raise it.
     */
    public static FileLogger logger = FileLogger.getInstanceWithLevel("general", 0);
    public static void info(String string) {
        logger.info(string);
    }
    public static void debug(String s) {
        logger.debug(s);
    }
    public static void error(String s, Throwable e) {
        logger.error(s, e);
    }
    public static void error(String e) {
        logger.error(e);
    }
}
