package com.zenleza.android.phweather.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.Html;
import android.util.Base64;

import com.github.droidfu.cachefu.HttpResponseCache;
import com.github.droidfu.cachefu.ImageCache;
import com.github.droidfu.http.CachedHttpResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Static holder for the shared image and HTTP response caches, plus network helpers. Both caches
 * are null until an initialize method runs; the request methods skip caching while they are null.
 */
public class WebHelper {
	
	// the image cache object
    private static ImageCache imageCache;
    
    // the response cache object
    private static HttpResponseCache httpResponseCache;
    
    // the initial cache capacity (number of items)
    private static int initialCacheCapacity = 25;
    
    // the default thread pool size during file downloads
    private static final int DEFAULT_POOL_SIZE = 3;

    
    //Initialize all caches
    
    public static void initializeImageCache(Context context) {
        // 48*60 minutes, so images stay valid for two days.
        initializeImageCache(context, 48*60L);
    }
    
    public static void initializeImageCache(Context context, long permissibleAgeInMinutes) {
        // Each call replaces the static instance. A reference obtained earlier from getImageCache
        // still points to the old one.
        imageCache = new ImageCache(initialCacheCapacity, permissibleAgeInMinutes, DEFAULT_POOL_SIZE);
        imageCache.enableDiskCache(context, ImageCache.DISK_CACHE_SDCARD | ImageCache.DISK_CACHE_INTERNAL);
    }
    
    public static void initializeHttpResponseCache(Context context) {
        // 7*24*60 minutes, so responses stay valid for a week.
        initializeHttpResponseCache(context, 7*24*60L);
    }
    
    public static void initializeHttpResponseCache(Context context, long permissibleAgeInMinutes) {
    	httpResponseCache = new HttpResponseCache(initialCacheCapacity, permissibleAgeInMinutes, DEFAULT_POOL_SIZE);
        httpResponseCache.enableDiskCache(context, ImageCache.DISK_CACHE_SDCARD | ImageCache.DISK_CACHE_INTERNAL);
    }
    
    //Get all Caches
    
    public static ImageCache getImageCache() {
        return imageCache;
    }
    
    public static HttpResponseCache getHttpResponseCache() {
        return httpResponseCache;
    }
    
    // Clear all caches
    
    /**
     * Clears the image cache.
     */
    public static void clearImageCache() {
    	try {
            if (imageCache != null) {
                imageCache.clear();
            }
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error in clearing imageCache", e);
        }
    }
    
    /**
     * Clears the HTTP response cache.
     */
    public static void clearHttpResponseCache() {
    	try {
            if (httpResponseCache != null) {
            	httpResponseCache.clear();
            }
        } catch (Exception e) {
            LogHelper.e("PHWeather", "Error in clearing httpResponseCache", e);
        }
    }
    
    public static void clearCache() {
    	clearHttpResponseCache();
    	clearImageCache();
    }
    
    public static CachedHttpResponse.ResponseData requestWebData(String serviceUrl) {
    	return requestWebData(serviceUrl, true);
    }
    
    /**
     * Always returns a response object. That is the cached entry when cacheData is set and the key
     * exists, or the body on HTTP 200. Otherwise it is status 503 with a null body, even if the
     * server answered another code. A 200 response is stored even when cacheData is false, so a
     * later cached call can return it.
     */
    public static CachedHttpResponse.ResponseData requestWebData(String serviceUrl, boolean cacheData) {
    	InputStream stream = null;
    	HttpURLConnection lUrlConn = null;
    	int rc = 503;
    	CachedHttpResponse.ResponseData responseData = new CachedHttpResponse.ResponseData(rc, null);
    	// Create a URL for the desired page
    	URL url;
    	try {
    		// Try to Get data from the cache
            String cacheKey = SecurityHelper.encryptToMD5(serviceUrl);
            if(cacheKey == null || cacheKey.trim().length() == 0) {
            	cacheKey = serviceUrl;
            }
            if (cacheData && httpResponseCache != null && httpResponseCache.containsKey(cacheKey)) {
            	responseData = httpResponseCache.get(cacheKey);
            } else {
    			url = new URL(serviceUrl);
    			// Read all the text returned by the server
    			lUrlConn = (HttpURLConnection)url.openConnection();
    			lUrlConn.setUseCaches(true);
    			// 20 seconds to connect.
    			lUrlConn.setConnectTimeout(20000);
    			rc = lUrlConn.getResponseCode();
    			if(rc == 200){
    				stream = new BufferedInputStream(lUrlConn.getInputStream());
    				ByteArrayOutputStream response = new ByteArrayOutputStream();
    				int nextByte;
    				// Copies the body one byte at a time. The BufferedInputStream keeps that from
    				// being one socket read per byte.
    				while ((nextByte = stream.read()) != -1) {
    					response.write(nextByte);
    				}
    				response.flush();
    				byte[] body = response.toByteArray();
    		        // Create Response Object with int rc and byte[] body
    		        if(body != null) {
    		        	responseData = new CachedHttpResponse.ResponseData(rc, body);
    		        	if(httpResponseCache != null) {
    		        		httpResponseCache.put(cacheKey, responseData);
    		        	}
    		        }
    		        response.close();
    		        stream.close();
    			}
            }
        } catch (MalformedURLException e) {
                e.printStackTrace();
        } catch (IOException e) {
                e.printStackTrace();
        } finally {
        	// Released on errors too.
        	if(lUrlConn != null) {
        		lUrlConn.disconnect();
        	}
        }
        return responseData;
    }
    
