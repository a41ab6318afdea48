/*
 * Read-only ZK data-binding converter that shows a FileSystemProperties as its free block count
 * alongside the same space as a friendly byte size. coerceToUi takes the session's selected locale
 * and passes it to the public static getString, which other code can also call with a locale of
 * its own.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.disksafe.metadata.entity.FileSystemProperties;
import com.dalralin.backup.server.web.ELFunctions;
import com.dalralin.backup.server.web.session.SessionUtil;

import java.util.Locale;

import mazz.i18n.annotation.I18NMessage;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class FileSystemFreeBlocksConverter implements TypeConverter {

    /**
     * Placeholder {0} gets the block count and {1} the friendly byte string, so the byte size is
     * shown first with the block count in brackets.
     */
    @I18NMessage("{1} ({0} blocks)")
    public static final String BLOCKS_BYTES = "Labels.UI.blocks-bytes";

    public static String getString(FileSystemProperties val, Locale locale) {
        Long blocks =  val.getFreeBlocks();
        // Free bytes are free blocks times block size, e.g. 250 blocks of 4096 give 1024000 bytes
        // before friendly formatting.
        Long bytes =  (long) (val.getFreeBlocks() * val.getBlockSize());
        String friendlyBytes = ByteSizeFormatter.getFriendlyString(bytes,locale);
        return ELFunctions.getLabelWithParams(locale, BLOCKS_BYTES, blocks, friendlyBytes).toString();
    }


    public Object coerceToBean(Object val, Component comp) {
        return null;  //read-only
    }
	
	public Object coerceToUi(Object object, Component comp) {
		// Null binds to an empty string, and any type other than FileSystemProperties is rejected.
		if (object == null) {
			return "";
		} else if (object instanceof FileSystemProperties) {
			FileSystemProperties o = (FileSystemProperties) object;
			return getString(o,SessionUtil.getSelectedLocale());
		} else
			throw new IllegalArgumentException("object:" + object
					+ " of type:" + object.getClass().getName()
					+ "; expected type: "
					+ FileSystemProperties.class.getName());

	}

}
