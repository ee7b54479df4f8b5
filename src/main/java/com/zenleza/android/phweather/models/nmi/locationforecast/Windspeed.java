package com.zenleza.android.phweather.models.nmi.locationforecast;

public class Windspeed {
	
	/**
	 * beaufort and mps are independent fields; nothing here keeps them consistent.
	 */
	public int beaufort;
	public double mps;
	/** Standard spec and key */
	public String id;
	/** Long description
	 * 
	 * Values are:
	 * 
	 * Calm
	 * Light air
	 * Light breeze
	 * Gentle breeze
	 * Moderate breeze
	 * Fresh breeze
	 * Strong breeze
	 * Near gale
	 * Gale
	 * Strong gale
	 * Storm
	 * Violent storm
	 * Hurricane
	 * */
	public String name;
	
	
}
