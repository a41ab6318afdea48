/*
 * Read-only ZK converter that turns an Integer inode file-type value into a localized label such
 * as file, directory or symlink, with an unknown label as the fallback.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class InodeTypeLabelConverter implements TypeConverter {
   
   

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
                    return ELFunctions.getLabel("Labels.UI.socket");
                case FsObject.S_IFLNK:
                    return ELFunctions.getLabel("Labels.UI.symlink");
                case FsObject.S_IFREG:
                    return ELFunctions.getLabel("Labels.UI.file");
                case 24576:
                     return ELFunctions.getLabel("Labels.UI.block-device");
                case FsObject.S_IFDIR:
                    return ELFunctions.getLabel("Labels.UI.directory");
                case 8192:
                    return ELFunctions.getLabel("Labels.UI.character-device");
                 case 4096:
                     return ELFunctions.getLabel("Labels.UI.fifo-buffer");
				// Only exact matches count, so a value with any extra bits set shows the unknown
				// label.
				default:
					return ELFunctions.getLabel("Labels.UI.unknown");
			}
		} else
			throw new IllegalArgumentException("object:" + value
					+ " of type:" + value.getClass().getName()
					+ "; expected type: "
					+ Integer.class.getName());

	}
}
