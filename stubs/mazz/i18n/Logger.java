/*
 * Stand-in for i18nlog's mazz.i18n.Logger (i18nlog by J. Mazzitelli, LGPL), which no package
 * registry serves. Only the forms the code calls: info and error, with or without a Throwable.
 */
package mazz.i18n;

import java.io.Serializable;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Logs messages looked up by key in the labels file through java.util.logging.
 */
public class Logger implements Serializable {

    static final long serialVersionUID = 1L;

    private final String name;

    Logger(java.util.logging.Logger log) {
        this.name = log.getName();
    }

    public Msg info(String key, Object... varargs) {
        return log(Level.INFO, null, key, varargs);
    }

    public Msg error(String key, Object... varargs) {
        return log(Level.SEVERE, null, key, varargs);
    }

    public Msg error(Throwable t, String key, Object... varargs) {
        return log(Level.SEVERE, t, key, varargs);
    }

    private Msg log(Level level, Throwable t, String key, Object... varargs) {
        Msg msg = Msg.createMsg(Locale.getDefault(), key, varargs);
        java.util.logging.Logger log = java.util.logging.Logger.getLogger(name);

        if(log.isLoggable(level))
            log.log(level, msg.toString(), t);

        return msg;
    }
}
