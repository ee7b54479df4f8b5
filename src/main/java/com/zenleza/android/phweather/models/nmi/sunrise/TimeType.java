package com.zenleza.android.phweather.models.nmi.sunrise;

import com.zenleza.android.phweather.models.nmi.locationforecast.LocationType;

import java.util.Date;

/**
 * Pairs a date with a location entry for one step of the data.
 */
public class TimeType {
	
	public Date date;

    public LocationType location;

}
