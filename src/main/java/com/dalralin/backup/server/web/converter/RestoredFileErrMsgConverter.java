/*
 * Gives the error text for a restored file entry. It is empty for null or a successful restore;
 * otherwise it is the message for the file's error key with its stored parameters filled in.
 */
package com.dalralin.backup.server.web.converter;

import com.dalralin.backup.server.om.entity.RestoredFile;
import com.dalralin.backup.server.web.ELFunctions;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class RestoredFileErrMsgConverter implements TypeConverter {

	@Override
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	@Override
	public Object coerceToUi(Object value, Component comp) {
		if(value == null){
			return "";
		}
		if(value instanceof RestoredFile){
			RestoredFile file = (RestoredFile)value;
			if(file.getSuccessful()){
				return "";
			}else{
				// The parameter list is passed as an array in list order, after the success check
				// has ruled out the no-error case.
				return ELFunctions.getMessageWithParams(file.getErrorMsgKey(), file.getErrorMsgParams().toArray(new Object[]{}));
			}
		}else{
			throw new IllegalArgumentException("object:" + value + " of type:" + value.getClass().getName() + "; expected type: " + RestoredFile.class.getName());
		}
	}
}
