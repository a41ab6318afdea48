/*
 * Read-only ZK converter that yields true for any non-null value, whatever its type, and false for
 * null.
 */
package com.dalralin.backup.server.web.converter;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class NotNullBooleanConverter implements TypeConverter {

    public Object coerceToBean(Object val, Component comp) {
        return null;  //read-only
    }


    public Object coerceToUi(Object value, Component comp) {
        return value != null;
    }
}
