package com.dalralin.backup.server.cache;

/**
 * Thrown when a cache entry could not be brought up to date.
 */
public class CacheUpdateException extends Exception {

    static final long serialVersionUID = 1L;

    public CacheUpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
