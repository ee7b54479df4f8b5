/*
 * A twilight period of one kind with its start and end times. Type maps three kinds to their
 * lowercase text.
 */
package com.zenleza.android.phweather.models.nmi.sunrise;

import java.util.Date;

public class TwilightType {

	public enum Type {

		CIVILIAN("civilian"),NAUTICAL("nautical"),ASTRONOMICAL("astronomical");

		
		private final String value;

	    Type(String v) {
	        value = v;
	    }

	    public String xmlValue() {
	        return value;
	    }

	    /**
	     * Exact, case-sensitive match on the lowercase text; anything else, including null, yields
	     * null.
	     */
	    public static Type convert(String v) {
	        for (Type inst : values()) {
	            if (inst.xmlValue().equals(v)) {
	                return inst;
	            }
	        }
	        return null;
	    }
	}
	
	public Type type;

    public Date rise;
	
	public Date set;

}
