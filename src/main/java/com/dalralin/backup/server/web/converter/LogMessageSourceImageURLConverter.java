/*
 * Read-only ZK converter that maps the source of a task log message to a small agent or server
 * icon URL.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.entity.TaskLogMessage;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class LogMessageSourceImageURLConverter implements TypeConverter {

    public Object coerceToBean(Object val, Component comp) {
        return null;  //read-only
    }


    public Object coerceToUi(Object value, Component comp) {
        // Null yields an empty string, and a value of any other type throws.
        if(value == null)
            return "";

        if(value instanceof TaskLogMessage.LogMessageSource) {

            switch (((TaskLogMessage.LogMessageSource) value)) {
                case AGENT:
                    return ELFunctions.getImageURL("agent", "small");
                case SERVER:
                    return ELFunctions.getImageURL("server", "small");
                // Any other constant of the source enum ends up here and yields an empty string
                // instead of a URL.
                default:
                    return "";
            }

        } else
            throw new IllegalArgumentException("object:" + value
                    + " of type:" + value.getClass().getName()
                    + "; expected type: "
                    + TaskLogMessage.LogMessageSource.class.getName());

    }
}
