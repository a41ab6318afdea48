package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

/**
 * Failure of a volume operation, with an i18n message key.
 */
public class VolumeException extends LocalizedException {
    private static final long serialVersionUID = 1L;

    public VolumeException(String msgKey, Serializable... varArgs) {
        super(msgKey, varArgs);
    }

    public VolumeException(Throwable cause, String msgKey, Serializable... varArgs) {
        super(cause, msgKey, varArgs);
    }
}
