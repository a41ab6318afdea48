/*
 * Holds a message key with parameters and an optional causing exception, and renders them in the
 * session's selected locale. The main text comes from the key, and the detail lines come from the
 * cause chain.
 */
package com.dalralin.backup.server.web.component;

import com.dalralin.backup.server.web.session.SessionUtil;
import com.dalralin.util.LocalizedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mazz.i18n.Msg;

public class ErrorMessage {
	protected String errorMsgKey;
	protected Serializable[] errorMsgParams;
	protected Exception cause;

	public ErrorMessage(String errorMsgKey, Serializable ... errorMsgParams) {
		this.errorMsgKey = errorMsgKey;
		this.errorMsgParams = errorMsgParams;
	}

	public ErrorMessage(Exception ex, String errorMsgKey, Serializable ... errorMsgParams) {
		this(errorMsgKey, errorMsgParams);
		this.cause = ex;
	}

	public String getErrorMsgKey() {
		return errorMsgKey;
	}

	public Serializable[] getErrorMsgParams() {
		return errorMsgParams;
	}

	public Exception getCause() {
		return cause;
	}

	public String getLocalizedMessageString() {
		// The cast to Object[] passes the parameters as the varargs array itself, not as one
		// wrapped element.
		return Msg.createMsg(SessionUtil.getSelectedLocale(), errorMsgKey, (Object[])errorMsgParams).toString();
	}

	/**
	 * Returns an empty list without a cause. For a LocalizedException it adds one localized line
	 * per consecutive LocalizedException down the chain, then the plain message of the first other
	 * cause. For example, Localized, Localized, IOException gives three lines. Any other cause
	 * gives one line.
	 */
	public List<String> getLocalizedDetailStrings() {
            List<String> strings = new ArrayList<String>();
            if (this.cause == null) {
                return strings;
            }

            Locale locale = SessionUtil.getSelectedLocale();
            // FIXME: Use more generic Reflection/Recursion to get messages from whole stack
            if (this.cause instanceof LocalizedException) {
                Throwable e;
                for (e = this.cause; e instanceof LocalizedException; e = e.getCause()) {
                    LocalizedException le = (LocalizedException)e;
                    strings.add(Msg.createMsg(locale, le.getMsgKey(), (Object[])le.getVarArgs()).toString());
                }

                if (e != null) {
                    strings.add(e.getLocalizedMessage());
                }
            } else {
                strings.add(this.cause.getLocalizedMessage());
            }
            return strings;
	}
}
