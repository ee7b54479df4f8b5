package com.zenleza.android.phweather.models.yahoo;

import com.zenleza.android.phweather.models.rss.RssChannel;

/**
 * Adds current-conditions readings to an RSS channel. Numeric readings, including conditionCode,
 * start at 0, while sunrise and sunset stay raw strings.
 */
public class YWeatherRssChannel extends RssChannel {
	
	public double windDirectionDegrees = 0;
	
	public double windSpeedKph = 0;
	
	public double humidityPercent = 0;
	
	public double pressureMb = 0;
	
	public double temperatureC = 0;
	
	public int conditionCode;
	
	public String conditionText;
	
	public String sunRise;
	
	public String sunSet;


}
