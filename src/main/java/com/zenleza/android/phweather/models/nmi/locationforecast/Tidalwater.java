/*
 * Tidal water reading: tidal and weathercorrection as ints, with a unit string.
 */
package com.zenleza.android.phweather.models.nmi.locationforecast;

public class Tidalwater {
	
	public int tidal;
	public String unit;
	public int weathercorrection;
}
