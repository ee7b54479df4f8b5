/*
 * Downloads one URL's body on a background thread through WebHelper.requestWebData, passing
 * useCache along. The result goes to the listener on the UI thread in onPostExecute. The result is
 * null when the status is not 200 or when any exception occurs.
 */
package com.zenleza.android.phweather;

import android.os.AsyncTask;

import com.github.droidfu.http.CachedHttpResponse;
import com.zenleza.android.phweather.utils.LogHelper;
import com.zenleza.android.phweather.utils.WebHelper;

public class LoadWebContentTask extends AsyncTask<String, Void, String> {
	private final boolean useCache;
	private final LoadWebContentListener listener;
	
	public LoadWebContentTask(boolean useCache, LoadWebContentListener listener) {
		super();
		this.useCache = useCache;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute ()	{
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... dataUrl) {
    	String result = null;
    	
        try {
        	// Only the first URL is used; calling with none throws inside the try, which is logged
        	// and yields null.
        	String strUrl = dataUrl[0];
        	LogHelper.d("PHWeather", "dataUrl: " + strUrl);
			
            CachedHttpResponse.ResponseData response = WebHelper.requestWebData(strUrl, useCache);
            if ( response.getStatusCode() == 200 )
            	result = new String(response.getResponseBody());
        } catch (Exception e) {
        	LogHelper.e("PHWeather", "Error while processing response data.", e);
        }
        
        return result;
	}
	
	@Override
	protected void onPostExecute (String response) {
		// The listener is optional; without one the result is dropped.
		if (listener != null) {
			listener.onLoaded(response);
		}
	}
	
	/**
	 * Definition of callback interface to notify caller of the loaded content (null on failure)
	 */
	public interface LoadWebContentListener {
		public void onLoaded(String response);
	}

}
