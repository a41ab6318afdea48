/*
 * Data binding converter that shows the Date of a task log message in the JVM's default time zone,
 * to the millisecond. Null gives an empty string and other types throw IllegalArgumentException;
 * coerceToBean returns null for every input.
 */
package com.dalralin.backup.server.web.converter;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

/**
 * Shows the time of a task log message, to the millisecond, in a fixed width.
 */
public class LogMessageDateConverter implements TypeConverter {

    public static final String PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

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
            // Every field in the pattern is zero-padded, so for four-digit years the text always
            // has 23 characters. A new formatter is made on each call, so no instance is shared
            // between calls.
            return new SimpleDateFormat(PATTERN).format((Date) val);
        }
        throw new IllegalArgumentException("object:" + val + " of type:" + val.getClass().getName()
                + "; expected type: " + Date.class.getName());
    }
}
