package com.zenleza.android.phweather.models.nmi.sunrise;

import java.util.Date;

/**
 * Altitude, direction and time of a body at its transit.
 */
public class TransitType {
	
	public double altitude;

    public double direction;

    public Date time;

}
