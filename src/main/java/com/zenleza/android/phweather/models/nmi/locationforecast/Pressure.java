package com.zenleza.android.phweather.models.nmi.locationforecast;

public class Pressure {
	public String id;
	public String unit;
	/**
	 * value is in whatever unit names; nothing here converts it.
	 */
	public double value;
}
