package com.zenleza.android.phweather.models.rss;

/**
 * One RSS item; pubDate stays raw text and guid is a nested object.
 */
public class RssItem {
	
	public String title;
	
	public String link;
	
	public String description;
	
	public String author;
	
	public String pubDate;
	
	public Guid guid;

}
