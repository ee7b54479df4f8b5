package com.zenleza.android.phweather.models.google.picasa;

import java.util.List;

/**
 * Base of the Atom feed entries.
 */
public class Entry {
	
	public List<Link> links;
	
	public String title;
	
	public String updated;
	
	public String summary;
	
}
