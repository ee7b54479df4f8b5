/*
 * Feed holding a title, a subtitle and a list of cyclone entries that is empty at construction.
 */
package com.zenleza.android.phweather.models.cyclone;

import com.zenleza.android.phweather.models.google.picasa.Feed;

import java.util.ArrayList;
import java.util.List;

public class CycloneFeed extends Feed {

	public String title;
	public String subtitle;

	public List<CycloneEntry> cycloneList = new ArrayList<CycloneEntry>();

	public CycloneFeed() {

	}

}
