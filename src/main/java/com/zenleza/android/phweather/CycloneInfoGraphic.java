/*
 * Shows a cyclone's warning graphic as a zoomable image inside a tab, downloading it from the link
 * in the launching intent's cyclone bundle when the cyclone is not archived. onResume chooses
 * between a new download, a cache-bypassing refetch and showing a stored image again. The
 * AsyncTask downloads off the UI thread and hands its result to showGraphic. Static fields hold
 * the last link, the last drawable, the time of the last network fetch and the cache flag, so
 * these carry over to new instances. The isLoading flag stops a second download from starting
 * while one runs, and dialogs are built on the parent tab activity.
 */
package com.zenleza.android.phweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ZoomControls;

import com.zenleza.android.phweather.imported.ZoomableImageView;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.UIHelper;
import com.zenleza.android.phweather.utils.WebHelper;

public class CycloneInfoGraphic extends Activity {
	
	/**
	 * Application context, stored statically in onCreate and used for the image cache, the online
	 * check and toasts.
	 */
	private static Context context;
	private ZoomableImageView zivCycloneGraphic;
	private ZoomControls zcCycloneGraphic;
	private ProgressBar pbCycloneGraphic;
	
	/**
	 * Static, so the last downloaded image outlives this activity instance and onResume can show
	 * it again without a download. It holds null after a failed download.
	 */
	protected static BitmapDrawable drawableCycloneGraphic;
	protected String graphicLink;
	protected static String currentGraphicLink;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Per instance, so a task started by an earlier instance does not block this one.
	 */
	private boolean isLoading;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cyclone_info_graphic);
        
        context = getApplicationContext();
        
        zivCycloneGraphic = (ZoomableImageView) findViewById(R.id.zivCycloneGraphic);
        zcCycloneGraphic = (ZoomControls) findViewById(R.id.zcCycloneGraphic);
        
        // Links the zoom buttons to the image view so that the buttons drive its zoom.
        zivCycloneGraphic.setZoomControls(zcCycloneGraphic);
        
        pbCycloneGraphic = (ProgressBar) findViewById(R.id.pbCycloneGraphic);
        // Hidden from the start; loading feedback comes from the progress dialog instead.
        pbCycloneGraphic.setVisibility(View.GONE);
		
        // Here we will get the archive data (if any).
        Intent dataIntent = getIntent();
        // isArchive is static, so it is reset here. dataLink stays null for an archive or when no
        // bundle arrives, which makes onResume skip its new-link branch.
        isArchive = false;
        if(dataIntent != null){
	        if(dataIntent.getBundleExtra("cyclone") != null) 
	        {
	        	isArchive = dataIntent.getBooleanExtra("is_archive", false);
	        	Bundle cycloneBundle = dataIntent.getBundleExtra("cyclone");
	        	
	        	if(!isArchive) dataLink = cycloneBundle.getString("cyclone_warning_graphic");
	        }
        }
        
        // Prepare caching
        WebHelper.initializeImageCache(context);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// Three cases apply here. A new link downloads with the cache allowed. An hour after the
		// last network fetch, when online and no download runs, the cache is bypassed. Otherwise the
		// stored drawable is shown again.
		if(!isLoading && 
			dataLink != null && 
			!dataLink.equals(currentDataLink)) {
				// The link is recorded before the task runs, so doInBackground downloads it and a
				// later resume with the same link does not start again. Example: the first resume
				// sees currentDataLink empty, so it downloads with the cache allowed.
				currentDataLink = dataLink;
				(new LoadCycloneGraphic()).execute();
		} else if(!isLoading && (System.currentTimeMillis() - CycloneInfoGraphic.cycloneGraphicLastUpdate) >= Constants.CYCLONE_INFO_GRAPHIC_MAX_MILLIS && WebHelper.isOnline(context) ) {    			 
			CycloneInfoGraphic.cycloneGraphicFeedUseCache = false;
    		(new LoadCycloneGraphic()).execute();
    	} else if(CycloneInfoGraphic.drawableCycloneGraphic != null) {
    		showGraphic(CycloneInfoGraphic.drawableCycloneGraphic);
	    }
	}
    
    /**
     * Static state shared by all instances. The cache flag is false only while a forced fetch is
     * pending. lastUpdate starts at class load, so the hourly branch cannot fire until the max
     * interval has passed since then.
     */
    private static boolean 
    				cycloneGraphicFeedUseCache = true,
					isArchive = false;
    private static long cycloneGraphicLastUpdate = System.currentTimeMillis();
    private static String 	currentDataLink = "";
    /**
     * Per-instance link read from the intent. It is null for an archived cyclone or when no bundle
     * was given.
     */
    private String 	dataLink;
	/**
	 * Downloads the image at currentDataLink on a background thread and publishes it on the UI
	 * thread. onPreExecute and onPostExecute set and clear isLoading around the download.
	 */
	private class LoadCycloneGraphic extends AsyncTask<Void, Void, BitmapDrawable> {
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// While set, onResume's new-link and hourly branches and refresh() do not start a second
			// download.
			isLoading = true;
			
			// Progress dialog
			showDialog(Constants.PROGRESS_DIALOG);
		}
		
		@Override
		protected BitmapDrawable doInBackground(Void... none) {
			BitmapDrawable tempGraphic = null;

			try {
				// The cache flag is read when the task runs, so a refresh that cleared it fetches
				// from the network. Any exception is logged and leaves the result null.
				tempGraphic = WebHelper.downloadImage(currentDataLink, CycloneInfoGraphic.cycloneGraphicFeedUseCache, true);
			} catch (Exception e) {
	    		// Log the error.
	    		LogHelper.e("PHWeather", "Error while processing cyclone graphic.", e);
			}
			
			return tempGraphic;
		}
		
		@Override
		protected void onPostExecute(BitmapDrawable _graphic) {
			
			isLoading = false;
			
			// Only a cache-bypassing fetch resets the timer and restores the flag. Example: a
			// refresh finishing at time t stamps t, so onResume's hourly branch waits until t plus
			// CYCLONE_INFO_GRAPHIC_MAX_MILLIS.
			if(!CycloneInfoGraphic.cycloneGraphicFeedUseCache){
				CycloneInfoGraphic.cycloneGraphicLastUpdate = System.currentTimeMillis();
				CycloneInfoGraphic.cycloneGraphicFeedUseCache = true;
			}
			
			// Stored even when null, so a failed download also clears the image kept for later
			// resumes.
			CycloneInfoGraphic.drawableCycloneGraphic = _graphic;
			
			showGraphic(_graphic);
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialogs use the parent tab activity as their context, because this activity runs inside
		// the tab host.
		Activity reference = getParent();
		switch(id){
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
	        		// OK finishes this child activity.
	        		CycloneInfoGraphic.this.finish();
	        	}
	        });

	        dialog = builder.create();
	        break;
	    case Constants.FAILURE_DIALOG:
	    	AlertDialog.Builder errorBuilder = new AlertDialog.Builder(reference);
	        errorBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        	/* (non-Javadoc)
				 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
				 */
				public void onClick(DialogInterface arg0, int arg1) {
					CycloneInfoGraphic.this.finish();	
				}
	        });

	        errorBuilder.setTitle("Error");
	        
	       dialog = errorBuilder.create();
	    	break;
	    default: dialog = null; break;
		}
		return dialog;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Messages are set here rather than in onCreateDialog, so they apply each time a kept
		// dialog is shown again.
		switch(id){
		case Constants.FAILURE_DIALOG:
			AlertDialog errorDialog = (AlertDialog) dialog;
			errorDialog.setMessage("Error fetching data.");
			break;
		case Constants.SUCCESS_DIALOG:
			AlertDialog infoDialog = (AlertDialog) dialog;
			infoDialog.setMessage("Data has been loaded successfully.");
			break;
		}
	}
	
	private void showGraphic(BitmapDrawable _graphic){
		// Dismisses the dialog opened in onPreExecute. When onResume redisplays a stored image, no
		// dialog is showing and this step is skipped.
		if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		 
        try{
			// A null drawable from a failed download makes getBitmap throw. That exception is
			// caught here and reported with a toast.
			zivCycloneGraphic.setBitmap(_graphic.getBitmap());
		}catch(Exception ex){
    		UIHelper.showToast(context, getString(R.string.error_processing), 5000);
    		LogHelper.e("PHWeather", "Error in setBitmap", ex);
        }
	}
	
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater mInflater = getMenuInflater();
    	mInflater.inflate(R.menu.general_menu, menu);
    	// Hides the second and third entries of general_menu by position, so reordering that menu
    	// resource changes which items are hidden.
    	menu.getItem(1).setVisible(false);
    	menu.getItem(2).setVisible(false);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
			case R.id.menu_refresh:
				// Refresh Cyclone View
				refresh();
				break;
			// Tab show, tab hide and donate are consumed with no action, while unrecognised ids
			// return false.
			case R.id.menu_tab_show:
				break;
			case R.id.menu_tab_hide:
				break;
			case R.id.menu_share:
				// Takes a screenshot saved as cycloneinfographic.png, with share text built from
				// the app name and the graphic share string.
				UIHelper.takeScreenshot(this, 
											null, 
											"cycloneinfographic.png", 
											true, 
											context.getString(R.string.app_name) + " - " + context.getString(R.string.share_cyclone_info_graphic)
										);
				break;
			case R.id.menu_about:
				// Show About Dialog
				UIHelper.showAboutDialog(getParent());
				break;
			case R.id.menu_settings:
				// Show Settings Screen
				Intent preferencesIntent = new Intent(this, SettingsActivity.class);
				startActivity(preferencesIntent);
				break;
			case R.id.menu_donate:
				break;
			default: return false;
		}
		return true;
	}
	
	/**
	 * Forces a network fetch unless a download is already running. onPostExecute then stamps the
	 * time and restores the cache flag.
	 */
	private void refresh(){
		if(!isLoading){
			cycloneGraphicFeedUseCache = false;
			(new LoadCycloneGraphic()).execute();
		}
	}

}
