package com.zenleza.android.phweather.models.typhoon;

import java.util.Date;

/**
 * Base track point: a time plus boxed coordinates, which stay null until set.
 */
public class TyphoonTrack {
	
	public Date date;
	
	public Double latitude;
	
	public Double longitude;

}
