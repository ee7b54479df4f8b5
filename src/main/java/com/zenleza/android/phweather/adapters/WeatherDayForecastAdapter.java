/*
 * Renders one row per WeatherForecast in a daily forecast list: weekday, date, a day or night
 * weather icon, symbol text, minimum and maximum temperature, precipitation, humidity, wind speed
 * and a rotated wind arrow. The constructor calls updatePreferences, which reads the display units
 * and the time-zone setting from the "PHWeatherSettings" shared preferences. It then calls
 * processTimeZone, which resolves the zone from that setting and the supplied zone id and applies
 * it to both date formats and to the icon's hour test. The unit fields are static, so every
 * instance uses the values from whichever instance last called updatePreferences. Call
 * updatePreferences after the settings change, or setTimeZoneId when the zone id changes, before
 * the rows are redrawn.
 */
package com.zenleza.android.phweather.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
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

public class WeatherDayForecastAdapter extends ArrayAdapter<WeatherForecast> {
    /**
     * Two decimal places for precipitation, e.g. 1.5 is shown as "1.50".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("###0.00");
    /**
     * Whole-number format used for temperature, humidity and wind, e.g. 73.6 becomes "74".
     */
    private static final DecimalFormat decimalFormatRound = new DecimalFormat("###0");
    /**
     * Character appended between a temperature value and its unit letter.
     */
    private static final String degree = String.valueOf((char) 0x00B0);

    /**
     * Static, so each constructor assigns it again, and all instances read their units through the
     * same fields.
     */
    private static SharedPreferences preferences;
    private static String unitPrecipitationPref;
    private static String unitWindPref;
    private static String unitTemperaturePref;
    private static String timezonePref;

    private final Activity context;
    private final int resource;
    private final List<WeatherForecast> items;
    private final Resources res;
    private final DateFormat fDate;
    private final DateFormat fDay;
    /**
     * Resolved by processTimeZone from timezonePref and timezoneId; it has to be rebuilt whenever
     * either of them changes, which updatePreferences and setTimeZoneId both do.
     */
    private TimeZone timezone;
    private String timezoneId;

