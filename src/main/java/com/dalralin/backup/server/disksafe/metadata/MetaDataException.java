package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

/**
 * Thrown when the metadata of a disk safe can not be read or written.
 */
public class MetaDataException extends LocalizedException {

    static final long serialVersionUID = 1L;

    public MetaDataException(String msgKey, Serializable[] params) {
        super(msgKey, params);
    }

    public MetaDataException(Throwable cause, String msgKey, Serializable... params) {
        this(msgKey, params);
        initCause(cause);
    }
}
