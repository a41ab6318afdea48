package com.dalralin.backup.server.web;

import com.dalralin.backup.server.web.session.SessionUtil;

import java.net.URL;
import java.util.Locale;

import mazz.i18n.Msg;

import org.zkoss.util.resource.LabelLocator;
import org.zkoss.util.resource.Labels;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.util.WebAppInit;

/**
 * Static functions that return the labels, messages and image URLs of the console.
 * The texts come from the one labels file, i3-label.properties, through the mazz.i18n
 * Msg class; pages may call these functions as EL functions or use ZK's c:l.
 */
public class ELFunctions {

    /** The folder that holds the console's images. */
    public static final String IMAGES_PATH = "/images/";

    /**
     * Returns the label for the given key in the current user's locale.
     *
     * @param key the label key, such as Labels.UI.agents
     * @return the label, or null when the key is null
     */
    public static String getLabel(String key) {
        return getLabel(getLocale(), key);
    }

    /**
     * Returns the label for the given key in the given locale.
     *
     * @param locale the locale
     * @param key the label key
     * @return the label, or null when the key is null
     */
    public static String getLabel(Locale locale, String key) {
        return key == null ? null : Msg.createMsg(locale, key).toString();
    }

    /**
     * Returns the label for the given key, formatted with the given parameters.
     *
     * @param key the label key
     * @param params the parameters of the label
     * @return the formatted label
     */
    public static String getLabelWithParams(String key, Object... params) {
        return getLabelWithParams(getLocale(), key, params);
    }

    /**
     * Returns the label for the given key in the given locale, formatted with the given parameters.
     *
     * @param locale the locale
     * @param key the label key
     * @param params the parameters of the label
     * @return the formatted label
     */
    public static String getLabelWithParams(Locale locale, String key, Object... params) {
        return key == null ? null : Msg.createMsg(locale, key, params).toString();
    }

    /**
     * Returns the message for the given key (Messages.* or Errors.*) in the current user's locale.
     *
     * @param key the message key
     * @return the message, or null when the key is null
     */
    public static String getMessage(String key) {
        return getLabel(getLocale(), key);
    }

    /**
     * Returns the message for the given key, formatted with the given parameters.
     *
     * @param key the message key
     * @param params the parameters of the message
     * @return the formatted message
     */
    public static String getMessageWithParams(String key, Object... params) {
        return getLabelWithParams(getLocale(), key, params);
    }

    /**
     * Returns the message for the given key in the given locale, formatted with the given parameters.
     *
     * @param locale the locale
     * @param key the message key
     * @param params the parameters of the message
     * @return the formatted message
     */
    public static String getMessageWithParams(Locale locale, String key, Object... params) {
        return getLabelWithParams(locale, key, params);
    }

    /**
     * Returns the URL of the named image in the given size, e.g. /images/small/agent.png.
     *
     * @param name the image name
     * @param size the size: small or medium
     * @return the URL of the image
     */
    public static String getImageURL(String name, String size) {
        return IMAGES_PATH + size + "/" + name + ".png";
    }

    /**
     * The locale of the current user, or the default locale outside a ZK session
     * (tasks, servlets).
     */
    private static Locale getLocale() {
        return Sessions.getCurrent() == null ? Locale.getDefault() : SessionUtil.getSelectedLocale();
    }

    /**
     * Registered in zk.xml: makes the labels file on the classpath ZK's labels, so that
     * pages can write ${c:l('Labels.UI.x')}.
     */
    public static class LabelInit implements WebAppInit, LabelLocator {

        public void init(WebApp wapp) {
            Labels.register(this);
        }

        public URL locate(Locale locale) {
            // one English file: it is the labels of the default (null) locale
            return locale == null ? ELFunctions.class.getClassLoader().getResource(Msg.BUNDLE) : null;
        }
    }
}
