package com.zenleza.android.phweather.models.rss;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel-level RSS fields, with pubDate kept as raw text and items gathered in a list that starts
 * empty.
 */
public class RssChannel {
	
	public String title;
	
	public String link;
	
	public String description;
	
	public String language;
	
	public String pubDate;
	
	public List<RssItem> itemList = new ArrayList<RssItem>();

}
