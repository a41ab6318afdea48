/*
 * Renders a millisecond duration the way EllapsedTimeConverter does, but keeps the milliseconds as
 * a three-digit fraction of the seconds when the duration is under a minute. getFriendlyString
 * does the formatting, and coerceToUi casts the bound value to Long and passes it on, null
 * included.
 */
package com.dalralin.backup.server.web.converter;

import mazz.i18n.Msg;
import mazz.i18n.annotation.I18NMessage;

import org.zkoss.zk.ui.Component;
import org.zkoss.zkplus.databind.TypeConverter;

public class EllapsedTimeConverterMillis implements TypeConverter {

	
	public static final @I18NMessage("d") String DAYS_ABBRV = "Labels.UI.days-abbrv";
	public static final @I18NMessage("h") String HOURS_ABBRV = "Labels.UI.hours-abbrv";
	public static final @I18NMessage("m") String MINUTES_ABBRV = "Labels.UI.minutes-abbrv";
	public static final @I18NMessage("s") String SECONDS_ABBRV = "Labels.UI.seconds-abbrv";
	
	

	protected static final long MILLIS_IN_DAY = (1000*60*60*24);
	protected static final long MILLIS_IN_HOUR = (1000*60*60);
	protected static final long MILLIS_IN_MINUTE = (1000*60);
	protected static final long MILLIS_IN_SECOND = 1000;

	
	public static String getFriendlyString(Long val)
	{
		if(val == null)
			return "";
		Long ellapsedTimeInMillis = val.longValue();

		// Same unit peeling as in EllapsedTimeConverter: each step divides an exact multiple and
		// subtracts it. After the seconds step, only 0 to 999 ms remain for positive input.
		Long days = (ellapsedTimeInMillis - (ellapsedTimeInMillis%MILLIS_IN_DAY))/MILLIS_IN_DAY;
		ellapsedTimeInMillis -= (days*MILLIS_IN_DAY);
		Long hours = (ellapsedTimeInMillis - (ellapsedTimeInMillis%MILLIS_IN_HOUR))/MILLIS_IN_HOUR;
		ellapsedTimeInMillis -= (hours*MILLIS_IN_HOUR);
		
		Long minutes = (ellapsedTimeInMillis - (ellapsedTimeInMillis%MILLIS_IN_MINUTE))/MILLIS_IN_MINUTE;
		ellapsedTimeInMillis -= (minutes*MILLIS_IN_MINUTE);
		
		Long seconds = (ellapsedTimeInMillis/MILLIS_IN_SECOND);
		ellapsedTimeInMillis -= (seconds*MILLIS_IN_SECOND);
		
		StringBuilder builder = new StringBuilder("");
		if(days > 0){
			builder.append(days).append(Msg.createMsg(DAYS_ABBRV).toString()).append(" ");
		}
		if(days > 0 || hours > 0){
			builder.append(hours).append(
					Msg.createMsg( HOURS_ABBRV).toString()
					).append(" ");
		}
		if(days > 0 || hours > 0 || minutes > 0){
			builder.append(minutes).append(
					Msg.createMsg(MINUTES_ABBRV).toString()
					).append(" ");
		}
		builder.append(seconds);
		// The fraction is added only when no larger unit printed. With the default abbreviations,
		// 1,234 ms gives "1.234s" and 5 ms gives "0.005s", while 61,000 ms gives "1m 1s" and its
		// leftover milliseconds are dropped.
		if(days == 0 && hours == 0 && minutes == 0){
			builder.append(".").append(String.format("%03d", ellapsedTimeInMillis));
		}
		builder.append(Msg.createMsg(SECONDS_ABBRV).toString());
		
		return builder.toString();
	}
	public Object coerceToBean(Object val, Component comp) {
		return null;
	}

	public Object coerceToUi(Object val, Component comp) {
		// Null passes straight through because getFriendlyString returns an empty string for it.
		// Other types throw ClassCastException at this cast.
		Long ellapsedTimeInMillis = (Long)val;
		return getFriendlyString(ellapsedTimeInMillis);
	}


}
