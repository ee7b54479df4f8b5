/*
 * Stand-in for Google Mobile Ads' AdRequest (play-services-ads is served by no package registry reachable
 * here): a request for an ad, built by AdRequest.Builder. Nothing ever sends it.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	/** The test-device id that stands for any emulator. */
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private AdRequest() {
	}

	public static final class Builder {

		/** Test devices matter only to an ad service, so the id is not kept. */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