    public WeatherDayForecastAdapter(Activity context, int resource, List<WeatherForecast> items, String timezoneId) {
        super(context, resource, items);
        this.resource = resource;
        this.context = context;
        this.items = items;

        this.res = context.getResources();

        this.fDate = new SimpleDateFormat("MM/dd/yy");
        this.fDay = new SimpleDateFormat("EEE");

        this.timezoneId = timezoneId;

        // The preferences must be loaded before updatePreferences reads from them, and that call
        // also sets the time zone used by the date formats.
        preferences = context.getSharedPreferences("PHWeatherSettings", Context.MODE_PRIVATE);
        updatePreferences();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WeatherForecast forecast = items.get(position);
        View row = convertView;
        if(row==null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(resource, null, true);
        }

        TextView tvDailyForecastDay = (TextView) row.findViewById(R.id.tvDailyForecastDay);
        TextView tvDailyForecastDate = (TextView) row.findViewById(R.id.tvDailyForecastDate);
        TextView tvDailyForecastSymbol = (TextView) row.findViewById(R.id.tvDailyForecastSymbol);
        TextView tvDailyForecastMinTemperature = (TextView) row.findViewById(R.id.tvDailyForecastMinTemperature);
        TextView tvDailyForecastMaxTemperature = (TextView) row.findViewById(R.id.tvDailyForecastMaxTemperature);
        TextView tvDailyForecastPrecipitation = (TextView) row.findViewById(R.id.tvDailyForecastPrecipitation);
        TextView tvDailyForecastHumidity = (TextView) row.findViewById(R.id.tvDailyForecastHumidity);
        TextView tvDailyForecastWindSpeed = (TextView) row.findViewById(R.id.tvDailyForecastWindSpeed);
        TextView tvDailyForecastWindSpeedUnit = (TextView) row.findViewById(R.id.tvDailyForecastWindSpeedUnit);
        ImageView ivDailyForecastIcon = (ImageView) row.findViewById(R.id.ivDailyForecastIcon);
        ImageView ivDailyForecastWindIcon = (ImageView) row.findViewById(R.id.ivDailyForecastWindIcon);

        // day
        try {
            // Weekday and date are formatted in the resolved zone, so a forecast starting near
            // midnight can fall on a different day than it would in the device zone.
            tvDailyForecastDay.setText(fDay.format(forecast.dateFrom));
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error in setting forecast day. item index: " + String.valueOf(position), e);
        }

        // date
        try {
            tvDailyForecastDate.setText(fDate.format(forecast.dateFrom));
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error in setting forecast date. item index: " + String.valueOf(position), e);
        }

        // icon
        try {
            // Icon names join "nmi_", the symbol number and "d" for hours 5 through 17 inclusive
            // in the resolved zone, otherwise "n"; symbol 3 starting at 14:00 gives "nmi_3d", and
            // at 18:00 it gives "nmi_3n".
            String weatherIconName = "nmi_" + forecast.symbolNumber;
            Calendar calFrom = Calendar.getInstance();
            // Calling setTime before setTimeZone keeps the same instant, and the later
            // get(HOUR_OF_DAY) recomputes the fields in the new zone.
            calFrom.setTime(forecast.dateFrom);
            calFrom.setTimeZone(timezone);
            if(5 <= calFrom.get(Calendar.HOUR_OF_DAY) && calFrom.get(Calendar.HOUR_OF_DAY) <= 17) {
                weatherIconName += "d";
            } else {
                weatherIconName += "n";
            }
            // The drawable is looked up by name at runtime; getIdentifier returns 0 when no such
            // drawable exists, and in that case the image view is left as it was.
            int weatherIconResId = res.getIdentifier(weatherIconName, "drawable", Constants.PACKAGE_NAME);
            if (weatherIconResId > 0) ivDailyForecastIcon.setImageResource(weatherIconResId);
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error in processing daily forecast icon. item index: " + String.valueOf(position), e);
        }

        // symbol
        try {
            tvDailyForecastSymbol.setText(forecast.symbol);
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error in setting forecast symbol. item index: " + String.valueOf(position), e);
        }

        // min temperature
        try {
            String temperatureMin;
            // Any setting other than "F" shows Celsius; values are rounded up with ceil, so 27.2
            // is shown as 28 and -3.8 as -3.
            if(unitTemperaturePref.equals("F")) {
                temperatureMin = decimalFormatRound.format(Math.ceil(forecast.temperatureMinF)) + degree + "F";
            } else {
                temperatureMin = decimalFormatRound.format(Math.ceil(forecast.temperatureMinC)) + degree + "C";
            }
            tvDailyForecastMinTemperature.setText(temperatureMin);
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error in setting forecast min temperature. item index: " + String.valueOf(position), e);
        }

        // max temperature
        try {
            String temperatureMax;
            if(unitTemperaturePref.equals("F")) {
                temperatureMax = decimalFormatRound.format(Math.ceil(forecast.temperatureMaxF)) + degree + "F";
            } else {
                temperatureMax = decimalFormatRound.format(Math.ceil(forecast.temperatureMaxC)) + degree + "C";
            }
            tvDailyForecastMaxTemperature.setText(temperatureMax);
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error in setting forecast max temperature. item index: " + String.valueOf(position), e);
        }

        // precipitation
        try {
            String precipitation;
            // Only "in" selects inches; any other value, including the "mm" default, shows
            // millimetres.
            if(unitPrecipitationPref.equals("in")) {
                precipitation = decimalFormat.format(forecast.precipitationIn) + "in";
            } else {
                precipitation = decimalFormat.format(forecast.precipitationMm) + "mm";
            }
            tvDailyForecastPrecipitation.setText(precipitation);
        } catch (Exception e) {
            Log.e("PHWeather", "Error in setting forecast precipitation. item index: " + String.valueOf(position), e);
        }

        // humidity
        try {
            // The value is rounded and a percent sign is appended without scaling, so 73.6 is
            // shown as "74%".
            tvDailyForecastHumidity.setText(decimalFormatRound.format(forecast.humidityPercent) + "%");
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error in setting forecast humidity. item index: " + String.valueOf(position), e);
        }

        // wind speed
        try {
            String windSpeed;
            // Only "mph" selects miles per hour; the default "kph" and any other value show km/h,
            // and the unit label is set in the same branch so it always matches the number.
            if(unitWindPref.equals("mph")) {
                windSpeed = decimalFormatRound.format(forecast.windSpeedMph);
                tvDailyForecastWindSpeedUnit.setText("mph");
            } else {
                windSpeed = decimalFormatRound.format(forecast.windSpeedKph);
                tvDailyForecastWindSpeedUnit.setText("km/h");
            }
            tvDailyForecastWindSpeed.setText(windSpeed);
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error in setting forecast wind. item index: " + String.valueOf(position), e);
        }

        // wind arrow
        try {
            // A direction of exactly 0 degrees is treated as no direction and shows a separate
            // icon instead of an arrow.
            if(forecast.windDirectionDegrees == 0) {
                Bitmap bMap = BitmapFactory.decodeResource(res, R.drawable.wind_no_direction);
                ivDailyForecastWindIcon.setImageBitmap(bMap);
            } else {
                Bitmap bMap = BitmapFactory.decodeResource(res, R.drawable.wind_arrow_dart);
                Matrix mat = new Matrix();
                // The arrow bitmap is rotated by the forecast's direction in degrees, so 90 turns
                // it a quarter turn; createBitmap with filtering produces a new, smoothed bitmap
                // sized to hold the rotated image.
                mat.setRotate((float) forecast.windDirectionDegrees);
                Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), mat, true);
                ivDailyForecastWindIcon.setImageBitmap(bMapRotate);
            }
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error in processing forecast wind arrow", e);
        }

        return row;
    }

    public void updatePreferences() {
        // Defaults apply when a key is unset: Celsius, kph, millimetres and an "auto" time zone.
        unitTemperaturePref = preferences.getString(context.getString(R.string.temperature_key), "C");
        unitWindPref = preferences.getString(context.getString(R.string.wind_key), "kph");
        unitPrecipitationPref = preferences.getString(context.getString(R.string.precipitation_key), "mm");
        timezonePref = preferences.getString(context.getString(R.string.timezone_key), "auto");
        // The zone is resolved again here because timezonePref may have just changed.
        processTimeZone();
    }

    /**
     * Used when the zone id changes; only the zone is recomputed, and the unit settings stay as
     * last read.
     */
    public void setTimeZoneId(String timezoneId) {
        this.timezoneId = timezoneId;
        processTimeZone();
    }

    public void processTimeZone() {
        // DateTimeHelper.getTimeZone combines the stored setting with the supplied zone id; both
        // date formats receive the result, so the weekday and date text match the icon's hour
        // test.
        timezone = DateTimeHelper.getTimeZone(timezonePref, timezoneId);
        fDay.setTimeZone(timezone);
        fDate.setTimeZone(timezone);
    }
}
