package com.zenleza.android.phweather.models.yahoo;

import java.math.BigDecimal;

/**
 * Root of a weather RSS response: the version and the extended channel.
 */
public class YWeatherRss {
	
	public BigDecimal version;
	
	public YWeatherRssChannel channel;

}
