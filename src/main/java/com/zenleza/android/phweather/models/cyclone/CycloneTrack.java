/*
 * One point on a cyclone's path: coordinates as numbers and as text, a time, and a
 * current-position flag.
 */
package com.zenleza.android.phweather.models.cyclone;

import java.util.Date;

public class CycloneTrack {

	public Double latitude;
	public String latitudeText;
	public Double longitude;
	public String longitudeText;
	public Date date;
	public boolean isCurrentPosition = false;

	public CycloneTrack() {

	}

}
