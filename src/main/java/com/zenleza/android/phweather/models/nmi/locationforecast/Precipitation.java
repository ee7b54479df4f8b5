package com.zenleza.android.phweather.models.nmi.locationforecast;

public class Precipitation {
	
	public String id;
	public String unit;
	/**
	 * The bounds and probability are floats, while the custom value is a double.
	 */
	public float maxvalue;
	public float minvalue;
	public float probability;
	
	/**
	 * Custom attributes below.
	 * Used to specify actual precipitation amount while
	 * Unit value describes the precipitation range:
	 * 
	 *  "m" between -0 and 0.199
	 *  "s" between 0.2 and 1.39
	 *  "S" between 1.4 and 4.99
	 */
	public double value;

}
