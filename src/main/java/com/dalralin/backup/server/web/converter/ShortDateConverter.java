/*
 * Data binding converter and static helper that format a Date with the locale's short date style
 * and medium time style. coerceToUi uses the session's selected locale, while convertDate takes
 * the locale as a parameter. Null gives an empty string and non-Date values throw
 * IllegalArgumentException; coerceToBean returns null for every input.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.session.SessionUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

/**
 * Shows a date in the short style of the locale, with the time to the second.
 */
public class ShortDateConverter implements TypeConverter {

    public static String convertDate(Date date, Locale locale) {
        if (date == null) {
            return "";
        }
        // The MEDIUM time style keeps the seconds that SHORT would drop. A new DateFormat is made
        // on each call, so no formatter is shared between calls.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale).format(date);
    }

    @Override
    public Object coerceToBean(Object val, Component comp) {
        return null;
    }

    @Override
    public Object coerceToUi(Object val, Component comp) {
        if (val == null) {
            return "";
        }
        if (val instanceof Date) {
            return convertDate((Date) val, SessionUtil.getSelectedLocale());
        }
        throw new IllegalArgumentException("object:" + val + " of type:" + val.getClass().getName()
                + "; expected type: " + Date.class.getName());
    }
}
