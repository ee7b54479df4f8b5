/*
 * Shows a tropical cyclone's track on a Google map, together with a fixed outline of PAR lines,
 * optional probability circles and the user's featured location. onCreate reads the intent, sets
 * up the buttons and the map-settings dialog, and listens for wind-unit and timezone changes. The
 * intent describes either an archived cyclone, with data and mirror links, a format and a year, or
 * an active one, with a warning-text link and a jmv link. onResume starts LoadCycloneTrack when a
 * load is due; its background step downloads and parses the data into a JtwcCyclone, and
 * onPostExecute stores it in the static cyclone and passes it to showMapTrack. showMapTrack clears
 * every overlay, rebuilds the route lines, balloons, circles and the animated current-position
 * icon, then calls applyMapSettings to add the PAR lines on top. Several fields are static, so the
 * loaded cyclone, the last link and the preference flags persist across instances in the same
 * process.
 */
package com.zenleza.android.phweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.droidfu.http.CachedHttpResponse;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.zenleza.android.phweather.imported.BalloonItemizedOverlay;
import com.zenleza.android.phweather.imported.RouteOverlay;
import com.zenleza.android.phweather.models.WeatherLocation;
import com.zenleza.android.phweather.models.cyclone.JtwcCyclone;
import com.zenleza.android.phweather.models.cyclone.JtwcTrack;
import com.zenleza.android.phweather.utils.CircleOverlay;
import com.zenleza.android.phweather.utils.DateTimeHelper;
import com.zenleza.android.phweather.utils.LocationsHelper;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.MapHelper;
import com.zenleza.android.phweather.utils.MapTrackBalloonItemizedOverlay;
import com.zenleza.android.phweather.utils.RotateOverlayItem;
import com.zenleza.android.phweather.utils.UIHelper;
import com.zenleza.android.phweather.utils.UnitConverter;
import com.zenleza.android.phweather.utils.WebHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CycloneInfoMap extends MapActivity {
	/**
	 * True from onPreExecute until onPostExecute; onResume and refresh both check it, so a second
	 * load never starts while one is running.
	 */
	private boolean isLoading;
	private boolean hasLoaded = false;
	/**
	 * Passed to WebHelper.requestWebData; false forces a fresh fetch. It is cleared when an active
	 * cyclone is opened online and on refresh, and set back to true after a load returns at least
	 * one track.
	 */
	private boolean useCache = true;
	/**
	 * Wall-clock millis of the last finished load, which onResume compares against
	 * Constants.CYCLONE_INFO_MAP_MAX_MILLIS.
	 */
	private long lastUpdated = 0;
	private ProgressDialog progressDialog;
	private MapController mapController; 
	private MapView mvCycloneInfoMap;
	private ImageButton btnCycloneInfoMapLocation; 
	private ImageButton btnCycloneInfoMapModeMap; 
	private ImageButton btnCycloneInfoMapModeSatellite; 
	private ImageButton btnCycloneInfoMapSettings;
	private AnimationDrawable animationDrawable;
	/**
	 * Static, so the last loaded cyclone outlives this activity instance; settings changes and
	 * onResume redraw from it without downloading again.
	 */
	private static JtwcCyclone cyclone;
	private Activity context;
	Handler handler = new Handler();
	/**
	 * Only the exact value "mph" selects miles per hour; every other value is shown in km/h.
	 */
	private static String unitWindPref;
	
	/**
	 * For an archive this holds the track-data link; for an active cyclone it holds the
	 * warning-text link. onResume copies it to currentDataLink before loading.
	 */
	private String dataLink;
	private String dataFormat;
	private String cycloneYear;
	private String cycloneInternationalName;
	/**
	 * For archives this is tried first when it is non-blank and differs from currentDataLink; the
	 * primary link serves as the fallback.
	 */
	private String dataMirrorLink;
	private static boolean isArchive = false;
	/**
	 * Holds the jmv data link for an active cyclone and is null for archives; when set, its rows
	 * form the first part of the track list.
	 */
	private static String activeDataLink = null;
	
	/**
	 * Static link of the last load that was started; a different dataLink on resume triggers a new
	 * load even within the refresh interval.
	 */
	private static String currentDataLink = "";
	
	/**
	 * Latitude and longitude pairs in whole degrees, drawn in this order by applyMapSettings,
	 * which then joins the last point back to the first.
	 */
	private static final long[][] PAR_MAP_COORDINATES = {
		{25, 120},
		{25, 135},
		{5, 135},
		{5, 115},
		{15, 115},
		{21, 120}
	};

	/**
	 * Radii in nautical miles, converted through convertNmiToMeters and then metersToRadius in
	 * showMapTrack.
	 */
	private static final long[] CIRCLE_OF_PROBABILITY = {33, 59, 79, 98, 134, 187, 230 };
	private static boolean showPARPref = true;
	private static boolean showDistancePref = false;
	private static boolean showProbabilityPref = false;
	/**
	 * Passed to DateTimeHelper.getTimeZone when balloon dates are formatted; "auto" is also the
	 * default read from preferences.
	 */
	private static String timezonePref = "auto";
	
	private static SharedPreferences preferences;
	
	/**
	 * Kept in a field so that onDestroy can unregister the same instance.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener settingsListener;
  
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cyclone_info_map);
		// This activity serves as the context for toasts, the settings dialog and icon lookups
		// inside the inner classes and listeners.
		context = this;
		
		// Static, so the listener, the dialog buttons and later instances all use the same
		// preferences object; mode 0 keeps the file private to the app.
		preferences = getSharedPreferences("PHWeatherSettings", 0);
		
		unitWindPref = preferences.getString(getString(R.string.wind_key), "kph");
		
		mvCycloneInfoMap = (MapView)findViewById(R.id.mvCycloneInfoMap);
		mapController = mvCycloneInfoMap.getController();
		
		mvCycloneInfoMap.setBuiltInZoomControls(true);
	
		btnCycloneInfoMapLocation = (ImageButton)findViewById(R.id.btnCycloneInfoMapLocation);
		btnCycloneInfoMapLocation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showUserLocation();
			}
		});
		
		btnCycloneInfoMapModeMap = (ImageButton)findViewById(R.id.btnCycloneInfoMapModeMap);
		btnCycloneInfoMapModeMap.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mvCycloneInfoMap.setSatellite(false);
				mvCycloneInfoMap.invalidate();
				btnCycloneInfoMapModeMap.setVisibility(View.GONE);
				btnCycloneInfoMapModeSatellite.setVisibility(View.VISIBLE);
				UIHelper.showToast(context, getString(R.string.cyclone_info_map_mode_map));
			}
		});
		
		btnCycloneInfoMapModeSatellite = (ImageButton)findViewById(R.id.btnCycloneInfoMapModeSatellite);
		btnCycloneInfoMapModeSatellite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mvCycloneInfoMap.setSatellite(true);
				mvCycloneInfoMap.invalidate();
				btnCycloneInfoMapModeMap.setVisibility(View.VISIBLE);
				btnCycloneInfoMapModeSatellite.setVisibility(View.GONE);
				UIHelper.showToast(context, getString(R.string.cyclone_info_map_mode_satellite));
			}
		});	
		
		// Only the button that switches to the other mode is shown, matching the map's starting
		// mode.
		if(mvCycloneInfoMap.isSatellite()) {
			btnCycloneInfoMapModeMap.setVisibility(View.VISIBLE);
			btnCycloneInfoMapModeSatellite.setVisibility(View.GONE);
		} else {
			btnCycloneInfoMapModeMap.setVisibility(View.GONE);
			btnCycloneInfoMapModeSatellite.setVisibility(View.VISIBLE);
		}
		
		// The settings dialog is built once here and reused on every tap of the settings button,
		// so its checkboxes keep their state between showings.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View settingsView = inflater.inflate(R.layout.cyclone_map_info_settings_dialog, null);          
		builder.setView(settingsView);
		
		final CheckBox cbMapSettingsPAR = (CheckBox) settingsView.findViewById(R.id.cbMapSettingsPAR);
		final CheckBox cbMapSettingsDistance = (CheckBox) settingsView.findViewById(R.id.cbMapSettingsDistance);
		final CheckBox cbMapSettingsProbability = (CheckBox) settingsView.findViewById(R.id.cbMapSettingsProbability);
		
		// Stored values seed both the static flags and the checkboxes; the defaults are PAR on,
		// distance off and probability off.
		showPARPref = preferences.getBoolean(getString(R.string.map_show_par_key), true);
		showDistancePref = preferences.getBoolean(getString(R.string.map_show_distance_key), false);
		showProbabilityPref = preferences.getBoolean(getString(R.string.map_show_probability_key), false);
		timezonePref = preferences.getString(getString(R.string.timezone_key), "auto");
		
		cbMapSettingsPAR.setChecked(showPARPref);
		cbMapSettingsDistance.setChecked(showDistancePref);
		cbMapSettingsProbability.setChecked(showProbabilityPref);
		
		final AlertDialog mapSettingsDialog = builder.create();
		mapSettingsDialog.setTitle(getString(R.string.map_info_title));
		mapSettingsDialog.setCancelable(true);
		// OK stores all three flags and commits them. The commit also fires settingsListener,
		// which takes no action for these keys, so the redraw below is the only one.
		mapSettingsDialog.setButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editPref = preferences.edit();
				showPARPref = cbMapSettingsPAR.isChecked();
				showDistancePref = cbMapSettingsDistance.isChecked();
				showProbabilityPref = cbMapSettingsProbability.isChecked();
				editPref.putBoolean(getString(R.string.map_show_par_key), showPARPref);
				editPref.putBoolean(getString(R.string.map_show_distance_key), showDistancePref);
				editPref.putBoolean(getString(R.string.map_show_probability_key), showProbabilityPref);
				editPref.commit();
				// Without a cyclone, only the PAR lines can be drawn, after clearing the ones
				// drawn before. Otherwise showMapTrack clears and rebuilds every overlay. Either
				// way unticked layers disappear; applyMapSettings only ever adds.
				if(cyclone==null) {
					mvCycloneInfoMap.getOverlays().clear();
					mvCycloneInfoMap.invalidate();
					applyMapSettings();
				} else
					showMapTrack(cyclone);
			}
	    });
		// Cancel discards unsaved ticks by resetting the checkboxes to the stored values, so the
		// next showing matches the preferences.
		mapSettingsDialog.setButton2(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cbMapSettingsPAR.setChecked(preferences.getBoolean(getString(R.string.map_show_par_key), true));
				cbMapSettingsDistance.setChecked(preferences.getBoolean(getString(R.string.map_show_distance_key), false));
				cbMapSettingsProbability.setChecked(preferences.getBoolean(getString(R.string.map_show_probability_key), false));
			}
		});
		btnCycloneInfoMapSettings = (ImageButton)findViewById(R.id.btnCycloneInfoMapSettings);
		btnCycloneInfoMapSettings.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {     
				mapSettingsDialog.show();
			}
		});
		
		Intent dataIntent = getIntent();
		
		// isArchive is static, so it is reset on every create; otherwise it would keep the value
		// set for the previous cyclone.
		isArchive = false;
		
		if(dataIntent!=null) {
	   		// Without a cyclone bundle, dataLink stays null and onResume never starts a load.
	   		if(dataIntent.getBundleExtra("cyclone")!=null) {
	   			isArchive = dataIntent.getBooleanExtra("is_archive", false);
	   			Bundle cycloneBundle = dataIntent.getBundleExtra("cyclone");
	   			this.cycloneInternationalName = cycloneBundle.getString("cyclone_international_name");
	   			if(isArchive) {
	   				this.dataLink = cycloneBundle.getString("cyclone_link_data");
	   				this.dataMirrorLink = cycloneBundle.getString("cyclone_link_data_mirror");
	   				this.dataFormat = cycloneBundle.getString("cyclone_data_format");
	   				this.cycloneYear = cycloneBundle.getString("cyclone_year");
	   				// activeDataLink is static, so it is cleared for archives and no earlier jmv
	   				// link stays set.
	   				activeDataLink = null;
	   			} else {
	   				this.dataLink = cycloneBundle.getString("cyclone_warning_text");
	   				activeDataLink = cycloneBundle.getString("cyclone_jmv_data");
	   			}
	   		}
   		}
		
		// Redraws from the cached cyclone when the wind unit or the timezone changes, since both
		// affect only balloon text. Other keys are ignored and nothing is downloaded.
		settingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		    	if(key!=null){
		    		LogHelper.d("PHWeather", "CycloneInfoMap: onSharedPreferences changed " + key);
		    		boolean hasChanged = false;
		    		if(key.equals(getString(R.string.wind_key))){
		    			unitWindPref = preferences.getString(getString(R.string.wind_key), "kph");
		    			hasChanged = true;
		    		}else if(key.equals(getString(R.string.timezone_key))) {
		    			timezonePref = preferences.getString(getString(R.string.timezone_key), "auto");
		    			hasChanged = true;
		    		}
		    		if(hasChanged && cyclone!=null){
		    			showMapTrack(cyclone);		    			
		    		}
		    	}
		    }
		};
	    preferences.registerOnSharedPreferenceChangeListener(settingsListener);
		
		// An active cyclone opened while online skips the cache on its first load; archives keep
		// the cache here.
		if(!isArchive && WebHelper.isOnline(context)) {
			useCache = false;
		}
		
  	}
  
	@Override
	protected void onResume() {
		super.onResume();
		LogHelper.d("PHWeather", "activeDataLink: " + activeDataLink);
		// A load starts when the link differs from the last one loaded, or when at least one hour
		// has passed. lastUpdated starts at 0, so a fresh instance always loads on
		// its first resume. isLoading keeps two loads from overlapping.
		if(!isLoading && dataLink!=null && (!dataLink.equals(currentDataLink) || (System.currentTimeMillis() - this.lastUpdated >= Constants.CYCLONE_INFO_MAP_MAX_MILLIS) )) {
			currentDataLink = dataLink;
			// checkInternet shows a toast when offline. The load still runs in that case with
			// useCache unchanged, so cached data can still be used.
			if(!isArchive && checkInternet()){
				useCache = false;
			}
			new LoadCycloneTrack().execute();
		} else if (cyclone!=null) {
			showMapTrack(cyclone);
		}
		
		try{			
			// Restarts the current-position animation that onPause stopped.
			if(animationDrawable!=null && !animationDrawable.isRunning()) {
				animationDrawable.start();
			}
		}catch(Exception e){
			LogHelper.e("PHWeather", "Error in stopping animationDrawable", e);
		}
	}

	@Override
	protected void onPause() {
		// Stops the animated icon while the screen is hidden.
		super.onPause();
		try{			
			if(animationDrawable!=null){
				animationDrawable.stop();
			}
		}catch(Exception e){
			LogHelper.e("PHWeather", "Error in stopping animationDrawable", e);
		}
	}
	
	@Override
	protected void onDestroy() {
		try{
			// The listener was registered in onCreate, so it is removed here.
			preferences.unregisterOnSharedPreferenceChangeListener(settingsListener);
		}catch(Exception e){
			LogHelper.e("PHWeather", "Error unregistering settingsListener", e);
		}
		super.onDestroy();
	}

	@Override
    protected boolean isRouteDisplayed() {
        return false;
    }
	
	/**
	 * The progress dialog is the loading spinner; the success and failure dialogs close this
	 * activity on OK. All are built on the parent activity's context.
	 */
	protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        Activity reference = getParent();
        
        switch(id)
        {
        case Constants.PROGRESS_DIALOG:
        	progressDialog = new ProgressDialog(reference);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setMessage(getString(R.string.loading));
        	dialog = progressDialog;
            break;
            
        case Constants.SUCCESS_DIALOG:
            AlertDialog.Builder builder = new AlertDialog.Builder(reference);
            builder.setCancelable(true);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int which) {
					finish();					
				}
			});
            dialog = builder.create();
            break;
        case Constants.FAILURE_DIALOG:
        	AlertDialog.Builder b1 = new AlertDialog.Builder(reference);
            b1.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int which) {
					finish();					
				}
			});
			b1.setTitle("Error");
			dialog = b1.create();
            break;
        }
        
        return dialog;
    }

    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	// The message is set here each time the dialog is shown, after onCreateDialog has built
    	// the dialog once.
    	super.onPrepareDialog(id, dialog);
    	
        switch(id)
        {
        case Constants.SUCCESS_DIALOG:
        	((AlertDialog) dialog).setMessage("Data has been loaded successfully.");
            break;
        case Constants.FAILURE_DIALOG:
        	((AlertDialog) dialog).setMessage("Error fetching data.");
            break;
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.general_menu, menu);
		// Hides the second and third items of general_menu by their position, so reordering that
		// menu changes which items disappear.
		menu.getItem(1).setVisible(false);
		menu.getItem(2).setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unlisted ids return false so the framework can handle them; the tab and donate items are
		// consumed without any action.
		super.onOptionsItemSelected(item);
		boolean handled = true;
		switch (item.getItemId()) {    
        case R.id.menu_refresh:
        	refresh();
            break;
        case R.id.menu_tab_hide:
        	break;
        case R.id.menu_tab_show:
        	break;
        case R.id.menu_share:
    		UIHelper.takeScreenshot(this, null, "cycloneinfomap.png", true, context.getString(R.string.app_name) + " - " + context.getString(R.string.share_cyclone_info_map));
            break;
        case R.id.menu_about:
        	UIHelper.showAboutDialog(getParent());
        	break;
        case R.id.menu_donate:
        	break;
        case R.id.menu_settings:
        	Intent intentSettings = new Intent(this, SettingsActivity.class);
            startActivity(intentSettings);
        	break;
        default:
        	handled = false;
		}
		
		return handled;
	}

    /**
     * Appends the closed PAR outline as green lines, one RouteOverlay per edge. It never removes
     * anything, so callers must clear the overlays first or the lines pile up. Nothing is drawn
     * when showPARPref is off.
     */
    private void applyMapSettings() {
		List<Overlay> mapOverlays = mvCycloneInfoMap.getOverlays();
		GeoPoint geoPoint = null, geoPointStart = null;
		if(showPARPref){
			for (int i = 0; i < PAR_MAP_COORDINATES.length; i++) {
				long[] coordinate = PAR_MAP_COORDINATES[i];
				// Degrees times 1E6 give the microdegree ints that GeoPoint takes; for example, 25
				// becomes 25000000.
				Double dlat = coordinate[0] * 1E6;
				Double dlng = coordinate[1] * 1E6;	
				// When i is 0, start and end are the same point, a zero-length segment. Each later
				// pass joins the previous point to this one, which gives five edges for six
				// points.
				if(i>0) {
					geoPointStart = geoPoint;
				}
				geoPoint = new GeoPoint(dlat.intValue(), dlng.intValue());
				if(i==0) {
					geoPointStart = geoPoint;
				}
				mapOverlays.add(new RouteOverlay(geoPointStart, geoPoint, 2, Color.GREEN, false));
			}
			// close the area by joining the last point back to the first
			geoPointStart = geoPoint;
			Double dlat = PAR_MAP_COORDINATES[0][0] * 1E6;
			Double dlng = PAR_MAP_COORDINATES[0][1] * 1E6;	
			geoPoint = new GeoPoint(dlat.intValue(), dlng.intValue());
			mapOverlays.add(new RouteOverlay(geoPointStart, geoPoint, 2, Color.GREEN, false));	
			mvCycloneInfoMap.invalidate();
		}
	}
	
	/**
	 * Rebuilds the whole map from one cyclone and zooms to fit it. A null or empty cyclone only
	 * dismisses the loading dialog and shows a toast, leaving the existing overlays in place.
	 */
	private void showMapTrack(JtwcCyclone _cyclone) {
		if(progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if(_cyclone!=null && _cyclone.trackList.size() > 0){
			// Balloon dates are formatted in the preferred timezone rather than the time zone the
			// data was parsed in.
			DateFormat fDateTime = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm a z");
			fDateTime.setTimeZone(DateTimeHelper.getTimeZone(timezonePref, null));
			
			Double dlat;
			Double dlng;

			GeoPoint geoPointStart = null;
			int totalTracks = _cyclone.trackList.size();
			
			int pos = 0;
			
			ArrayList<GeoPoint> bounds = new ArrayList<GeoPoint>();
			List<Overlay> mapOverlays = mvCycloneInfoMap.getOverlays();
			
			// Clearing first lets settings and preference changes remove layers; every layer is
			// rebuilt below.
			mapOverlays.clear();
			
			mvCycloneInfoMap.invalidate();
			
			{
				
				// The first point gets a zero-length RouteOverlay with style value 1 and a balloon
				// with the cyclone icon, and is added to the bounds.
				JtwcTrack track = _cyclone.trackList.get(0);	
				dlat = track.latitude * 1E6;
				dlng = track.longitude * 1E6;	
				GeoPoint geoPointStartWind = new GeoPoint(dlat.intValue(), dlng.intValue());

				geoPointStart = geoPointStartWind;
				GeoPoint geoPointEndWind = geoPointStart;
				
				mapOverlays.add(new RouteOverlay(geoPointStartWind, geoPointEndWind, 1, false));
				
				Drawable drawableTrackStart = JtwcCyclone.getCycloneIcon(track, track.isActive, context);
				
				MapTrackBalloonItemizedOverlay balloonOverlayTrackStart = new MapTrackBalloonItemizedOverlay(drawableTrackStart, mvCycloneInfoMap);
				
				String windSpeedStr;
		        String gustsSpeedStr;
		        
				// Knots are shown as received, followed by the converted speed, rounded, in
				// brackets.
				if(unitWindPref.equals("mph")) {
	         		windSpeedStr = String.valueOf(Math.round(UnitConverter.convertKtToMph(track.maximumSustainedWindSpeedKnots))) + " mph";
	         		gustsSpeedStr = String.valueOf(Math.round(UnitConverter.convertKtToMph(track.gustsKnots))) + " mph"; 
	         	} else {
	         		windSpeedStr = String.valueOf(Math.round(UnitConverter.convertKtToKph(track.maximumSustainedWindSpeedKnots))) + " km/h";
	         		gustsSpeedStr = String.valueOf(Math.round(UnitConverter.convertKtToKph(track.gustsKnots))) + " km/h"; 
		        }
				
				String gustsText = "";
				
				// Gusts appear only for tracks flagged active, which are the positions read from
				// the warning text.
				if(track.isActive){
					gustsText = "\nGusts: " + track.gustsKnots + " kts (" + gustsSpeedStr + ")";
				}
				
				OverlayItem overlayItem = new OverlayItem(geoPointStart, track.stormName, "Date: " + fDateTime.format(track.date) + "\nWind: " + track.maximumSustainedWindSpeedKnots + " kts (" + windSpeedStr + ")" + gustsText + "\nLocation: " + track.latitudeText + ", " + track.longitudeText);

				balloonOverlayTrackStart.addOverlay(overlayItem);
				mapOverlays.add(balloonOverlayTrackStart);
				
				bounds.add(geoPointStart);
			}
			
			// geoPointEnd advances along the list so that each RouteOverlay joins the previous
			// point to the next; n points give n-1 segments.
			GeoPoint geoPoint, geoPointEnd = geoPointStart;
			if(totalTracks > 1) {
				for (int i = 1; i < totalTracks; i++) {
					JtwcTrack track = _cyclone.trackList.get(i);
					dlat = track.latitude * 1E6;
					dlng = track.longitude * 1E6;	
					GeoPoint geoPointStartWind = geoPointEnd;
					geoPoint = new GeoPoint(dlat.intValue(), dlng.intValue());
					geoPointEnd = geoPoint;
					mapOverlays.add(new RouteOverlay(geoPointStartWind, geoPointEnd, 2, false));
				}
			}
			
			// Balloons for points after the first are added here only when there are three or more
			// points; with exactly two, the end block adds the second point's balloon instead.
			if(totalTracks > 2) {
				// Index into CIRCLE_OF_PROBABILITY, advanced only when a circle is actually drawn.
				int circle = 0;
				for (int i = 1; i < totalTracks; i++) {
					JtwcTrack track = _cyclone.trackList.get(i);
					dlat = track.latitude * 1E6;
					dlng = track.longitude * 1E6;	
					geoPoint = new GeoPoint(dlat.intValue(), dlng.intValue());
					
					Drawable drawableTrack = JtwcCyclone.getCycloneIcon(track, track.isActive, context);
					
					String windSpeedStr;
			        String gustsSpeedStr;
			        
					if(unitWindPref.equals("mph")) {
		         		windSpeedStr = String.valueOf(Math.round(UnitConverter.convertKtToMph(track.maximumSustainedWindSpeedKnots))) + " mph";
		         		gustsSpeedStr = String.valueOf(Math.round(UnitConverter.convertKtToMph(track.gustsKnots))) + " mph"; 
		         	} else {
		         		windSpeedStr = String.valueOf(Math.round(UnitConverter.convertKtToKph(track.maximumSustainedWindSpeedKnots))) + " km/h";
		         		gustsSpeedStr = String.valueOf(Math.round(UnitConverter.convertKtToKph(track.gustsKnots))) + " km/h"; 
			        }
					
					String gustsText = "";
					
					if(track.isActive){
						gustsText = "\nGusts: " + track.gustsKnots + " kts (" + gustsSpeedStr + ")";
						
						// Radii from CIRCLE_OF_PROBABILITY are used in order, one per drawn circle.
						// The current position never takes one, so the first forecast point gets
						// 33 nmi (33 * 1852 = 61116 m) before conversion to pixels at that
						// latitude. Active points beyond the seventh get no circle.
						if(showProbabilityPref && circle < CIRCLE_OF_PROBABILITY.length && !track.isCurrentPosition){
							int radius = UnitConverter.metersToRadius(UnitConverter.convertNmiToMeters(CIRCLE_OF_PROBABILITY[circle]), mvCycloneInfoMap, track.latitude);
							LogHelper.d("PHWeather", "radius: m-> " + radius);
							mapOverlays.add(new CircleOverlay(context, track.latitude.doubleValue(), track.longitude.doubleValue(), radius));
							circle++;
						}
					} 
					
					// The current position gets an animated icon, added as a map child view
					// centred on the point, and a red marker balloon instead of the cyclone icon.
					// removeAllViews drops any earlier animated view so only one remains, and pos
					// records this index for centring later.
					if(track.isCurrentPosition){
						pos = i;
						mvCycloneInfoMap.removeAllViews();
						final ImageView view = new ImageView(mvCycloneInfoMap.getContext());
					
						int resourceId = JtwcCyclone.getAnimatedCycloneResId(track);
						
						view.setImageResource(resourceId);
						// Posted so it runs on the UI thread after the addView call below. The
						// drawable is kept in the field so that onPause and onResume can stop and
						// restart it.
						view.post( new Runnable() {
					        public void run() {
					            animationDrawable = (AnimationDrawable)view.getDrawable();
					            animationDrawable.start();
					        }
						});
					
						MapView.LayoutParams layoutParams = new MapView.LayoutParams(
					                   MapView.LayoutParams.WRAP_CONTENT, 
					                   MapView.LayoutParams.WRAP_CONTENT, 
					                   geoPoint, 
					                   MapView.LayoutParams.CENTER);
					
						view.setLayoutParams(layoutParams);
						
						mvCycloneInfoMap.addView(view);
						
						Drawable drawableTrackActive = this.getResources().getDrawable(R.drawable.marker_red);
						
						MapTrackBalloonItemizedOverlay balloonOverlayTrack = new MapTrackBalloonItemizedOverlay(drawableTrackActive , mvCycloneInfoMap);
						
						OverlayItem overlayItem = new OverlayItem(geoPoint, track.stormName, "Date: " + fDateTime.format(track.date) + "\nWind: " + track.maximumSustainedWindSpeedKnots + " kts (" + windSpeedStr + ")" + gustsText + "\nLocation: " + track.latitudeText + ", " + track.longitudeText);
						
						balloonOverlayTrack.addOverlay(overlayItem);
						
						mapOverlays.add(balloonOverlayTrack);
					} else {
						MapTrackBalloonItemizedOverlay balloonOverlayTrack = new MapTrackBalloonItemizedOverlay(drawableTrack, mvCycloneInfoMap);
						
						OverlayItem overlayItem = new OverlayItem(geoPoint, track.stormName, "Date: " + fDateTime.format(track.date) + "\nWind: " + track.maximumSustainedWindSpeedKnots + " kts (" + windSpeedStr + ")" + gustsText + "\nLocation: " + track.latitudeText + ", " + track.longitudeText);
						
						balloonOverlayTrack.addOverlay(overlayItem);
						
						mapOverlays.add(balloonOverlayTrack);
					}
					
					// Every point after the first is added to the bounds used for zooming.
					bounds.add(geoPoint);
				}
			}
			
			// The last point gets a zero-length RouteOverlay with style value 3. When it is the
			// current position, it also becomes pos.
			if(totalTracks > 1) {
				int i = totalTracks-1;
				JtwcTrack track = _cyclone.trackList.get(i);	
				dlat = track.latitude * 1E6;
				dlng = track.longitude * 1E6;	
				GeoPoint geoPointStartWind = new GeoPoint(dlat.intValue(), dlng.intValue());
				geoPointEnd = geoPointStartWind;
				
				mapOverlays.add(new RouteOverlay(geoPointStartWind, geoPointEnd, 3, false));
				

				Drawable drawableTrackEnd = JtwcCyclone.getCycloneIcon(track, track.isActive, context);
				MapTrackBalloonItemizedOverlay balloonOverlayTrackEnd = new MapTrackBalloonItemizedOverlay(drawableTrackEnd, mvCycloneInfoMap);
				
				String windSpeedStr;
		        String gustsSpeedStr;
		        
				if(unitWindPref.equals("mph")) {
	         		windSpeedStr = String.valueOf(Math.round(UnitConverter.convertKtToMph(track.maximumSustainedWindSpeedKnots))) + " mph";
	         		gustsSpeedStr = String.valueOf(Math.round(UnitConverter.convertKtToMph(track.gustsKnots))) + " mph"; 
	         	} else {
	         		windSpeedStr = String.valueOf(Math.round(UnitConverter.convertKtToKph(track.maximumSustainedWindSpeedKnots))) + " km/h";
	         		gustsSpeedStr = String.valueOf(Math.round(UnitConverter.convertKtToKph(track.gustsKnots))) + " km/h"; 
		        }
				
				String gustsText = "";
				
				if(track.isActive){
					gustsText = "\nGusts: " + track.gustsKnots + " kts (" + gustsSpeedStr + ")";
				}
				
				OverlayItem overlayItem = new OverlayItem(geoPointEnd, track.stormName, "Date: " + fDateTime.format(track.date) + "\nWind: " + track.maximumSustainedWindSpeedKnots + " kts (" + windSpeedStr + ")" + gustsText + "\nLocation: " + track.latitudeText + ", " + track.longitudeText);

				balloonOverlayTrackEnd.addOverlay(overlayItem);
			
				// With more than two tracks the loop above has already put a balloon here.
				if(totalTracks == 2) mapOverlays.add(balloonOverlayTrackEnd);
				
				if(track.isCurrentPosition){
					pos = i;
				}
				
				bounds.add(geoPointEnd);
			}
			
			mvCycloneInfoMap.invalidate();
			// Zooms to fit every collected point. For an active cyclone, the map then pans to the
			// current position, pos, which stays 0 when no point is flagged as current.
			MapHelper.zoomInBounds(mvCycloneInfoMap, bounds);
			
			if(!isArchive) {
				JtwcTrack trackCurrent = _cyclone.trackList.get(pos);	
				dlat = trackCurrent.latitude * 1E6;
				dlng = trackCurrent.longitude * 1E6;	
				GeoPoint pointCurrent = new GeoPoint(dlat.intValue(), dlng.intValue());
				mapController.animateTo(pointCurrent);
			}
			
			// PAR lines go on last, on top of the rebuilt track, because the overlays were cleared
			// above.
			applyMapSettings();
			
		} else {
			UIHelper.showToast(context, "Sorry, can't load cyclone tracks data." );
		}
	}
	
	/**
	 * Downloads and parses the track data off the UI thread. onPreExecute and onPostExecute run on
	 * the UI thread and set isLoading on either side of the load; doInBackground reads the fields
	 * set in onCreate and onResume.
	 */
	private class LoadCycloneTrack extends AsyncTask<Void, Void, JtwcCyclone> {
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoading = true;
			// Shows the spinner built by onCreateDialog; showMapTrack dismisses it.
			showDialog(Constants.PROGRESS_DIALOG);
			
			try{			
				// The old animation is stopped and dropped so that onPause and onResume leave it
				// alone until showMapTrack posts a new one.
				if(animationDrawable!=null){
					animationDrawable.stop();
					animationDrawable = null;
				}
			}catch(Exception e){
				LogHelper.e("PHWeather", "Error in stopping animationDrawable", e);
			}
			
		}
		
		/**
		 * Returns null when the response is not 200 or when an exception occurs before the cyclone
		 * is created; an exception later on returns the tracks parsed so far. Active cyclones list
		 * the jmv rows first, then the warning-text positions. Archives parse whitespace-separated
		 * rows for the "unisys" format and comma-separated rows otherwise.
		 */
		protected JtwcCyclone doInBackground(Void... params) {
			JtwcCyclone tempCyclone = null;
			try {
				String dataUrl = currentDataLink;
				boolean usedMirror = false;
	        	// usedMirror records the switch, so only a failed mirror request is retried on the
	        	// primary link.
	        	if(isArchive) {
	        		if(dataMirrorLink!=null && dataMirrorLink.trim().length() > 0 && !dataMirrorLink.equals(currentDataLink)) {
	        			dataUrl = dataMirrorLink;
	        			usedMirror = true;
	        		}
	        	}
	        	
	        	LogHelper.d("PHWeather", "dataUrl: " + dataUrl);
			
				CachedHttpResponse.ResponseData responseData = WebHelper.requestWebData(dataUrl, useCache);
				
				// fall back to the primary link when the mirror fails
				if(responseData.getStatusCode()!=200 && isArchive && usedMirror) {
					dataUrl = currentDataLink;
					LogHelper.d("PHWeather", "dataUrl: " + dataUrl);
					responseData = WebHelper.requestWebData(dataUrl, useCache);
				}
				
				// A non-200 result skips parsing entirely and leaves tempCyclone null.
				if(responseData.getStatusCode()==200) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(responseData.getResponseBody())));
					
					String data = null;
					String jmvData = null;
					
					int i=0;
					Pattern patternLocationTime = null;
					Pattern patternLocationCoordinates = null;
					Matcher matcherLocationTime = null;
					Matcher matcherLocationCoordinates = null;
					Pattern patternHourOutlook = null;
					Matcher matcherHourOutlook = null;
					Pattern patternMaxWindsAndGusts = null;
					Matcher matcherMaxWindsAndGusts = null;
					String lastLine = null;
					String latitudeD = "";
					String longitudeD = "";
					String stormName = null;
					Calendar currentCal = new GregorianCalendar();

					tempCyclone = new JtwcCyclone(); 
					
					// For active cyclones, the whole body is also kept as one string so the
					// winds-and-gusts matcher can search across lines. A failed jmv fetch just
					// leaves jmvData null, and the list then starts with the warning-text
					// positions.
					if(!isArchive){
						data = new String(responseData.getResponseBody());
						
						if(activeDataLink!=null){
							CachedHttpResponse.ResponseData responseDataJMV = WebHelper.requestWebData(activeDataLink, useCache);
							if(responseDataJMV.getStatusCode()==200) {
								jmvData = new String(responseDataJMV.getResponseBody());
							}
						}
					}
					
					// All three formats parse times as GMT; they differ in the width of the year
					// and in whether minutes are present.
					DateFormat fDateTime = new SimpleDateFormat("yyyyMMddHH");
					DateFormat fDateTimeActive = new SimpleDateFormat("yyMMddHH");
					DateFormat fDateTimeActiveWarning = new SimpleDateFormat("yyyyMMddHHmm");
					fDateTime.setTimeZone(TimeZone.getTimeZone("GMT"));
					fDateTimeActive.setTimeZone(TimeZone.getTimeZone("GMT"));
					fDateTimeActiveWarning.setTimeZone(TimeZone.getTimeZone("GMT"));
					
					if(!isArchive && jmvData!=null){
						
						// Each match is five digit pairs, then a latitude and a longitude, each
						// made of digits plus a letter, then a wind value. Pairs two to five form
						// the yyMMddHH date, and the first pair is ignored. For example, "123N
						// 1345E 45" gives 12.3, 134.5 and 45 kts after the division by ten below.
						Pattern patternActiveTrack = Pattern.compile("(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)\\s+([\\d]+\\w)([\\d]+\\w)\\s+([\\d]+)", Pattern.CASE_INSENSITIVE);
						Matcher matcherActiveTrack = patternActiveTrack.matcher(jmvData);
						
						while(matcherActiveTrack.find()) {
							// A match that throws is logged and skipped, and the loop continues
							// with the next match.
							try{
								JtwcTrack trackActive = new JtwcTrack();
								
								trackActive.latitudeText = matcherActiveTrack.group(6).trim();
								trackActive.longitudeText = matcherActiveTrack.group(7).trim();
								
								LogHelper.d("PHWeather", "TEXT: lat, lng: " + trackActive.latitudeText + ", " + trackActive.longitudeText);
								
								trackActive.maximumSustainedWindSpeedKnots = Double.parseDouble(matcherActiveTrack.group(8));
								trackActive.date = fDateTimeActive.parse(matcherActiveTrack.group(2) + matcherActiveTrack.group(3) + matcherActiveTrack.group(4) + matcherActiveTrack.group(5));
								
								if(trackActive.latitudeText!=null && trackActive.longitudeText!=null){
									
									// indexOf greater than 0 requires the letter to come after at
									// least one digit; south and west values are made negative.
									if(trackActive.latitudeText.indexOf("N") > 0){
										trackActive.latitude = Double.parseDouble(trackActive.latitudeText.replace("N", ""));
										latitudeD = "N";
									}else if(trackActive.latitudeText.indexOf("S") > 0){
										trackActive.latitude = Double.parseDouble(trackActive.latitudeText.replace("S", "")) * -1;
										latitudeD = "S";
									}
									
									if(trackActive.longitudeText.indexOf("E") > 0){
										trackActive.longitude = Double.parseDouble(trackActive.longitudeText.replace("E", ""));
										longitudeD = "E";
									}else if(trackActive.longitudeText.indexOf("W") > 0){
										trackActive.longitude = Double.parseDouble(trackActive.longitudeText.replace("W", "")) * -1;
										longitudeD = "W";
									}
									
									LogHelper.d("PHWeather", "DECIMAL: lat, lng: " + trackActive.latitude + ", " + trackActive.longitude);
									
									// Dividing by ten turns 123 into 12.3. The text is then
									// rebuilt from the absolute value plus the hemisphere letter.
									trackActive.latitude = trackActive.latitude / 10.0;
									trackActive.longitude = trackActive.longitude / 10.0;
									trackActive.latitudeText = Math.abs(trackActive.latitude) + latitudeD;
									trackActive.longitudeText = Math.abs(trackActive.longitude ) + longitudeD;
									
									trackActive.stormName = cycloneInternationalName;
									
									LogHelper.d("PHWeather", "divided by 10 -> lat, lng: " + trackActive.latitude + ", " + trackActive.longitude);
								}
								
								tempCyclone.trackList.add(trackActive);
								
							}catch(Exception e){
								LogHelper.e("PHWeather", "Error in processing active track", e);
							}
						}
						
						if(tempCyclone.trackList.size() > 1){
							tempCyclone.trackList.remove(tempCyclone.trackList.size() - 1); //drop the last track entry
						}
					}
					
					// Splits unisys rows on any run of whitespace.
					Pattern patternPosition = Pattern.compile("\\s+");
					
					// Unisys row dates carry no year, so cycloneYear from the intent is appended
					// before parsing.
					DateFormat dfUnisys = new SimpleDateFormat("MM/dd/HH'Z'yyyy");
					dfUnisys.setTimeZone(TimeZone.getTimeZone("GMT"));
					
					if(!isArchive) {
						// The warning text is matched by three digit pairs followed by "Z -" for
						// the time, decimal coordinates with hemisphere letters, an "HRS," offset
						// and a MAX SUSTAINED WINDS / GUSTS block in knots.
						patternLocationTime = Pattern.compile("(\\d\\d)(\\d\\d)(\\d\\d)Z\\s\\-", Pattern.CASE_INSENSITIVE);
						patternLocationCoordinates = Pattern.compile("([\\d]+\\.[\\d]+[NS])\\s([\\d]+\\.[\\d]+[WE])", Pattern.CASE_INSENSITIVE);
						patternHourOutlook = Pattern.compile("([\\d]+)\\sHRS,", Pattern.CASE_INSENSITIVE);
						patternMaxWindsAndGusts = Pattern.compile("MAX\\sSUSTAINED\\sWINDS[^\\d]*(\\d+)\\s+KT,\\s+GUSTS[^\\d]*(\\d+)\\s+KT", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
					}
					
					DecimalFormat df0 = new DecimalFormat("00");
					
					String line;
					
					if(!isArchive && data!=null){
						// One matcher runs over the whole text, and each find() below advances to
						// the next winds block, so the nth position found takes the nth pair of
						// winds and gusts.
						matcherMaxWindsAndGusts = patternMaxWindsAndGusts.matcher(data);
					}
					
					// Every line of the body is read in both modes; only lines that yield both
					// coordinates add a track.
					while ((line = reader.readLine())!=null) {
						
						JtwcTrack track = new JtwcTrack();
						
						if(isArchive) {
							if(dataFormat!=null && dataFormat.equals("unisys")) {
								// Fields 1 and 2 hold decimal latitude and longitude, field 3 the
								// date without a year and field 4 the wind in knots. Each is
								// parsed on its own, so one bad field does not drop the others,
								// and a short row throws inside its own try. Passing the text
								// through Double.parseDouble leaves it without a hemisphere
								// letter.
								String[] strings = patternPosition.split(line.trim());
							
								try{
									track.latitudeText = String.valueOf(Double.parseDouble(strings[1].trim()));
								}catch(Exception e){
									LogHelper.e("PHWeather", "Error in parsing latitudeText", e);
								}
								
								try{
									track.longitudeText = String.valueOf(Double.parseDouble(strings[2].trim()));
								}catch(Exception e){
									LogHelper.e("PHWeather", "Error in parsing longitudeText", e);
								}
								
								if(track.latitudeText!=null && track.longitudeText!=null) {
									track.stormName = cycloneInternationalName;
									
									try{
										track.date = dfUnisys.parse(strings[3].trim() + cycloneYear);
									}catch(Exception e){
										LogHelper.e("PHWeather", "Error in parsing date", e);
									}
									
									try{
										track.maximumSustainedWindSpeedKnots = Double.parseDouble(strings[4].trim());
									}catch(Exception e){
										LogHelper.e("PHWeather", "Error in parsing maximumSustainedWindSpeedKnots", e);
									}
								}
								
							} else {	
								// Comma-separated rows are used only when the COLUMN_TECH field
								// reads BEST, ignoring case and surrounding spaces; other rows
								// leave the coordinates null and add nothing. Optional columns are
								// read only when the row is long enough.
								String[] strings = line.split(",");
								
								if(strings[JtwcTrack.COLUMN_TECH]!=null && strings[JtwcTrack.COLUMN_TECH].trim().toUpperCase().equals("BEST")) {
									track.latitudeText = strings[JtwcTrack.COLUMN_LATITUDE];
									track.longitudeText = strings[JtwcTrack.COLUMN_LONGITUDE];

									track.basin = strings[JtwcTrack.COLUMN_BASIN].trim();
									track.cycloneNumber = strings[JtwcTrack.COLUMN_CYCLONE_NUMBER].trim();
									
									if(strings.length > JtwcTrack.COLUMN_DATE){
										track.date = fDateTime.parse(strings[JtwcTrack.COLUMN_DATE].trim());
									}
									
									if(strings.length > JtwcTrack.COLUMN_MAXIMUM_WIND){
										track.maximumSustainedWindSpeedKnots = Double.parseDouble(strings[JtwcTrack.COLUMN_MAXIMUM_WIND].trim());
									}
									
									if(strings.length > JtwcTrack.COLUMN_TYPE){
										track.type = strings[JtwcTrack.COLUMN_TYPE];
									}
									
									if(track.type!=null){
										track.type = track.type.trim();
									}
									
									// stormName is declared outside the loop, so a row too short
									// for a name reuses the name from an earlier row. A blank name
									// falls back to "TC" plus the cyclone number and basin.
									if(strings.length > JtwcTrack.COLUMN_STORM_NAME){
										stormName = strings[JtwcTrack.COLUMN_STORM_NAME].trim();
									}
				
									if(stormName == null || stormName.length() == 0) {
										stormName = 
											"TC" + 
											track.cycloneNumber + 
											track.basin;
									}
									
									track.stormName = stormName;
								}
								
							}
						} else {
							// A position needs both a time match and a coordinate match on the
							// same trimmed line.
							line = line.trim();
					
							matcherLocationTime = patternLocationTime.matcher(line);
							
							if(matcherLocationTime.find()) {
								matcherLocationCoordinates = patternLocationCoordinates.matcher(line);
								
								if(matcherLocationCoordinates.find()) {
									// The first position found is the current one. Its three pairs
									// are joined with the current year and month and parsed as
									// yyyyMMddHHmm, and the result becomes the base time in
									// currentCal. For example, "120600Z -" gives day 12 at 06:00
									// GMT.
									if(i==0){
										track.isCurrentPosition = true;
										Date parsedDate = fDateTimeActiveWarning.parse(
											currentCal.get(Calendar.YEAR) + 
											df0.format(currentCal.get(Calendar.MONTH) + 1) + 
											matcherLocationTime.group(1) + 
											matcherLocationTime.group(2) + 
											matcherLocationTime.group(3));
										currentCal.setTime(parsedDate);
										track.date = currentCal.getTime();
									}else if(i>0 && (lastLine != null)) {	
										matcherHourOutlook = patternHourOutlook.matcher(lastLine);
										if(matcherHourOutlook.find()){
											Calendar tempCal = (Calendar)currentCal.clone();
											int hour = Integer.parseInt(matcherHourOutlook.group(1));
											tempCal.add(Calendar.HOUR, hour);
											track.date = tempCal.getTime();
										}
									}
									track.isActive = true;
									track.latitudeText = matcherLocationCoordinates.group(1);
									track.longitudeText = matcherLocationCoordinates.group(2);
									
									LogHelper.d("PHWeather", "active lat, lng: " + track.latitudeText + ", " + track.longitudeText);
									LogHelper.d("PHWeather", "i: " + i);
									
									// A value that cannot be parsed is logged, and the track keeps
									// whatever value it had.
									if(matcherMaxWindsAndGusts!=null && matcherMaxWindsAndGusts.find()){
										try{
											track.maximumSustainedWindSpeedKnots = Double.parseDouble(matcherMaxWindsAndGusts.group(1));
										}catch(Exception e){
											LogHelper.e("PHWeather", "Error parsing active cyclone MAX WINDS", e);
										}
										
										try{
											track.gustsKnots = Double.parseDouble(matcherMaxWindsAndGusts.group(2));
										}catch(Exception e){
											LogHelper.e("PHWeather", "Error parsing active cyclone GUSTS", e);
										}
										
										LogHelper.d("PHWeather", "winds: " + track.maximumSustainedWindSpeedKnots + " , gusts: " + track.gustsKnots);
										
									}
									
								}
							}
							
						}
						
						// Shared by all modes, this converts the text to signed decimal degrees.
						// Text with no hemisphere letter after its first character, such as the
						// unisys values, is parsed as a plain number.
						if(track.latitudeText!=null && track.longitudeText!=null) {

							if(track.latitudeText.indexOf("N") > 0){
								track.latitude = Double.parseDouble(track.latitudeText.replace("N", ""));
								latitudeD = "N";
							}else if(track.latitudeText.indexOf("S") > 0){
								track.latitude = Double.parseDouble(track.latitudeText.replace("S", "")) * -1;
								latitudeD = "S";
							}else {
								track.latitude = Double.parseDouble(track.latitudeText);
							}
							
							if(track.longitudeText.indexOf("E") > 0){
								track.longitude = Double.parseDouble(track.longitudeText.replace("E", ""));
								longitudeD = "E";
							}else if(track.longitudeText.indexOf("W") > 0){
								track.longitude = Double.parseDouble(track.longitudeText.replace("W", "")) * -1;
								longitudeD = "W";
							}else {
								track.longitude = Double.parseDouble(track.longitudeText);
							}
							
							LogHelper.d("PHWeather", "lat, lng: " + track.latitude + ", " + track.longitude);
							
							// Unisys values get hemisphere letters from their sign; for example, a
							// longitude of -12.5 becomes "12.5W", and zero keeps its plain text.
							// Other archive rows are divided by ten, so 123N becomes 12.3N.
							if(isArchive) {
								if(dataFormat!=null && dataFormat.equals("unisys")) {
									if(track.latitude > 0) {
										track.latitudeText = track.latitude + "N";
									} else if(track.latitude < 0) {
										track.latitudeText = Math.abs(track.latitude) + "S"; 
									}
									if(track.longitude > 0) {
										track.longitudeText = track.longitude + "E";
									} else if(track.longitude < 0) {
										track.longitudeText = Math.abs(track.longitude) + "W"; 
									}
								} else {
									track.latitude = track.latitude / 10;
									track.longitude = track.longitude / 10;
									
									track.latitudeText = Math.abs(track.latitude) + latitudeD;
									track.longitudeText = Math.abs(track.longitude ) + longitudeD;
									
									LogHelper.d("PHWeather", "divided by 10 -> lat, lng: " + track.latitude + ", " + track.longitude);
								}
							}
							
							// Every added track takes the name from the intent, replacing any name
							// built from a comma-separated row.
							track.stormName = cycloneInternationalName;
							
							tempCyclone.trackList.add(track);
							
							i++; //increment only if there's data
						}
						
						// Saved after every line, matched or not, so the next position can read
						// its HRS offset from it.
						lastLine = line;
						
					}
					
					reader.close();
				
				}
			}catch(Exception e) {
				LogHelper.e("PHWeather", "Error while processing cyclone data.", e);
			}
			
			return tempCyclone;
		}
				
		/**
		 * Runs on the UI thread. The result replaces the static cyclone, and a null result also
		 * clears it; showMapTrack then reports the empty result with a toast.
		 */
		protected void onPostExecute(JtwcCyclone _cyclone) {
			isLoading = false;
			cyclone = _cyclone;

			if(_cyclone!=null && _cyclone.trackList.size() > 0) {
				useCache = true;
			}
			
			// Set even when the load fails, so onResume waits the full interval before retrying
			// the same link.
			lastUpdated = System.currentTimeMillis();
			showMapTrack(_cyclone);
		}
	}
	
	/**
	 * Balloon overlay backed by a list of RotateOverlayItem. Each addOverlay call runs populate()
	 * so the base class re-reads the items through size and createItem.
	 */
	private class CycloneTrackBalloonItemizedOverlay extends BalloonItemizedOverlay<RotateOverlayItem> {
	    private ArrayList<RotateOverlayItem> m_overlays = new ArrayList<RotateOverlayItem>();
	    
	    public CycloneTrackBalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
			// boundCenter centres the marker image on each item's point.
			super(boundCenter(defaultMarker), mapView);
		}
	    
	    public void addOverlay(RotateOverlayItem overlay) {
	        m_overlays.add(overlay);
	        populate();
	    }
	
	    @Override
	    protected RotateOverlayItem createItem(int i) {
	        return m_overlays.get(i);
	    }
	
	    @Override
	    public int size() {
	        return m_overlays.size();
	    }
	    
	    /**
	     * Gives the marker its intrinsic size, then centres its bounds on the item point before
	     * returning the same drawable.
	     */
	    public Drawable adjustMarker(Drawable marker) {
		    marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		    boundCenter(marker);
		    return marker;
		}
	}
	
	/**
	 * Adds a balloon for the featured location and pans the map to it. The overlay is appended
	 * without clearing, so the next showMapTrack removes it. Without a featured location, a toast
	 * is shown instead.
	 */
	private void showUserLocation() {
		WeatherLocation wl = LocationsHelper.getFeaturedLocation(context, null); // the user's place is the featured location
		
			if(wl!=null) {
				List<Overlay> mapOverlays = mvCycloneInfoMap.getOverlays();
				Drawable drawableUserLocation = getResources().getDrawable(R.drawable.red_dot);
				
				// Converted to microdegrees for GeoPoint, as with the track points.
				Double dlat = wl.address.getLatitude() * 1E6;
				Double dlng = wl.address.getLongitude() * 1E6;	
				
				GeoPoint pointCurrent = new GeoPoint(dlat.intValue(), dlng.intValue());
						
				MapTrackBalloonItemizedOverlay balloonOverlayCurrent = new MapTrackBalloonItemizedOverlay(drawableUserLocation, mvCycloneInfoMap, false, true);
				
				String placeName = wl.address.getLocality();
				String adminArea = wl.address.getAdminArea();
				
				// The locality falls back to the feature name, and the admin area gets a leading
				// comma only when present, giving "place, area, country" or "place, country".
				if(placeName==null || placeName.trim().length()==0) {
					placeName = wl.address.getFeatureName();
				}
				
				if(adminArea==null){
					adminArea = "";
				} else {
					adminArea = ", " + adminArea;
				}
				
				OverlayItem overlayItem = new OverlayItem(pointCurrent, getString(R.string.cyclone_info_map_current_title), placeName + adminArea + ", " + wl.address.getCountryName() + "\n" + getString(R.string.cyclone_info_map_current_coordinates) + " " + wl.address.getLatitude() + ", " + wl.address.getLongitude());
				
				balloonOverlayCurrent.addOverlay(overlayItem);
				mapOverlays.add(balloonOverlayCurrent);
				mvCycloneInfoMap.invalidate();
				mapController.animateTo(pointCurrent);
				
				Toast toast = Toast.makeText(context, getString(R.string.cyclone_info_map_approximate_location), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
				toast.show();
				
			} else {
				UIHelper.showToast(context, getString(R.string.cyclone_info_map_no_location));
			}
		
	}
	
	/**
	 * Reports connectivity and shows the no-internet toast itself when offline, so callers only
	 * act on the result.
	 */
	private boolean checkInternet() {
		if(!WebHelper.isOnline(context)) {
			UIHelper.showToast(context, context.getString(R.string.no_internet_connection));
			return false;
		}
		return true;
	}
	
	/**
	 * Forces a network fetch of currentDataLink; a tap while a load is running does nothing.
	 * useCache returns to true after a non-empty result.
	 */
	private void refresh() {
		if(!isLoading) {
			useCache = false;
			new LoadCycloneTrack().execute();
		}
	}
}
