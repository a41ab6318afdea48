package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

/**
 * Failure of scheduling or editing a task, with an i18n message key.
 */
public class TaskException extends LocalizedException {
    private static final long serialVersionUID = 1L;

    public TaskException(String msgKey, Serializable... varArgs) {
        super(msgKey, varArgs);
    }

    public TaskException(Throwable cause, String msgKey, Serializable... varArgs) {
        super(cause, msgKey, varArgs);
    }
}
