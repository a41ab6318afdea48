/*
 * Stand-in for i18nlog's mazz.i18n.LoggerFactory (i18nlog by J. Mazzitelli, LGPL), which no
 * package registry serves. Only getLogger(Class).
 */
package mazz.i18n;

/**
 * Hands out loggers that write localized messages through java.util.logging.
 */
public class LoggerFactory {

    /**
     * Returns a logger named after the given class.
     *
     * @param clazz the class that logs
     * @return the logger
     */
    public static Logger getLogger(Class<?> clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }
}
