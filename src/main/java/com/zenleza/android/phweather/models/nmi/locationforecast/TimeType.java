/*
 * One time slot running from from to to, tagged observation or forecast, holding the location and
 * its readings.
 */
package com.zenleza.android.phweather.models.nmi.locationforecast;

import java.util.Date;

public class TimeType {
	
	public enum Datatype {
		OBSERVATION("observation"),
		FORECAST("forecast");
		
		private final String value;
		
		Datatype(String value) {
			this.value = value;
		}
		
		public String xmlValue() {
			return this.value;
		}
		
		/**
		 * Matches the text exactly; anything other than "observation" or "forecast", including
		 * null, returns null.
		 */
		public static Datatype convert(String value) {
			Datatype result = null;
		
			for(Datatype inst : values()) {
				if(inst.xmlValue().equals(value)) {
					result = inst;
					break;
				}
			}
			
			return result;
		}
	
	}
	
        public Datatype datatype;
        public Date from;
	public LocationType location;
        public Date to;
}
