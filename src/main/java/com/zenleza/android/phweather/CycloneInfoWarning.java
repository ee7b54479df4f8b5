/*
 * Shows the current cyclone's warning text by loading its URL, taken from the launching intent's
 * cyclone bundle, into a WebView inside a tab. onCreate configures the WebView and a progress
 * dialog shown on the parent tab activity. onResume loads the link the first time this instance
 * sees it. The Chrome client shows the dialog while a page is loading and dismisses it when
 * progress reaches 100. When the device is offline at creation, the WebView prefers cached
 * content.
 */
package com.zenleza.android.phweather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenleza.android.phweather.utils.UIHelper;
import com.zenleza.android.phweather.utils.WebHelper;

/**
 * Shows the warning text of the current cyclone.
 */
public class CycloneInfoWarning extends Activity {
	
	/**
	 * Set to this activity in onCreate and used for the online check and the share strings.
	 */
	private Context context;
	private WebView wvCycloneWarningView;
	private ProgressDialog progressDialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cyclone_info_warning);

        context = this;
        
        // Built on the parent tab activity and reused for every page load.
        progressDialog = new ProgressDialog(getParent());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.loading));
        
        wvCycloneWarningView = (WebView) findViewById(R.id.wvCycloneWarningView);
        wvCycloneWarningView.getSettings().setBuiltInZoomControls(true);
        wvCycloneWarningView.getSettings().setJavaScriptEnabled(true);
        wvCycloneWarningView.getSettings().setPluginsEnabled(true);
        wvCycloneWarningView.setWebChromeClient(new WebChromeClient() {
        	public void onProgressChanged(WebView view, int newProgress) {
        		super.onProgressChanged(view, newProgress);
        		// At 100 a hidden dialog is shown and then dismissed in the same call. Example:
        		// progress 40 shows the dialog and progress 100 hides it.
        		if(!progressDialog.isShowing()) progressDialog.show();
        		
        		// Loading ended
        		if(newProgress == 100 && progressDialog.isShowing())	progressDialog.dismiss();
        	}
        });
        
        // Here we will get the archive data (if any).
        Intent dataIntent = getIntent();
        // isArchive is static, so each onCreate resets it. dataLink is set only for a non-archive
        // cyclone.
        isArchive = false;
        if(dataIntent != null){
	        if(dataIntent.getBundleExtra("cyclone") != null) 
	        {
	        	isArchive = dataIntent.getBooleanExtra("is_archive", false);
	        	Bundle cycloneBundle = dataIntent.getBundleExtra("cyclone");
	        	
	        	if(!isArchive) dataLink = cycloneBundle.getString("cyclone_warning_text");
	        }
        }
        
        // Prepare cache
        if(!WebHelper.isOnline(context)) wvCycloneWarningView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        
        // currentDataLink is still empty here, so this loads nothing; onResume loads dataLink.
        showWarning();
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// currentDataLink belongs to each instance, so a new instance loads its link on its first
		// resume. Later resumes with the same link do not reload it.
		if(dataLink != null && 
			!dataLink.equals(currentDataLink)) {
				currentDataLink = dataLink;
				showWarning();
		}
	}
    
    private static boolean 
    				isArchive = false;
    private String 	currentDataLink = "";
    private String 	dataLink;
    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater mInflater = getMenuInflater();
    	mInflater.inflate(R.menu.general_menu, menu);
    	// Hides the second and third entries of general_menu by position, as the graphic tab does.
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
				showWarning();
				break;
			case R.id.menu_tab_show:
				break;
			case R.id.menu_tab_hide:
				break;
			case R.id.menu_share:
				UIHelper.takeScreenshot(this, 
											null, 
											"cycloneinfowarning.png", 
											true, 
											context.getString(R.string.app_name) + " - " + context.getString(R.string.share_cyclone_info_warning)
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
    
    private void showWarning(){
    	// A null or blank link loads nothing.
    	if(currentDataLink != null && currentDataLink.trim().length() > 0){
    		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // The scale is the display width divided by 500, as a percent. A 720-pixel-wide
            // display gives 144 and a 480-pixel one gives 96, so 500 pixels of page span the
            // screen width.
            Double scaleInPercent = new Double(display.getWidth()) / 500 * 100;
            wvCycloneWarningView.setInitialScale(scaleInPercent.intValue());
    		wvCycloneWarningView.loadUrl(currentDataLink);
    	}
    }  
}
