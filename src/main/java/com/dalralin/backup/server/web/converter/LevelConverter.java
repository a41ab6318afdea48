/*
 * Read-only ZK converter that labels a java.util.logging Level as error, warn or info, using a
 * static map from level to label key.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.web.ELFunctions;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class LevelConverter implements TypeConverter {
    /**
     * Filled once in the static block and only read after that; only SEVERE, WARNING and INFO have
     * keys.
     */
    private static Map<Level,String> stateMap = new HashMap<Level, String>();

    static {
        stateMap.put(Level.SEVERE,"Labels.UI.error");
        stateMap.put(Level.WARNING,"Labels.UI.warn");
        stateMap.put(Level.INFO,"Labels.UI.info");
    }


    public Object coerceToBean(Object val, Component comp) {
        return null;  //read only
    }


	public Object coerceToUi(Object value, Component comp) {
		if(value == null)
			return "";

		if(value instanceof Level) {
			Level level = (Level)value;
            String label = ELFunctions.getLabel(stateMap.get(level));
            // Levels missing from the map, such as FINE, produce a null key; whenever the label
            // comes back null, the info label is used instead.
            if(label == null) {
                label = ELFunctions.getLabel("Labels.UI.info");
            }


			return label;
		} else
			throw new IllegalArgumentException("object:" + value
					+ " of type:" + value.getClass().getName()
					+ "; expected type: "
					+ Level.class.getName());

	}
}
