/*
 * Read-only ZK converter that picks a small icon URL for an Integer inode file-type value, with
 * literal values and FsObject constants mixed in one switch.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class InodeTypeImageURLConverter implements TypeConverter {

    public Object coerceToBean(Object val, Component comp) {
        return null;  //read-only
    }


    public Object coerceToUi(Object value, Component comp) {
		if(value == null)
			return "";

		if(value instanceof Integer) {
			Integer type = (Integer)value;
			// value is the file type bits of an inode mode
			switch(type) {
                case 49152:
                    return ELFunctions.getImageURL("socket", "small");
                case FsObject.S_IFLNK:
                    return ELFunctions.getImageURL("link", "small");
                case FsObject.S_IFREG:
                    return ELFunctions.getImageURL("file", "small");
                case 24576:
                   return ELFunctions.getImageURL("disk", "small");
                case FsObject.S_IFDIR:
                    return ELFunctions.getImageURL("folder-closed", "small");
                case 8192:
                    return ELFunctions.getImageURL("console", "small");
				// Any value without a case, including 4096, which the label converter does handle,
				// gets the generic file-green icon.
				default:
					return ELFunctions.getImageURL("file-green", "small");
			}
		} else
			throw new IllegalArgumentException("object:" + value
					+ " of type:" + value.getClass().getName()
					+ "; expected type: "
					+ Integer.class.getName());

	}
}
