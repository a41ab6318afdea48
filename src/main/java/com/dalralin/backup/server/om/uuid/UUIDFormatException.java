package com.dalralin.backup.server.om.uuid;

/**
 * Thrown by {@link UUID#fromString(String)} for text that is not a UUID.
 */
public class UUIDFormatException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public UUIDFormatException(String text) {
        super("not a UUID: " + text);
    }
}
