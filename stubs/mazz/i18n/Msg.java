/*
 * Stand-in for i18nlog's mazz.i18n.Msg (i18nlog by J. Mazzitelli, LGPL), which no package
 * registry serves. Only the forms the code calls: createMsg(key, args) and createMsg(locale, key, args).
 */
package mazz.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * A localized message: the text of a key in i3-label.properties, formatted with
 * MessageFormat over its arguments (a text without arguments is used as it is).
 */
public class Msg implements Serializable {

    static final long serialVersionUID = 1L;

    /** The labels file on the classpath. */
    public static final String BUNDLE = "i3-label.properties";

    private static Properties bundle;

    private final String text;

    private Msg(String text) {
        this.text = text;
    }

    /**
     * Creates a message in the default locale.
     *
     * @param key the key in the labels file
     * @param varargs the arguments of the message
     * @return the message
     */
    public static Msg createMsg(String key, Object... varargs) {
        return createMsg(Locale.getDefault(), key, varargs);
    }

    /**
     * Creates a message in the given locale. There is one (English) labels file, so the
     * locale only formats the arguments. An unknown key gives the key itself.
     *
     * @param locale the locale
     * @param key the key in the labels file
     * @param varargs the arguments of the message
     * @return the message
     */
    public static Msg createMsg(Locale locale, String key, Object... varargs) {
        String pattern = getText(key);

        if(pattern == null)
            return new Msg(key);

        if(varargs == null || varargs.length == 0)
            return new Msg(pattern);

        return new Msg(new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale).format(varargs));
    }

    /**
     * Returns the raw text of a key, or null when the key is null or unknown.
     *
     * @param key the key in the labels file
     * @return the unformatted text
     */
    public static String getText(String key) {
        return key == null ? null : getBundle().getProperty(key);
    }

    private static synchronized Properties getBundle() {
        if(bundle == null) {
            Properties props = new Properties();
            InputStream in = Msg.class.getClassLoader().getResourceAsStream(BUNDLE);

            if(in != null) {
                try(InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    props.load(reader);
                }
                catch(IOException e) {
                    throw new IllegalStateException("Cannot read " + BUNDLE, e);
                }
            }

            bundle = props;
        }

        return bundle;
    }

    @Override
    public String toString() {
        return text;
    }
}
