/*
 * One track record for a cyclone, which adds basin, fix technique, wind, pressure, quadrant radii,
 * sea heights and naming fields to the base position. The COLUMN_ constants give the zero-based
 * position of each field in a record. To choose an icon, JtwcCyclone reads type first and falls
 * back to maximumSustainedWindSpeedKnots.
 */
package com.zenleza.android.phweather.models.cyclone;

public class JtwcTrack extends CycloneTrack {

	public String basin;
	public String cycloneNumber;
	public String tech;
	/**
	 * In knots; the icon helpers convert this to mph only when type is null.
	 */
	public double maximumSustainedWindSpeedKnots;
	public double directionDegrees;
	public double speedKnots;
	public double gustsKnots;
	public double minimumSeaLevelPressureMb;
	public int forecastPeriod;
	public String forecasterInitials;
	public char depth;
	public double seasWaveHeightFt;
	public String radiusCode;
	public double radius1Nm;
	public double radius2Nm;
	public double radius3Nm;
	public double radius4Nm;
	public double seas1RadiusNm;
	public double seas2RadiusNm;
	public double seas3RadiusNm;
	public double seas4RadiusNm;
	public String techNumber;
	public double windIntensityKnots;
	public String subRegion;
	public double maxSeasFt;
	public String windCode;
	public double eyeDiameterNm;
	public double pressureMb;
	public double rrpNm; //Radius of last closed isobar
	public double mrdNm;
	/**
	 * Category code text such as td or ts; when set, it overrides the wind-based category, and
	 * case and surrounding spaces are ignored.
	 */
	public String type;
	public String stormName;

	public boolean isActive = false;

	/**
	 * Positions run from 0 to 34 with no gaps. The date and coordinate columns correspond to
	 * fields of the base class.
	 */
	public static int COLUMN_BASIN = 0;
	public static int COLUMN_CYCLONE_NUMBER = 1;
	public static int COLUMN_DATE = 2;
	public static int COLUMN_TECH_NUMBER = 3;
	public static int COLUMN_TECH = 4;
	public static int COLUMN_FORECAST_PERIOD = 5;
	public static int COLUMN_LATITUDE = 6;
	public static int COLUMN_LONGITUDE = 7;
	public static int COLUMN_MAXIMUM_WIND = 8;
	public static int COLUMN_MINIMUM_SEA_LEVEL_PRESSURE = 9;
	public static int COLUMN_TYPE = 10;
	public static int COLUMN_WIND_INTENSITY = 11;
	public static int COLUMN_WIND_CODE = 12;
	/**
	 * The radius quadrants run clockwise from northeast, and radius1Nm through radius4Nm follow
	 * the same order.
	 */
	public static int COLUMN_RADIUS1 = 13; //Northeast
	public static int COLUMN_RADIUS2 = 14; //Southeast
	public static int COLUMN_RADIUS3 = 15; //Southwest
	public static int COLUMN_RADIUS4 = 16; //Northwest
	public static int COLUMN_PRESSURE = 17;
	public static int COLUMN_RRP = 18;
	public static int COLUMN_MRD = 19;
	public static int COLUMN_GUSTS = 20;
	public static int COLUMN_EYE_DIAMETER = 21;
	public static int COLUMN_SUBREGION = 22;
	public static int COLUMN_MAXIMUM_SEAS = 23;
	public static int COLUMN_FORECASTER = 24;
	public static int COLUMN_DIRECTION = 25;
	public static int COLUMN_SPEED = 26;
	public static int COLUMN_STORM_NAME = 27;
	public static int COLUMN_DEPTH = 28;
	public static int COLUMN_SEAS_WAVE_HEIGHT = 29;
	public static int COLUMN_SEAS_CODE = 30;
	public static int COLUMN_SEAS1 = 31;
	public static int COLUMN_SEAS2 = 32;
	public static int COLUMN_SEAS3 = 33; //Southwest
	public static int COLUMN_SEAS4 = 34; //Northwest
}
