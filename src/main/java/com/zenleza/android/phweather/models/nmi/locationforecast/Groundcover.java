/*
 * Ground cover reading with an id, a name and an int number code.
 */
package com.zenleza.android.phweather.models.nmi.locationforecast;

public class Groundcover {
	
	public String id;
	public String name;
	public int number;
	
}
