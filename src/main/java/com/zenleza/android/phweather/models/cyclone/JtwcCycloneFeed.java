/*
 * Feed whose cyclones are held as JtwcCyclone objects with track points; the list starts empty.
 */
package com.zenleza.android.phweather.models.cyclone;

import com.zenleza.android.phweather.models.google.picasa.Feed;

import java.util.ArrayList;
import java.util.List;

public class JtwcCycloneFeed extends Feed {

	public List<JtwcCyclone> cycloneList = new ArrayList<JtwcCyclone>();

	public JtwcCycloneFeed() {

	}

}
