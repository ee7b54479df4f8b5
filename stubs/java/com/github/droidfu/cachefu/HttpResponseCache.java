/*
 * Stand-in for droid-fu's cachefu HttpResponseCache (droid-fu is served by no package registry reachable
 * here): HTTP responses kept by AbstractCache; on disk a response is its status code followed by its body.
 */
package com.github.droidfu.cachefu;

import com.github.droidfu.http.CachedHttpResponse.ResponseData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class HttpResponseCache extends AbstractCache<String, ResponseData> {

	public HttpResponseCache(int initialCapacity, long expirationInMinutes, int maxConcurrentThreads) {
		super("httpcache", initialCapacity, expirationInMinutes, maxConcurrentThreads);
	}

	@Override
	protected ResponseData readValueFromDisk(File file) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			int statusCode = in.readInt();
			byte[] body = new byte[(int) file.length() - 4];
			in.readFully(body);
			return new ResponseData(statusCode, body);
		} finally {
			in.close();
		}
	}

	@Override
	protected void writeValueToDisk(File file, ResponseData value) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try {
			out.writeInt(value.getStatusCode());
			out.write(value.getResponseBody());
		} finally {
			out.close();
		}
	}
}
