package com.dalralin.backup.server.web;

import com.dalralin.backup.server.web.component.ErrorMessageWindow;
import com.dalralin.backup.server.web.session.SessionUtil;
import com.dalralin.util.LocalizedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.Msg;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.util.GenericForwardComposer;
import org.zkoss.zul.ListModelList;

/**
 * Base of the section controllers: a ZK composer that wires the page's
 * components by id and shows errors in the error message window.
 */
public abstract class BaseController extends GenericForwardComposer {

    static final long serialVersionUID = 1L;

    public static final String ERROR_MSG_URL = "/error-msg.zul";

    protected transient Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Logs and shows an error message without an exception.
     */
    protected void showErrorBox(String msgKey, Object... params) {
        showErrorBox((Throwable) null, msgKey, params);
    }

    /**
     * Logs the error and shows its message, with the localized messages of
     * the exception chain as details, in a highlighted error window.
     */
    protected void showErrorBox(Throwable ex, String msgKey, Object... params) {
        if (ex != null) {
            logger.error(ex, msgKey, params);
        } else {
            logger.error(msgKey, params);
        }

        String msg;
        if (params.length == 0) {
            msg = ELFunctions.getMessage(msgKey);
        } else {
            msg = ELFunctions.getMessageWithParams(msgKey, params);
        }

        ErrorMessageWindow window = (ErrorMessageWindow) Executions.createComponents(ERROR_MSG_URL, null, null);
        window.setPrimaryCause(msg);
        window.setErrorMessages(new ListModelList(getLocalizedExceptionStrings(ex)));
        window.setClosable(true);
        window.setMaximizable(true);
        window.doHighlighted();
    }

    /**
     * The localized messages of an exception chain: one per
     * LocalizedException link, then the message of the first other cause.
     */
    public static List<String> getLocalizedExceptionStrings(Throwable cause) {
        if (cause == null) {
            return new ArrayList<String>();
        }
        return getLocalizedExceptionStrings(cause, SessionUtil.getSelectedLocale());
    }

    static List<String> getLocalizedExceptionStrings(Throwable cause, Locale locale) {
        List<String> strings = new ArrayList<String>();
        Throwable e = cause;
        while (e instanceof LocalizedException) {
            LocalizedException le = (LocalizedException) e;
            strings.add(Msg.createMsg(locale, le.getMsgKey(), (Object[]) le.getVarArgs()).toString());
            e = e.getCause();
        }
        if (e != null) {
            strings.add(e.getLocalizedMessage());
        }
        return strings;
    }
}
