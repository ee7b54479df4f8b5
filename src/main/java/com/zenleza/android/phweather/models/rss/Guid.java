package com.zenleza.android.phweather.models.rss;

/**
 * An RSS item guid: its text plus the isPermaLink flag, which is null when unset.
 */
public class Guid {
	
	public String value;
	
	public Boolean isPermaLink;
	
}
