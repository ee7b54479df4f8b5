/*
 * Binds hourly WeatherForecast items to list rows: getView fills a reused or newly inflated row
 * with the time range, a day or night weather icon, symbol text, temperature, precipitation,
 * humidity, wind speed and a wind arrow turned to the wind direction. Units come from the
 * PHWeatherSettings preferences, which updatePreferences reads into static fields shared by every
 * instance of this adapter. It then calls processTimeZone, which turns the timezone preference and
 * this adapter's timezone id into the TimeZone used both by the time formatter and by the
 * day/night test. Each value is set in its own try block, so one failure is logged with the item
 * index and the rest of the row is still filled.
 */
package com.zenleza.android.phweather.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenleza.android.phweather.Constants;
import com.zenleza.android.phweather.R;
import com.zenleza.android.phweather.models.WeatherForecast;
import com.zenleza.android.phweather.utils.DateTimeHelper;
import com.zenleza.android.phweather.utils.LogHelper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherHourForecastAdapter extends ArrayAdapter<WeatherForecast> {
	
	private final Activity context;
	private final List<WeatherForecast> items;
	private final int resource;
	private final Resources res;
	/**
	 * Uses the zone set by processTimeZone and the default locale, so 14:30 prints as "02:30 PM"
	 * in an English locale.
	 */
	private final DateFormat fTime = new SimpleDateFormat("hh:mm a");
	/**
	 * Null until processTimeZone runs; the constructor reaches it through updatePreferences, so it
	 * is set before any getView call.
	 */
	private TimeZone timezone;
	private String timezoneId;

	private static final char degree = 0x00B0;

	private static final DecimalFormat decimalFormatRound = new DecimalFormat("###0");
	private static DecimalFormat decimalFormat = new DecimalFormat("###0.00");

	/**
	 * Static, so the last adapter constructed decides which SharedPreferences object every
	 * instance reads from.
	 */
	private static SharedPreferences preferences;
	private static String unitTemperaturePref;
	private static String unitWindPref;
	private static String unitPrecipitationPref;
	private static String timezonePref;

	public WeatherHourForecastAdapter(Activity context, int resource, List<WeatherForecast> objects, String timezoneId) {
		super(context, resource, objects);

		this.resource = resource;
		this.context = context;
		this.items = objects;
		this.res = context.getResources();
		
		// Must be assigned before updatePreferences, because processTimeZone reads it.
		this.timezoneId = timezoneId;
		
		preferences = context.getSharedPreferences("PHWeatherSettings", Context.MODE_PRIVATE);
		updatePreferences();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final WeatherForecast forecast = items.get(position);
		View rowView = convertView;

		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(this.resource, null, true);
		}
			
        final TextView tvHourlyForecastFrom = (TextView) rowView.findViewById(R.id.tvHourlyForecastFrom);
        final TextView tvHourlyForecastTo = (TextView) rowView.findViewById(R.id.tvHourlyForecastTo);
        final TextView tvHourlyForecastSymbol = (TextView) rowView.findViewById(R.id.tvHourlyForecastSymbol);
        final TextView tvHourlyForecastTemperature = (TextView) rowView.findViewById(R.id.tvHourlyForecastTemperature);
        final TextView tvHourlyForecastPrecipitation = (TextView) rowView.findViewById(R.id.tvHourlyForecastPrecipitation);
        final TextView tvHourlyForecastHumidity = (TextView) rowView.findViewById(R.id.tvHourlyForecastHumidity);
        final TextView tvHourlyForecastWindSpeed = (TextView) rowView.findViewById(R.id.tvHourlyForecastWindSpeed);
        final TextView tvHourlyForecastWindSpeedUnit = (TextView) rowView.findViewById(R.id.tvHourlyForecastWindSpeedUnit);
        final ImageView ivHourlyForecastIcon = (ImageView) rowView.findViewById(R.id.ivHourlyForecastIcon);
        final ImageView ivHourlyForecastWindIcon = (ImageView) rowView.findViewById(R.id.ivHourlyForecastWindIcon);

		try {
			tvHourlyForecastFrom.setText(fTime.format(forecast.dateFrom));
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting forecast dateFrom. item index: " + position, e);
		}
		
		try {
			tvHourlyForecastTo.setText(fTime.format(forecast.dateToDisplay));
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting forecast dateTo. item index: " + position, e);
		}
		
		try {
			String weatherIconName = "nmi_" + forecast.symbolNumber;
			
			// The instant is set first and the zone after, so HOUR_OF_DAY is read in the
			// location's zone rather than the device's.
			Calendar calFrom = Calendar.getInstance();
			calFrom.setTime(forecast.dateFrom);
			calFrom.setTimeZone(timezone);
			// if datetime is day
			if (5 <= calFrom.get(Calendar.HOUR_OF_DAY) && calFrom.get(Calendar.HOUR_OF_DAY) <= 17) {
				weatherIconName += "d";
			} else {
				weatherIconName += "n";
			}
			
			// getIdentifier returns 0 when no drawable has that name; setImageResource is then
			// skipped and the reused row keeps the image it already had.
			int weatherIconResId = this.res.getIdentifier(weatherIconName, "drawable", Constants.PACKAGE_NAME);
			if (weatherIconResId > 0) {
				ivHourlyForecastIcon.setImageResource(weatherIconResId);
			}
			
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in processing hourly forecast icon. item index: " + position, e);
		}
		
		try {
			tvHourlyForecastSymbol.setText(forecast.symbol);
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting forecast symbol. item index: " + position, e);
		}
		
		// temperature
		try {
			
			String temperature;
			// Any value other than "F" shows Celsius; Math.ceil rounds up before formatting, so
			// 21.2 gives "22°C" and -3.7 gives "-3°C".
			if (unitTemperaturePref.equals("F"))
				temperature = decimalFormatRound.format(Math.ceil(forecast.temperatureF)) + degree + "F";
			else
				temperature = decimalFormatRound.format(Math.ceil(forecast.temperatureC)) + degree + "C";
			
			tvHourlyForecastTemperature.setText(temperature);
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting forecast temperature. item index: " + position, e);
		}
		
		// precipitation
		try {
			
			String precipitation;
			// Two decimals, so 0.5 shows as "0.50mm"; any value other than "in" shows millimetres.
			if (unitPrecipitationPref.equals("in"))
				precipitation = decimalFormat.format(forecast.precipitationIn) + "in";
			else
				precipitation = decimalFormat.format(forecast.precipitationMm) + "mm";

			tvHourlyForecastPrecipitation.setText(precipitation);
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting forecast precipitation. item index: " + position, e);
		}
		
		// humidity
		try {
			// No ceil here: DecimalFormat rounds half-even, so 62.5 shows as "62%".
			tvHourlyForecastHumidity.setText(decimalFormatRound.format(forecast.humidityPercent) + "%");
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting forecast humidity. item index: " + position, e);
		}
		
		// wind
		try {
			
			String windSpeed;
			// The unit label is set in both branches, so a reused row never keeps the other unit's
			// label.
			if (unitWindPref.equals("mph")) {
				windSpeed = decimalFormatRound.format(forecast.windSpeedMph);
				tvHourlyForecastWindSpeedUnit.setText("mph");
			}
			else {
				windSpeed = decimalFormatRound.format(forecast.windSpeedKph);
				tvHourlyForecastWindSpeedUnit.setText("km/h");
			}
			
			tvHourlyForecastWindSpeed.setText(windSpeed);
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in setting forecast wind. item index: " + position, e);
		}
		
		// wind icon
		try {
			// A reading of exactly 0 shows the no-direction icon instead of an unrotated arrow.
			if (forecast.windDirectionDegrees == 0) {
				final Bitmap bMap = BitmapFactory.decodeResource(this.res, R.drawable.wind_no_direction);
				ivHourlyForecastWindIcon.setImageBitmap(bMap);
			} else {
				final Bitmap bMap = BitmapFactory.decodeResource(this.res, R.drawable.wind_arrow_dart);
				final Matrix mat = new Matrix();
				mat.setRotate((float)forecast.windDirectionDegrees);
				// The matrix rotates the arrow about its origin; createBitmap sizes the result to
				// enclose the rotated image, so angles that are not multiples of 90 give a larger
				// bitmap, and the true flag smooths it.
				final Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), mat, true);
				ivHourlyForecastWindIcon.setImageBitmap(bMapRotate);
			}
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in processing forecast wind arrow", e);
		}
			
		return rowView;

	}

	/**
	 * Defaults are C, kph, mm and auto; because the fields are static, the new units apply to
	 * every instance of this adapter the next time it draws.
	 */
	public void updatePreferences() {
		unitTemperaturePref = preferences.getString(context.getString(R.string.temperature_key), "C");
		unitWindPref = preferences.getString(context.getString(R.string.wind_key), "kph");
		unitPrecipitationPref = preferences.getString(context.getString(R.string.precipitation_key), "mm");
		timezonePref = preferences.getString(context.getString(R.string.timezone_key), "auto");
		
		// Called after the timezone preference is read, so the new preference takes effect.
		processTimeZone();
	}
	
	/**
	 * Keeps the stored timezone preference and re-derives the zone for the new id.
	 */
	public void setTimeZoneId(String timezoneId) {
		this.timezoneId = timezoneId;
		processTimeZone();
	}
	
	public void processTimeZone() {
		// The result drives both the formatted times and the day/night icon choice; timezonePref
		// is static, so another instance's updatePreferences may have set it.
		timezone = DateTimeHelper.getTimeZone(timezonePref, this.timezoneId);
		fTime.setTimeZone(timezone);
	}

}
