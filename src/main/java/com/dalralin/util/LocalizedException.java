package com.dalralin.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A checked exception carrying an i18n message key (of i3-label.properties) and its parameters, so
 * the UI can show it in the user's language. The exception message is the key and its parameters.
 */
public class LocalizedException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String msgKey;
    private final Serializable[] varArgs;

    public LocalizedException(String msgKey, Serializable... varArgs) {
        super(msgKey + (varArgs.length == 0 ? "" : " " + Arrays.toString(varArgs)));
        this.msgKey = msgKey;
        this.varArgs = varArgs;
    }

    public LocalizedException(Throwable cause, String msgKey, Serializable... varArgs) {
        this(msgKey, varArgs);
        initCause(cause);
    }

    public String getMsgKey() {
        return msgKey;
    }

    public Serializable[] getVarArgs() {
        return varArgs;
    }
}
