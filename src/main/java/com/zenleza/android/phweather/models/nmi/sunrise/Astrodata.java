/*
 * Root of the astronomical data model: one metadata block plus a list of timed entries that starts
 * empty.
 */
package com.zenleza.android.phweather.models.nmi.sunrise;

import java.util.ArrayList;
import java.util.List;

public class Astrodata {
	
	public MetaType meta;
	
	public List<TimeType> timeList = new ArrayList<TimeType>();

}
