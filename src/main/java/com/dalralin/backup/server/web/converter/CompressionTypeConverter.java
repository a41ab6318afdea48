/*
 * ZK data binding converter that shows a CompressionType as its localized label; pages can also
 * call getString directly. coerceToUi maps null to an empty string and throws
 * IllegalArgumentException for any other type. coerceToBean returns null for every input.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

/**
 * Shows the label of a disk safe's compression type.
 */
public class CompressionTypeConverter implements TypeConverter {

    public static String getString(CompressionType type) {
        // A null type throws NullPointerException at this enum switch, so callers must filter null
        // first, as coerceToUi does.
        switch (type) {
        case NONE:
            return ELFunctions.getLabel("Labels.UI.none");
        case ZLIB:
            return ELFunctions.getLabel("Labels.UI.zlib");
        // Constants other than NONE and ZLIB show their toString text instead of a label.
        default:
            return type.toString();
        }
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
        if (val instanceof CompressionType) {
            return getString((CompressionType) val);
        }
        throw new IllegalArgumentException("object:" + val + " of type:" + val.getClass().getName()
                + "; expected type: " + CompressionType.class.getName());
    }
}
