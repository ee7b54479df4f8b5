/*
 * Date helpers: one reformats date text from one pattern to another, with a shorthand for RSS
 * dates, and one picks a time zone from a preference value.
 */
package com.zenleza.android.phweather.utils;

import android.text.format.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeHelper {
	
	/**
	 * Parses with the first pattern and formats with the second, both in the default locale and
	 * zone. On a parse failure it logs and returns the empty string.
	 */
	public static String getPrettyFormat(String sDate, String format, String newFormat) {
		
		  DateFormat formatter = null;
		  DateFormat newFormatter = null;
		  
		  Date date = null;
		  
		  String result = "";

		  try {
			  formatter = new SimpleDateFormat(format);		  
			  newFormatter = new SimpleDateFormat(newFormat);
			  date = formatter.parse(sDate);			  
			  result = newFormatter.format(date).trim();
		  } catch (ParseException e) {
			  LogHelper.e("PHWeather", "Date format parse exception.", e);
		  }
		  return result;
	}
	
	 public static String getPrettyRSSFormat(String sDate) {
		  // Parses the RSS pubDate form and renders it as two-digit month/day/year with 12-hour
		  // time and an AM/PM marker.
		  String format = "EEE, dd MMM yyyy HH:mm:ss zzz";
		  String newFormat = "MM/dd/yy hh:mm a";
		  
		  return getPrettyFormat(sDate, format, newFormat);
	 }
	 
	 /**
	  * timezonePref must not be null, since equals is called on it. "auto" uses timezoneId when it
	  * is non-blank and the device zone otherwise. "utc" gives GMT, and any other value gives the
	  * device zone.
	  */
	 public static TimeZone getTimeZone(String timezonePref, String timezoneId) {
			TimeZone timezone = TimeZone.getDefault();
			LogHelper.d("PHWeather", "getTimezone for " + timezonePref + ", " + timezoneId);
			if (timezonePref.equals("auto")) {
				if (timezoneId == null || timezoneId.trim().length() == 0) {
					timezone = TimeZone.getTimeZone(Time.getCurrentTimezone());						
				} else {
					try {
						// An unrecognised id does not throw here, because TimeZone.getTimeZone
						// returns GMT for it.
						timezone = TimeZone.getTimeZone(timezoneId);
					} catch (Exception e) {
						timezone = TimeZone.getTimeZone(Time.getCurrentTimezone());		
						LogHelper.e("PHWeather", "Error in parsing timezoneId: " + timezoneId, e);
					}
				}
			} else if (timezonePref.equals("utc")) {
				timezone = TimeZone.getTimeZone("GMT");
			} else {
				timezone = TimeZone.getTimeZone(Time.getCurrentTimezone());
			}

			return timezone;
	}
}
