package com.dalralin.backup.server.web.volume;

import com.dalralin.backup.server.web.converter.ByteSizeFormatter;
import com.dalralin.backup.server.web.session.SessionUtil;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

/**
 * Shows a number of bytes (the on-disk size of a volume, the capacity and
 * free space of its disk) as a friendly size.
 */
public class ByteSizeConverter implements TypeConverter {

    @Override
    public Object coerceToBean(Object value, Component comp) {
        return null;
    }

    @Override
    public Object coerceToUi(Object value, Component comp) {
        if (value == null) {
            return "";
        }
        if (value instanceof Number) {
            return ByteSizeFormatter.getFriendlyString((Number) value, SessionUtil.getSelectedLocale());
        }
        throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName()
                + "; expected type: " + Number.class.getName());
    }
}