    /**
     * Downloads the image from the given url.
     *
     * @param url the url from which the image will be downloaded
     *
     * @return the Drawable image downloaded from the given url
     *
     * @throws java.io.IOException
     */
    public static BitmapDrawable downloadImage(String url) throws IOException {
    	return downloadImage(url, true, true);
    }
    
    /**
     * Downloads the image from the given url.
     *
     * @param url the url from which the image will be downloaded
     *
     * @return the Drawable image downloaded from the given url
     *
     * @throws java.io.IOException
     */
    public static BitmapDrawable downloadImage(String url, boolean cacheImage, boolean appendFileName) throws IOException {
        BitmapDrawable bd = null;
        HttpURLConnection lUrlConn = null;
        try {
        	String cacheKey = SecurityHelper.encryptToMD5(url);
        	if(appendFileName) {
        		cacheKey += "_" + url.substring(url.lastIndexOf('/') + 1);
        	}
            if(cacheKey == null || cacheKey.trim().length() == 0) {
            	cacheKey = url;
            }
            if (cacheImage && imageCache != null && imageCache.containsKey(cacheKey)) {
        		bd = new BitmapDrawable(imageCache.getBitmap(cacheKey));
            } else {
            	URL aURL = new URL(url);
            	URLConnection lUrlConnection = aURL.openConnection();
            	lUrlConn = (HttpURLConnection)lUrlConnection;
            	lUrlConn.setUseCaches(true);
            	// 60 seconds to connect, three times the data request timeout.
            	lUrlConn.setConnectTimeout(60000);
            	lUrlConn.addRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/png, */*");
            	lUrlConn.addRequestProperty("User-Agent", "Mozilla/4.0 (WinNT; I)");
            	lUrlConn.addRequestProperty("Accept-Charset", "ISO-8859-1,utf-8,*");
            	if(lUrlConn.getResponseCode() == 200){
    	        	// The whole image is read into a buffer sized from Content-Length. A response
    	        	// without that header (-1) returns null.
    	        	int filesize = lUrlConn.getContentLength();
    	        	if(filesize < 0) return null;
    	        	byte[] bytes = new byte[filesize];
    	        	LogHelper.d("PHWeather", "fetching image " + url + " (" + filesize + ")");
    	        	
    	        	BufferedInputStream istream = new BufferedInputStream(lUrlConnection.getInputStream());
    	        	int read = 0;
    	        	int bufferSize = 0;
    	        	
    	        	// read bytes
    	        	while ((read != -1) && (bufferSize < filesize)) {
    	        	    read = istream.read(bytes, bufferSize, filesize - bufferSize);
    	        	    bufferSize += read;
    	        	}
    	        	
    	        	istream.close();

    	        	// A body that ended before Content-Length (read -1) is neither cached nor decoded.
    	        	if(read != -1) {
    	        		if(imageCache != null) {
    	        			// The raw downloaded bytes are stored under cacheKey, not the decoded
    	        			// bitmap.
    	        			imageCache.put(cacheKey, bytes);
    	        		}
    	    	        bd = new BitmapDrawable(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    	        	}
            	} 
            }
        } catch (IOException e) {
        	LogHelper.e("PHWeather", "Remote Image IO xception", e);
        } catch (Exception e) {
        	LogHelper.e("PHWeather", "General Exception", e);
        } finally {
        	// Also reached by the early return and by errors.
        	if(lUrlConn != null) {
        		lUrlConn.disconnect();
        	}
        }
        
        return bd;
    }
    
    /**
     * With no active network, getActiveNetworkInfo returns null. The resulting exception is caught
     * and reported as offline.
     */
    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();            
        } catch (Exception e) {
        	LogHelper.e("PHWeather", "Connectivity error", e);
            return false;
        }
    }
    
    /**
     * Removes anchors together with their link text, then all other tags, then decodes entities
     * through Html.fromHtml. For example, "<b>Rain</b> <a href=x>more</a>&amp; wind" gives "Rain &
     * wind". The (.|\n) parts let a tag span lines.
     */
    public static String stripHtml(String htmlString) {
    	String returnValue = htmlString.replaceAll("\\<a(.|\n)*?>(.|\n)*?</a>", "");
        returnValue = returnValue.replaceAll("\\<(.|\n)*?>", "");
        return Html.fromHtml(returnValue).toString();
    }
    
    public static String convertBitmapToString(Bitmap b) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, os);
        // Base64, as the JPEG bytes are binary and would not survive decoding as characters.
        return Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
    }
    
    public static void openBrowser(String site, Context context) {
    	try {
    		Intent browseIntent = new Intent(Intent.ACTION_VIEW);
    		if(site.indexOf("http") != 0) {
    			site = "http://" + site;
    		}
    		browseIntent.setData(Uri.parse(site));
    		context.startActivity(browseIntent);
    	} catch(ActivityNotFoundException anfe) {
    		LogHelper.e("PHWeather", "Browse failed: " + site, anfe);
    	}
	}
    
    /**
     * Only a missing target activity is caught; it is logged together with the message.
     */
    public static void shareText(String message, String subject, Context context) {
    	try {
    		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
    		sharingIntent.setType("text/plain");
    		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
    		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    		context.startActivity(Intent.createChooser(sharingIntent, "Share using..."));
    	} catch(ActivityNotFoundException anfe) {
    		LogHelper.e("PHWeather", "Share Text failed: " + message, anfe);
    	}
    }

}
