/*
 * Cloud cover reading: an int eights count, an id, and percent as text.
 */
package com.zenleza.android.phweather.models.nmi.locationforecast;

public class Cloudiness {
	
	public int eights;
	public String id;
	/** Percent cloud cover */
	public String percent;
	
}
