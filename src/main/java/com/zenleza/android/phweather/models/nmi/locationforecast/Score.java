package com.zenleza.android.phweather.models.nmi.locationforecast;

public class Score {
	
	public String unit;
	
	/** 
	 * Custom attributes below.
	 * 
	 * Score for the weather, used to rank the locations.
	 * 
	 * +1 Very good
	 * +0.5 Good
	 * 0.0 Mediocre
	 * -1.0 Awful
	 */
	public double overall;
	/**
	 * Separate ints per rating band; each starts at 0 until set.
	 */
	public int veryGood;
	public int good;
	public int mediocre;
	
}
