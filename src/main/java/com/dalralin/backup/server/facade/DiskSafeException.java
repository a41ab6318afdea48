package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

/**
 * Failure of a disk safe operation, with an i18n message key.
 */
public class DiskSafeException extends LocalizedException {
    private static final long serialVersionUID = 1L;

    public DiskSafeException(String msgKey, Serializable... varArgs) {
        super(msgKey, varArgs);
    }

    public DiskSafeException(Throwable cause, String msgKey, Serializable... varArgs) {
        super(cause, msgKey, varArgs);
    }
}
