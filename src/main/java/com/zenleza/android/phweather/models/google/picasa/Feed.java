package com.zenleza.android.phweather.models.google.picasa;

import java.util.List;

/**
 * Base of the Atom feeds: their links and the total count the feed reports.
 */
public class Feed {
	
	public List<Link> links;
	
	public int totalResults;
	
}
