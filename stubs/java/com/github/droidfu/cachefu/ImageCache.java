/*
 * Stand-in for droid-fu's cachefu ImageCache (droid-fu is served by no package registry reachable here):
 * the raw bytes of downloaded images, kept by AbstractCache, decoded on demand.
 */
package com.github.droidfu.cachefu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ImageCache extends AbstractCache<String, byte[]> {

	public ImageCache(int initialCapacity, long expirationInMinutes, int maxConcurrentThreads) {
		super("imagecache", initialCapacity, expirationInMinutes, maxConcurrentThreads);
	}

	public Bitmap getBitmap(Object key) {
		byte[] bytes = get(key);
		return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	@Override
	protected byte[] readValueFromDisk(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	@Override
	protected void writeValueToDisk(File file, byte[] value) throws IOException {
		Files.write(file.toPath(), value);
	}
}
