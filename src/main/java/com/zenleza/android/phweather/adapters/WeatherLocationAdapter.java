/*
 * Binds WeatherLocation items to list rows showing the locality, the admin area with its country,
 * a featured marker, and either a progress bar while the location is loading or a weather icon and
 * temperature once loading is done. The temperature unit comes from the PHWeatherSettings
 * preferences, held in static fields that updatePreferences refreshes for every instance of this
 * adapter. Each part of the row is set in its own try block, so a failure is logged with the item
 * index and the rest of the row is still drawn.
 */
package com.zenleza.android.phweather.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenleza.android.phweather.Constants;
import com.zenleza.android.phweather.R;
import com.zenleza.android.phweather.models.WeatherLocation;
import com.zenleza.android.phweather.utils.LogHelper;

import java.text.DecimalFormat;
import java.util.List;

public class WeatherLocationAdapter extends ArrayAdapter<WeatherLocation> {
	
	private final Activity context;
	private final List<WeatherLocation> items;
	private final int resource;
	private final Resources res;

	private static final char degree = 0x00B0;

	private static final DecimalFormat decimalFormatRound = new DecimalFormat("###0");

	private static SharedPreferences preferences;
	private static String unitTemperaturePref;

	public WeatherLocationAdapter(Activity context, int resource, List<WeatherLocation> objects) {
		super(context, resource, objects);

		this.resource = resource;
		this.context = context;
		this.items = objects;
		this.res = context.getResources();
		
		// Static, so the last adapter constructed decides which preferences every instance reads.
		preferences = context.getSharedPreferences("PHWeatherSettings", Context.MODE_PRIVATE);
		updatePreferences();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final WeatherLocation location = items.get(position);
		View rowView = convertView;
		
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(resource, null, true);
		}
		
		final TextView tvWeatherLocationName = (TextView) rowView.findViewById(R.id.tvWeatherLocationName);
		final TextView tvWeatherLocationAreaAndCountry = (TextView) rowView.findViewById(R.id.tvWeatherLocationAreaAndCountry);
        final TextView tvWeatherLocationTemperature = (TextView) rowView.findViewById(R.id.tvWeatherLocationTemperature);
        final ImageView ivWeatherLocationIcon = (ImageView) rowView.findViewById(R.id.ivWeatherLocationIcon);
        final ImageView ivWeatherLocationFeaturedIcon = (ImageView) rowView.findViewById(R.id.ivWeatherLocationFeaturedIcon);
        final ProgressBar pbWeatherLocationUpdate = (ProgressBar) rowView.findViewById(R.id.pbWeatherLocationUpdate);

        // name
		try {
			tvWeatherLocationName.setText(location.address.getLocality());
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting location locality. item index: " + position, e);
		}
		
		// area and country
		try {
			// String concatenation turns a null admin area or country into the text "null" rather
			// than throwing.
			tvWeatherLocationAreaAndCountry.setText(location.address.getAdminArea() + " (" + location.address.getCountryName() + ")");
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting location dateTo. item index: " + position, e);
		}
		
		// is featured
		try {
			// GONE, not INVISIBLE, so a non-featured row gives the star no space.
			if (location.isFeatured)
				ivWeatherLocationFeaturedIcon.setVisibility(View.VISIBLE);
			else
				ivWeatherLocationFeaturedIcon.setVisibility(View.GONE);
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting location featured start icon. item index: " + position, e);
		}
		
		// if is loading
		try {
			// While loading, only the progress bar shows; the else branch makes the icon and
			// temperature VISIBLE again, which a reused row needs after it was hidden.
			if (location.isLoading) {
				pbWeatherLocationUpdate.setVisibility(View.VISIBLE);
				ivWeatherLocationIcon.setVisibility(View.GONE);
				tvWeatherLocationTemperature.setVisibility(View.GONE);
			} else {
				pbWeatherLocationUpdate.setVisibility(View.GONE);
				
				// icon
				try {
					// For example, weatherSymbolNumber 12 looks up the drawable "y_12s".
					String weatherIconName = "y_" + location.weatherSymbolNumber + "s";
					int weatherIconResId = this.res.getIdentifier(weatherIconName, "drawable", Constants.PACKAGE_NAME);
					// A missing drawable gives 0, so the reused row keeps its previous icon.
					if (weatherIconResId > 0) {
						ivWeatherLocationIcon.setImageResource(weatherIconResId);
					}
					ivWeatherLocationIcon.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					LogHelper.e("PHWeather", "Error in processing location icon. item index: " + position, e);
				}
				
				// temperature
				if (location.weatherSymbol != null && location.weatherSymbol.trim().length() > 0) {
					try {
						
						String temperature;
						if (unitTemperaturePref.equals("F"))
							temperature = decimalFormatRound.format(location.weatherTemperatureF) + degree + " F";
						else
							temperature = decimalFormatRound.format(location.weatherTemperatureC) + degree + " C";
						
						tvWeatherLocationTemperature.setText(temperature);
					} catch (Exception e) {
						LogHelper.e("PHWeather", "Error in setting location temperature. item index: " + position, e);
					}
				}
				else if (location.id > 0) {
					// A location with a positive id but no weather yet shows "-"; any other id
					// shows an empty field.
					tvWeatherLocationTemperature.setText("-");
				} else {
					tvWeatherLocationTemperature.setText("");
				}
				
				tvWeatherLocationTemperature.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in processing location isLoading. item index: " + position, e);
		}

		return rowView;

	}

	/**
	 * Only the temperature unit is read; its default is "C", and any value other than "F" shows
	 * Celsius.
	 */
	public void updatePreferences() {
		unitTemperaturePref = preferences.getString(context.getString(R.string.temperature_key), "C");
	}

}
