/*
 * Read-only ZK converter that tells whether a numeric value equals zero.
 */
package com.dalralin.backup.server.web.converter;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class IsZeroBooleanConverter implements TypeConverter {

    public Object coerceToBean(Object val, Component comp) {
        return null;  //read-only
    }


    public Object coerceToUi(Object value, Component comp) {

        // Null yields null rather than false, so a missing number is not treated as zero.
        if(value ==null)
            return null;


        // Matching is on the exact runtime class, so only the six standard boxed types pass; any
        // other Number type reaches the exception.
        if(short.class.equals(value.getClass()) || Short.class.equals(value.getClass())) {

            return ((Short)value).shortValue() == 0;

        } else if(byte.class.equals(value.getClass()) || Byte.class.equals(value.getClass())) {
            return  ((Byte)value).byteValue() == 0;
        } else if(int.class.equals(value.getClass()) || Integer.class.equals(value.getClass())) {
            return  ((Integer)value).intValue() == 0;
        } else if(long.class.equals(value.getClass()) || Long.class.equals(value.getClass())) {
            return  ((Long)value).longValue() == 0;
        } else if(float.class.equals(value.getClass()) || Float.class.equals(value.getClass())) {
            // The floating-point test uses ==, so -0.0 counts as zero and NaN does not.
            return ((Float)value).floatValue() == 0;
        } else if(double.class.equals(value.getClass()) || Double.class.equals(value.getClass())) {
            return ((Double)value).doubleValue() == 0;
        } else {
            throw new IllegalArgumentException("Value must be a numeric type");
        }
    }

}
