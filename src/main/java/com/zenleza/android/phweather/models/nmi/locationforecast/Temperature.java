/*
 * Temperature reading: an id, unit text and a double value; shared by every temperature field.
 */
package com.zenleza.android.phweather.models.nmi.locationforecast;

public class Temperature {
	
	public String id;
	public String unit;
	public double value;
	
}
