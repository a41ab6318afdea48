package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

/**
 * Failure of a user operation, with an i18n message key.
 */
public class UserException extends LocalizedException {
    private static final long serialVersionUID = 1L;

    public UserException(String msgKey, Serializable... varArgs) {
        super(msgKey, varArgs);
    }

    public UserException(Throwable cause, String msgKey, Serializable... varArgs) {
        super(cause, msgKey, varArgs);
    }
}
