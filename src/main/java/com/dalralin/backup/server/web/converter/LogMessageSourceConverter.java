/*
 * Data binding converter that shows a LogMessageSource as the localized label for the agent or the
 * server. Null gives an empty string, a value of another type throws IllegalArgumentException, and
 * coerceToBean returns null for every input.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.entity.TaskLogMessage.LogMessageSource;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

/**
 * Shows where a task log message comes from: the agent or the server.
 */
public class LogMessageSourceConverter implements TypeConverter {

    @Override
    public Object coerceToBean(Object val, Component comp) {
        return null;
    }

    @Override
    public Object coerceToUi(Object val, Component comp) {
        if (val == null) {
            return "";
        }
        if (val instanceof LogMessageSource) {
            switch ((LogMessageSource) val) {
            // The label is looked up on each render through ELFunctions.getLabel: in the user's
            // selected locale inside a ZK session, otherwise in the default locale.
            case AGENT:
                return ELFunctions.getLabel("Labels.UI.agent");
            case SERVER:
                return ELFunctions.getLabel("Labels.UI.server");
            default:
                // Any other constant falls back to its toString text.
                return val.toString();
            }
        }
        throw new IllegalArgumentException("object:" + val + " of type:" + val.getClass().getName()
                + "; expected type: " + LogMessageSource.class.getName());
    }
}
