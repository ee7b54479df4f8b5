package com.zenleza.android.phweather.models;

import java.util.Date;

/**
 * Weather Forecast Model
 * Has WeatherLocation object for location details
 */
public class WeatherForecast {

	//Location where this forecast is based on
	public WeatherLocation location;

	public long id = 0;
	public String symbol = "";
	/**
	 * -1 here and in windSpeedBeaufort marks a value that was never set; the other numbers start
	 * at 0.
	 */
	public int symbolNumber = -1;
	public double temperatureC = 0;
	public double temperatureF = 0;
	public double temperatureMinC = 0;
	public double temperatureMinF = 0;
	public double temperatureMaxC = 0;
	public double temperatureMaxF = 0;
	public double windSpeedKph = 0;
	public double windSpeedMph = 0;
	public int windSpeedBeaufort = -1;
	public String windDirection = "";
	public double windDirectionDegrees = 0;
	public double precipitationMm = 0;
	public double precipitationIn = 0;
	public double humidityPercent = 0.00;
	public double pressureHpa = 0;

	//Date when the data was retrieved from api provider
	public Date dateAdded;
	public Date dateFrom;
	public Date dateTo;
	public Date dateToDisplay; //Date display in UI

	/**
	 * This constructor always supplies a location, while the other keeps whatever it is given,
	 * null included.
	 */
	public WeatherForecast() {
		location = new WeatherLocation();
	}

	public WeatherForecast(WeatherLocation location) {
		this.location = location;
	}

}
