/*
 * Read-only ZK converter that formats a Long, Integer, Double or Float as a percentage with two
 * decimals.
 */
package com.dalralin.backup.server.web.converter;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class PercentageConverter implements TypeConverter {
    /**
     * No scaling by 100 is done, so 12.5 becomes 12.50% and 0.5 becomes 0.50%; width 1 never pads,
     * %% prints the percent sign, and the default locale chooses the decimal separator.
     */
    protected static final String PERC_FORMAT = "%1.2f%%";

    public static String getString(Double o) {
        return String.format(PERC_FORMAT, o);
    }

    public Object coerceToBean(Object val, Component comp) {
        return null;  //read-only
    }

	/**
	 * Integral values are widened to double first, so 7 prints as 7.00%; any other Number type is
	 * rejected.
	 */
	public Object coerceToUi(Object object, Component comp) {
		if (object == null) {
			return "";
		} else if (object instanceof Long) {
			Double o = ((Long) object).doubleValue();
			return getString(o);
		} else if (object instanceof Integer) {
			Double o = ((Integer) object).doubleValue();
			return getString(o);
		} else if (object instanceof Double) {
			Double o = (Double) object;
			return getString(o);
		} else if (object instanceof Float) {
			Double o = ((Float) object).doubleValue();
			return getString(o);
		} else
			throw new IllegalArgumentException("object:" + object
					+ " of type:" + object.getClass().getName()
					+ "; expected numeric datatype");

	}
}
