/*
 * Shows the app's preference screen, backed by the same "PHWeatherSettings" file that the main
 * activity reads, and migrates two older stored values. Each preference's summary displays its
 * current value: onCreate fills the summaries by walking the screen recursively, and the listener
 * registered in onResume and removed in onPause updates them as values change. Toggling the
 * notification key calls WeatherService.scheduleUpdates to schedule or disable updates. Two
 * clickable entries open confirmation dialogs whose work runs on a background thread and then
 * posts a toast to the UI thread. One clears the web caches; the other erases every setting except
 * the disclaimer agreement and restarts this screen.
 */
package com.zenleza.android.phweather;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.zenleza.android.phweather.imported.ListPreferenceMultiSelect;
import com.zenleza.android.phweather.services.WeatherService;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.WebHelper;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Points to the "PHWeatherSettings" file and is set in onCreate; the reset thread reads and
	 * clears it.
	 */
	private SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		try {
			getListView().setBackgroundColor(Color.BLACK); // black list background
			getListView().setPadding(0, 0, 0, 10);
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in custom listview", e);
		}
		
		// The file name and mode must be set before addPreferencesFromResource, so that the
		// inflated preferences read and write this file rather than the default one.
		PreferenceManager pManager = getPreferenceManager();
		pManager.setSharedPreferencesName("PHWeatherSettings");
		pManager.setSharedPreferencesMode(MODE_PRIVATE);
		preferences = pManager.getSharedPreferences();
		
		addPreferencesFromResource(R.xml.preferences);
		// Because readAgain is false, the XML defaults are written only if they have not been
		// applied before, and stored values are never overwritten.
		PreferenceManager.setDefaultValues(this, "PHWeatherSettings", MODE_PRIVATE, R.xml.preferences, false);
		
		// update ringtone pref if still on NONE default value
		String ringtone = preferences.getString(getString(R.string.ringtone_key), null);
		// A missing value, or the "defaultRingtone" value, is replaced by
		// Constants.DEFAULT_RINGTONE; any other stored choice is left alone.
		if (ringtone == null || ringtone.equals("defaultRingtone")) {
			SharedPreferences.Editor saveEditor = preferences.edit();
			saveEditor.putString(getString(R.string.ringtone_key), Constants.DEFAULT_RINGTONE);
			saveEditor.commit();
		}
		
		// replace the deprecated "noaa" satellite source value
		if (preferences.getString(getString(R.string.satellite_source_key), "noaa_rainbow").equals("noaa")) {
			// The "noaa_rainbow" default in the check above means a missing key never matches, so
			// only a stored "noaa" is rewritten here.
			SharedPreferences.Editor saveEditor = preferences.edit();
			saveEditor.putString(getString(R.string.satellite_source_key), "noaa_avn");
			saveEditor.commit();
		}
		
		PreferenceScreen screen = getPreferenceScreen();
        int count = screen.getPreferenceCount();
        
        // initialize all preferences
        for (int i = 0; i < count; i++) {
            // Top-level entries may be categories; initSummary recurses into them.
            Preference p = screen.getPreference(i);
            initSummary(p);
        }
        
		// This relies on the clear-cache key and the reset key below both being present in
		// R.xml.preferences.
		Preference clearCachePreferences = findPreference(getString(R.string.clear_cache_key));
		clearCachePreferences.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						onClearCachePreferencesClick();
						// Returning true marks the click as handled.
						return true;
					}
				});
		
		Preference resetPreferences = findPreference(getString(R.string.reset_key));
		resetPreferences.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						onResetPreferencesClick();
						return true;
					}
				});
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Registration is paired with the unregister call in onPause, so changes notify this
	    // activity only while it is in the foreground.
	    getPreferenceScreen().getSharedPreferences()
	            .registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    getPreferenceScreen().getSharedPreferences()
	            .unregisterOnSharedPreferenceChangeListener(this);
	}
	
	// listener for preference changes
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// findPreference returns null for keys that are not on this screen. Null fails every
		// instanceof test in updatePrefSummary, so those keys change no summary.
		updatePrefSummary(findPreference(key));
		try {
			if(key.equals(getString(R.string.notification_key))) { // start/stop scheduled updates after enabling disabling notifications
				// Reads with a default of true, matching the scheduling that firstRun does when no
				// preference has been stored yet.
				boolean notificationEnabled = sharedPreferences.getBoolean(getString(R.string.notification_key), true);
				// check notification enabled
				if (notificationEnabled) {
					WeatherService.scheduleUpdates(this);
				} else {
					// disable notifications
					WeatherService.scheduleUpdates(this, true);
				}
			}
		} catch (Exception e) {
			LogHelper.e("PHWeather", "Error in updatingService", e);
		}
	}

	/**
	 * Inits summaries of all Preferences after
	 * retrieving the persistent value for this
	 * application.
	 * 
	 * @param p - The Preference to be initialized. 
	 */
	private void initSummary(Preference p) {
		// Recursion goes through nested categories to the leaf preferences; categories themselves
		// get no summary.
		if (p instanceof PreferenceCategory) {
			PreferenceCategory pCat = (PreferenceCategory) p;
			int count = pCat.getPreferenceCount();
			for (int i = 0; i < count; i++) {
				initSummary(pCat.getPreference(i));
			}
		} else {
			updatePrefSummary(p);
		}
	}

	/**
	 * Depending on the derivation of the Preference, 
	 * the summary is updated.
	 * 
	 * @param p - The Preference to be updated.
	 */
	private void updatePrefSummary(Preference p) {
		// Builds a label list from the stored value. For example, stored values "a" and "b" whose
		// entries are "Rain" and "Storm" give "Rain, Storm". The separator is added whenever j is
		// not the last stored index.
		if (p instanceof ListPreferenceMultiSelect) {
			ListPreferenceMultiSelect listPref = (ListPreferenceMultiSelect) p;
			// get human readable summary -> display comma separated
			String[] allValues = ListPreferenceMultiSelect.parseStoredValue(listPref.getValue());
			StringBuilder summary = new StringBuilder();
			if (allValues != null) {
				CharSequence[] entryValues = listPref.getEntryValues();
				CharSequence[] entryOptions = listPref.getEntries();
				// iterating stored values first and entries second prevents duplicates in summary
				int j = 0;
				for (String value : allValues) {
					value = value.trim();
					// Values are matched after trimming, and each stops at the first matching
					// entry. A stored value with no matching entry adds no label.
					for (int i = 0, len = entryValues.length; i < len; i++) {
						if (entryValues[i].equals(value)) {
							summary.append(entryOptions[i]);
							if (j < allValues.length -1) {
								summary.append(", "); // comma separator
							}
							break;
						}
					}
					j++;
				}
			} else {
				// A null parse result shows the placeholder string instead of an empty summary.
				summary.append(getString(R.string.listmultiselect_null_summary));
			}
			p.setSummary(summary.toString());
		} else if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			// Shows the label of the selected value rather than the raw stored value.
			p.setSummary(listPref.getEntry());
		} else if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			// Shows the stored text as it is.
			p.setSummary(editTextPref.getText());
		}
	}
	
	private void onClearCachePreferencesClick() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setTitle(R.string.settings_clear_cache)
				.setMessage(R.string.settings_clear_cache_dialog_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						onClearCachedPreferencesConfirmed();
					}
				})
				.setNegativeButton(android.R.string.cancel, null) // Close dialog
				.create();
		dialog.show();
	}
	
	private void onClearCachedPreferencesConfirmed() {
		// Cache setup and clearing run off the UI thread. Toast must be posted back through
		// runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				LogHelper.i("PHWeather", "Clearing cache");
				// Both caches are initialized with this activity before clearCache is called.
				WebHelper.initializeImageCache(SettingsActivity.this);
				WebHelper.initializeHttpResponseCache(SettingsActivity.this);
				WebHelper.clearCache();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(SettingsActivity.this, R.string.settings_clear_cache_done, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
	
	private void onResetPreferencesClick() {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setTitle(R.string.settings_reset)
				.setMessage(R.string.settings_reset_dialog_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						onResetPreferencesConfirmed();
					}
				})
				.setNegativeButton(android.R.string.cancel, null) // Close dialog
				.create();
		dialog.show();
	}
	
	private void onResetPreferencesConfirmed() {
		new Thread() {
			@Override
			public void run() {
				LogHelper.i("PHWeather", "Resetting all settings");
				// Read before clear() so the user's disclaimer answer survives the wipe. Keys such
				// as "first_run" and "current_main_tab" are deliberately not restored.
				boolean disclaimerAgree = preferences.getBoolean("disclaimer_agree",false);
				preferences.edit().clear().commit();
				// do not reset disclaimer_agree, that gets saved on first app start option
				preferences.edit().putBoolean("disclaimer_agree",disclaimerAgree).commit();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// recreate activity
						Intent intent = getIntent();
						// Restarts this activity from its own intent. onCreate then reapplies the
						// XML defaults, the ringtone migration and the summaries to the emptied
						// file.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						Toast.makeText(SettingsActivity.this, R.string.settings_reset_done, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
}
