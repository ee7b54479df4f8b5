package com.zenleza.android.phweather.utils;

import com.google.android.maps.MapView;

public class UnitConverter {

	// convert meters per second to kilometers per hour
	public static double convertMpsToKph(double value) {
		double kph = (value * 3.6);
		return kph;
	}
	
	// convert meters per second to miles per hour
	public static double convertMpsToMph(double value) {
		double mph = (value * 2.236932);
		return mph;
	}

	// convert kilometers per hour to miles per hour
	public static double convertKphToMph(double value) {
		double mph = (value * 0.621);
		return mph;
	}
	
	// convert Celcius to Fahrenheit
	public static double convertCelciusToFahrenheit(double celcius) {
		double fahrenheit = 32 + (9*celcius/5);
		return fahrenheit;
	}
	
	//convert Millimeters to Inches
	public static double convertMmToIn(double millimeters) {
		double inches = millimeters * 0.03937;
		return inches;
	}
	
	// knots to kilometers per hour
	public static double convertKtToKph(double knots) {
		double kph = knots * 1.852;
		return kph;
	}

	// knots to miles per hour
	public static double convertKtToMph(double knots) {
		double mph = knots * 1.150779;
		return mph;
	}
	
	/**
	 * One nautical mile is 1852 metres; e.g. 2 nmi gives 3704.
	 */
	public static float convertNmiToMeters(float nmi) {
		float meters = nmi * 1852;
		return meters;
	}
	
	public static int metersToRadius(float meters, MapView map, double latitude) {
	    // metersToEquatorPixels holds at the equator. Dividing by cos(latitude) scales it, e.g. at
	    // 60 degrees the pixel radius doubles. The factor grows without bound toward the poles.
	    double latitudeRadius = map.getProjection().metersToEquatorPixels(meters) * (1/ Math.cos(Math.toRadians(latitude)));
	    return (int) latitudeRadius;
	}
	
	// Calculate radius of max wind
	public static float calculateRadiusOfMaxWinds(double latitude, double windSpeedKnots) {
		Double rmw = 11.571 + (0.014487 * Math.pow(latitude, 2)) - (-4.548670076611803 * Math.pow(windSpeedKnots, 3));
		return rmw.floatValue();
	}
	
}
