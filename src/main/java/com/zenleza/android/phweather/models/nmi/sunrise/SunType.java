/*
 * Sun data: rise and set times with never-rise and never-set flags, a noon transit and the day
 * length.
 */
package com.zenleza.android.phweather.models.nmi.sunrise;

import java.util.Date;

public class SunType {
	
	public Date rise;

	public Boolean neverRise;	
	public Date set;

    public Boolean neverSet;	

    public TransitType noon;
	
	public double daylength;

}
