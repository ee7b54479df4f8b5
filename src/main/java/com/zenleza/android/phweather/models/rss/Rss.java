package com.zenleza.android.phweather.models.rss;

import java.math.BigDecimal;

/**
 * Root of a parsed RSS document: the version number and its channel.
 */
public class Rss {
	
	public BigDecimal version;
	
	public RssChannel channel;

}
