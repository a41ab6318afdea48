package com.dalralin.backup.server.om;

/**
 * Unchecked failure of a database operation of {@link EntityManagerFacade}.
 */
public class PersistenceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
