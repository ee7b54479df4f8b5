/*
 * Immutable pair of an input stream and the HTTP response code that came with it.
 */
package com.zenleza.android.phweather.utils;

import java.io.InputStream;

public class WebStream {
	public final int responseCode;
	public final InputStream stream;
	
    public WebStream(InputStream stream, int responseCode) {
        this.responseCode = responseCode;
        this.stream       = stream;
    }

}
