/*
 * Stand-in for droid-fu's cachefu AbstractCache (droid-fu is served by no package registry reachable here).
 * Written from the app's calls in WebHelper and UIHelper: a memory map whose entries expire after the given
 * minutes, written through to files in a disk-cache folder so that entries outlive the process.
 */
package com.github.droidfu.cachefu;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractCache<K, V> {

	/** Cache files in the app's internal cache dir. */
	public static final int DISK_CACHE_INTERNAL = 0;

	/** Cache files on external storage when it is mounted, else internally. */
	public static final int DISK_CACHE_SDCARD = 1;

	private final String name;
	private final long expirationInMillis;
	private final Map<K, Long> savedAt = new ConcurrentHashMap<K, Long>();
	private final Map<K, V> memory;
	private File diskCacheDirectory;

	protected AbstractCache(String name, int initialCapacity, long expirationInMinutes, int maxConcurrentThreads) {
		this.name = name;
		this.expirationInMillis = expirationInMinutes * 60L * 1000L;
		this.memory = new ConcurrentHashMap<K, V>(initialCapacity, 0.75f, maxConcurrentThreads);
	}

	/**
	 * Turns on the write-through to files, in external storage when asked for and mounted, else
	 * in the app's cache dir. Returns whether the folder can be used.
	 */
	public boolean enableDiskCache(Context context, int storageDevice) {
		File root = context.getCacheDir();
		if ((storageDevice & DISK_CACHE_SDCARD) != 0
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			root = new File(Environment.getExternalStorageDirectory(),
					"Android/data/" + context.getPackageName() + "/cache");
		}
		File dir = new File(root, "droidfu/" + name);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		diskCacheDirectory = dir;
		return true;
	}

	public String getDiskCacheDirectory() {
		return diskCacheDirectory == null ? null : diskCacheDirectory.getAbsolutePath();
	}

	protected abstract V readValueFromDisk(File file) throws IOException;

	protected abstract void writeValueToDisk(File file, V value) throws IOException;

	private File fileFor(Object key) {
		if (diskCacheDirectory == null) {
			return null;
		}
		return new File(diskCacheDirectory, key.toString().replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	private boolean fresh(long time) {
		return System.currentTimeMillis() - time < expirationInMillis;
	}

	public boolean containsKey(Object key) {
		Long time = savedAt.get(key);
		if (time != null && fresh(time)) {
			return true;
		}
		File file = fileFor(key);
		return file != null && file.isFile() && fresh(file.lastModified());
	}

	public V get(Object key) {
		Long time = savedAt.get(key);
		if (time != null && fresh(time)) {
			return memory.get(key);
		}
		File file = fileFor(key);
		if (file == null || !file.isFile() || !fresh(file.lastModified())) {
			return null;
		}
		try {
			return readValueFromDisk(file);
		} catch (IOException e) {
			return null;
		}
	}

	public V put(K key, V value) {
		File file = fileFor(key);
		if (file != null) {
			try {
				writeValueToDisk(file, value);
			} catch (IOException e) {
				file.delete();
			}
		}
		savedAt.put(key, System.currentTimeMillis());
		return memory.put(key, value);
	}

	/** Empties the memory map and deletes the cache files. */
	public void clear() {
		memory.clear();
		savedAt.clear();
		if (diskCacheDirectory != null) {
			File[] files = diskCacheDirectory.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
		}
	}
}
