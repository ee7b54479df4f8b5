/*
 * One forecast model's name and its time fields, all kept as strings.
 */
package com.zenleza.android.phweather.models.nmi.locationforecast;

public class ModelType {
	public String from;
	public String name;
	public String nextrun;
	public String runended;
	public String termin;
	public String to;
}
