/*
 * Read-only ZK converter that turns a FrequencyType into a localized label. The nested enum pairs
 * each FrequencyType with a label key, and coerceToUi finds the matching entry by linear search
 * and then resolves its key through ELFunctions.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class FrequencyTypeConverter implements TypeConverter {

    /**
     * Pairs each listed FrequencyType with its label key; NOW is shown with the on-demand label.
     */
    public enum DecoratedFrequencyType {
	    NOW(FrequencyType.NOW,"Labels.UI.on-demand"),
	    MINUTELY(FrequencyType.MINUTELY,"Labels.UI.minutely"),
	    HOURLY(FrequencyType.HOURLY,"Labels.UI.hourly"),
	    DAILY(FrequencyType.DAILY,"Labels.UI.daily"),
	    WEEKLY(FrequencyType.WEEKLY,"Labels.UI.weekly"),
        MONTHLY(FrequencyType.MONTHLY,"Labels.UI.monthly"),
        YEARLY(FrequencyType.YEARLY,"Labels.UI.yearly");

        private FrequencyType frequencyType;
        private String labelKey;

	    DecoratedFrequencyType(FrequencyType type, String labelKey) {
	        frequencyType = type;
            this.labelKey = labelKey;
	    }

	    public FrequencyType getFrequencyType() {
	        return frequencyType;
        }

        public String getLabelKey() {
	        return labelKey;
        }

        /**
         * Scans values() in declaration order and returns the first entry whose type equals the
         * argument, or null when none match; a null argument matches nothing because equals is
         * called on the stored type.
         */
        public static DecoratedFrequencyType getFromFrequencyType(FrequencyType freqType) {
	        for(DecoratedFrequencyType type: DecoratedFrequencyType.values()) {
	            if(type.getFrequencyType().equals(freqType)) {
	                return type;
                }
            }
	        return null;
        }


    }

    public Object coerceToBean(Object val, Component comp) {
        return null;  //read-only
    }

	@Override
	public Object coerceToUi(Object val, Component comp) {
		// A null value binds to null here, not to an empty string as in the other label
		// converters.
		if (val == null)
			return null;
		if (val instanceof FrequencyType) {
			FrequencyType entry = (FrequencyType) val;

            DecoratedFrequencyType type = DecoratedFrequencyType.getFromFrequencyType(entry);
            return ELFunctions.getLabel(type.getLabelKey());

		} else {
			throw new IllegalArgumentException("object:" + val
					+ " of type:" + val.getClass().getName()
					+ "; expected type: "
					+ FrequencyType.class.getName());
		}

	}

}
