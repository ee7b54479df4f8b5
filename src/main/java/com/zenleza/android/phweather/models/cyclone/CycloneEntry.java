/*
 * Extends a feed entry with one cyclone's codes, season year, start and end dates, peak winds in
 * three units, local and international names, and pressure, and resolves its data link from the
 * inherited links.
 */
package com.zenleza.android.phweather.models.cyclone;

import com.zenleza.android.phweather.models.google.picasa.Entry;
import com.zenleza.android.phweather.models.google.picasa.Link;

import java.util.Date;

public class CycloneEntry extends Entry {

	public String id;
	public String code;
	public String codeBasin;
	public String codeNumber;
	public String codeYear;
	public int year;
	public Date startDate;
	public Date endDate;
	public double maxWindKph;
	public double maxWindMph;
	public double maxWindKts;
	public String localName;
	public String internationalName;
	public double pressure;

	public CycloneEntry() {

	}

	public String getDataLink() {
		return Link.find(links, "data");
	}

}
