/*
 * Generic reading made of a unit string and a float value.
 */
package com.zenleza.android.phweather.models.nmi.locationforecast;

public class UnitValue {
	
	public String unit;
	public float value;
	
}
