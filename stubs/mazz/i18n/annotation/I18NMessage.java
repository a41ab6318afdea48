/*
 * Stand-in for i18nlog's mazz.i18n.annotation.I18NMessage (i18nlog by J. Mazzitelli, LGPL),
 * which no package registry serves. Only the form the code uses: @I18NMessage("text") on key constants.
 */
package mazz.i18n.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a key constant with its default message text. The texts themselves live in
 * i3-label.properties.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface I18NMessage {
    /** The default message text (a MessageFormat pattern). */
    String value();
}
