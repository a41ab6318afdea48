package com.dalralin.backup.server.facade;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

/**
 * Failure of talking to an agent, with an i18n message key.
 */
public class AgentException extends LocalizedException {
    private static final long serialVersionUID = 1L;

    public AgentException(String msgKey, Serializable... varArgs) {
        super(msgKey, varArgs);
    }

    public AgentException(Throwable cause, String msgKey, Serializable... varArgs) {
        super(cause, msgKey, varArgs);
    }
}
