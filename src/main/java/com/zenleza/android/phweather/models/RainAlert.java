/*
 * Holds one rain alert, which ties a location and a forecast to a five-level intensity, and turns
 * that intensity into a number or a label for display. The Intensity enum also maps label text
 * back to a level.
 */
package com.zenleza.android.phweather.models;

/**
 * Rain Alert Model. Shows details of a rain alert
 */
public class RainAlert {

	public WeatherLocation location;
	public WeatherForecast forecast;
	public RainAlert.Intensity intensity;

	/**
	 * Intensity values (no mm per hour, just levels)
	 */
	public enum Intensity {
		LIGHT("Light"),
		MODERATE("Moderate"),
		HEAVY("Heavy"),
		INTENSE("Intense"),
		TORRENTIAL("Torrential");

		private final String value;

		private Intensity(String value) {
			this.value = value;
		}

		public String xmlValue() {
			return value;
		}

		/**
		 * Matches by exact, case-sensitive label, so "heavy" or null finds nothing and the method
		 * returns null.
		 */
		public static Intensity convert(String value) {
			for (Intensity inst : Intensity.values()) {
				if (inst.xmlValue().equals(value))
					return inst;
			}

			return null;
		}
	}

	/**
	 * Ranks intensity from 1 for LIGHT to 5 for TORRENTIAL; for example, HEAVY gives 3, and a null
	 * intensity gives 0.
	 */
	public int getIntensityNumber() {
		int intensityNumber = 0;
		if (this.intensity != null) {
			if (this.intensity == Intensity.LIGHT) {
				intensityNumber = 1;
			} else if (this.intensity == Intensity.MODERATE) {
				intensityNumber = 2;
			} else if (this.intensity == Intensity.HEAVY) {
				intensityNumber = 3;
			} else if (this.intensity == Intensity.INTENSE) {
				intensityNumber = 4;
			} else if (this.intensity == Intensity.TORRENTIAL) {
				intensityNumber = 5;
			}
		}

		return intensityNumber;
	}

	/**
	 * Yields the same text as xmlValue for each level, or an empty string when intensity is null.
	 */
	public String getIntensityString() {
		String intensityString = "";
		if (this.intensity != null) {
			if (this.intensity == Intensity.LIGHT) {
				intensityString = "Light";
			} else if (this.intensity == Intensity.MODERATE) {
				intensityString = "Moderate";
			} else if (this.intensity == Intensity.HEAVY) {
				intensityString = "Heavy";
			} else if (this.intensity == Intensity.INTENSE) {
				intensityString = "Intense";
			} else if (this.intensity == Intensity.TORRENTIAL) {
				intensityString = "Torrential";
			}
		}

		return intensityString;
	}

}
