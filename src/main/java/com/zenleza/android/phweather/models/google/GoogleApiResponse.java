/*
 * Base reply type that maps the error_message JSON key onto errorMessage.
 */
package com.zenleza.android.phweather.models.google;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class GoogleApiResponse {
	
	/**
	 * Optional field in response
	 */
	@SerializedName("error_message")
	public String errorMessage;
	
	/**
	 * Helpers
	 */
	public boolean hasError() {
		// TextUtils.isEmpty treats null and "" alike, so an absent field counts as no error.
		return !TextUtils.isEmpty(errorMessage);
	}
	
}
