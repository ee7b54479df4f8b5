/*
 * Stand-in for droid-fu's http CachedHttpResponse (droid-fu is served by no package registry reachable
 * here): only its ResponseData, the (status code, body) pair the app's WebHelper returns and caches.
 */
package com.github.droidfu.http;

public class CachedHttpResponse {

	public static final class ResponseData {

		private final int statusCode;
		private final byte[] responseBody;

		public ResponseData(int statusCode, byte[] responseBody) {
			this.statusCode = statusCode;
			this.responseBody = responseBody;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public byte[] getResponseBody() {
			return responseBody;
		}
	}
}
