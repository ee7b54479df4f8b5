/*
 * One forecast product: a ClassAttr kind and its list of time slots, which starts empty. ClassAttr
 * maps each kind to the attribute text it matches.
 */
package com.zenleza.android.phweather.models.nmi.locationforecast;

import java.util.ArrayList;
import java.util.List;

public class ProductType {
	
	public enum ClassAttr {
		POINT_DATA("pointData"),
		EXTREMES("extremes"),
		FORESTFIREINDEX("forestfireindex"),
		UVFORECAST("uvforecast"),
		TIDALWATER("tidalwater"),
		BUOY("buoy"),
		STAVERNODDEN("stavernodden"),
		SEAAPPROACHFORECAST("seaapproachforecast"),
		TEMPERATUREVERIFICATION("temperatureverification"),
		;
		
		private final String value;
		
		ClassAttr(String value) {
			this.value = value;
		}
		
		public String xmlValue() {
			return this.value;
		}
		
		/**
		 * Scans values() for an exact, case-sensitive match, so unknown or null input yields null.
		 * For example, "pointData" gives POINT_DATA but "pointdata" gives null.
		 */
		public static ClassAttr convert(String value) {
			ClassAttr result = null;
		
			for(ClassAttr inst : values()) {
				if(inst.xmlValue().equals(value)) {
					result = inst;
					break;
				}
			}
			
			return result;
		}
	
	}
	
	public ClassAttr classAttr;
	public List<TimeType> timeList = new ArrayList<TimeType>();
        
}
