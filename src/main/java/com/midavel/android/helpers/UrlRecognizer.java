/*
 * Classifies a URL string and normalizes it to an absolute, encoded form. The constructor checks
 * the scheme, returns early for local and service schemes, resolves other relative paths against a
 * server URL, strips the click-detect marker, encodes the result and parses it into URL and URI
 * objects. get(url) needs init(pref) first, takes the server from the preferences and caches one
 * instance per raw string in a static store. get(url, urlServer) builds a fresh, uncached instance
 * each time.
 */
package com.midavel.android.helpers;

import android.net.Uri;

import com.midavel.android.BeggarsProfiler;
import com.midavel.android.Pref;
import com.midavel.android.Utils;
import com.midavel.android.cache.storage.MemoryStorage;

import java.io.File;
import java.net.URI;
import java.net.URL;

public class UrlRecognizer {
	public static Pref mPref = null;

	private final static MemoryStorage urlRecognizerCache = new MemoryStorage();
	private static BeggarsProfiler profiler = new BeggarsProfiler("UrlRecognizer");

	private boolean mIsLocal   = false;
	private boolean isValid    = true;
	private boolean isAppHost  = false;
	private boolean isAppDir   = false;
	private boolean isServiceUrl = false;
	private boolean isClick = false;

	public boolean  IS_VALID_URL = false;


	private String  finalUrl = "";
	private String  domain   = "";
	private String  fileName = "";
	private URL     objUrl;
	private URI     objUri;

	private UrlRecognizer(String url, URL urlServer) {

		// IS_VALID_URL is set only for these prefixes with "://"; "tel:123" passes the looser test
		// below but leaves this false.
		if (url.startsWith("file://")
		|| url.startsWith("gap://")
		|| url.startsWith("about://")
		|| url.startsWith("skype://")
		|| url.startsWith("tel://")
		|| url.startsWith("mailto://")
		|| url.startsWith("http://")
		|| url.startsWith("https://")) {
			IS_VALID_URL = true;
		}

		if (url.startsWith("file://") || url.startsWith("gap://") || url.startsWith("about:") || url.startsWith("skype:") || url.startsWith("tel:") || url.startsWith("mailto:")) {
			finalUrl = trimAndroidClickDetector(url);
			// isClick is decided from the original string, because trimAndroidClickDetector has
			// already removed the marker from finalUrl.
			if(url.contains("__bx_android_click_detect__")){
				finalUrl = finalUrl.replace("__bx_android_click_detect__","");
				isClick = true;
			}

			if (url.startsWith("file://") || url.startsWith("gap://") || url.startsWith("about:")) {
				if(url.startsWith("file://"))mIsLocal = true;
			}
			else {
				isServiceUrl = true;
			}

			// These schemes skip encoding and parsing, so objUrl and objUri stay null, domain
			// stays empty and isValid stays true.
			return;
		}


		// Strings shorter than five characters are taken as they are, so a four-character path
		// such as "a.js" is not resolved against the server.
		if (url.length() < 5 || url.substring(0, 4).equalsIgnoreCase("http")) {
			finalUrl = Uri.parse(url).toString();
		}
		else {


			finalUrl = urlServer.getProtocol() + "://" + urlServer.getHost();
				if(urlServer.getPort() != -1 && urlServer.getPort() != urlServer.getDefaultPort()){
					finalUrl += ":" +  Integer.toString(urlServer.getPort());
				}

				finalUrl = Uri.parse(finalUrl+(url.startsWith("/") ? "" : "/")+url).toString();


		}

		if (finalUrl.contains("__bx_android_click_detect__"))
		{
			finalUrl = trimAndroidClickDetector(finalUrl);
			isClick = true;
		}

    	// If encoding fails, the error is only printed and the unencoded string is used.
    	try {
    		finalUrl = Utils.encodeURL(finalUrl);
    	}
    	catch (Exception e) {
                e.printStackTrace();
    	}
		// Any parse failure marks the instance invalid; fields assigned before the failure keep
		// their values.
		try {
	        objUrl  = new URL(finalUrl);
	        domain  = objUrl.getAuthority();
	        objUri  = new URI(finalUrl);

		    // Host match is an exact, case-sensitive comparison with the server host.
		    if (objUrl.getHost().equals(urlServer.getHost()))
		    {
		    	isAppHost = true;
		    }

		}
		catch (Exception e) {
			isValid = false;
		}
	}

	public static void init(Pref pref)
	{
		mPref  = pref;
	}

	private UrlRecognizer(String url) {
		// Throws NullPointerException when init has not been called.
		this(url, mPref.getServer());
	}

	/**
	 * The cache key is the raw string alone, so entries built before a server change keep the old
	 * host comparison until clearCache is called.
	 */
	public static UrlRecognizer get(String url) {
		if (url == null || url.isEmpty()) {
            throw new RuntimeException("url");
        }

		profiler.start();
		UrlRecognizer result = urlRecognizerCache.get(url, UrlRecognizer.class);
		if (result == null) {
			result = new UrlRecognizer(url);
			urlRecognizerCache.put(url, result);
		}
		profiler.logCumulativePeriod("get");
		profiler.dumpLog();

		return result;
	}

	public static UrlRecognizer get(String url, URL urlServer) {
		if (url == null || url.isEmpty()) {
			throw new RuntimeException("url");
		}

		profiler.start();
		profiler.logCumulativePeriod("get");
		profiler.dumpLog();

		// Bypasses the cache, so each call repeats the full parse.
		return new UrlRecognizer(url, urlServer);
	}

	public static String getFinalURL(String url) {
		if (url == null || url.isEmpty()) {
			throw new RuntimeException("url");
		}

		return get(url).getFinalUrl();
	}

	public static String getFinalURL(String url, URL urlServer) {
		if (url == null || url.isEmpty()) {
			throw new RuntimeException("url");
		}

		return get(url, urlServer).getFinalUrl();
	}


	/**
	 * The "#"-prefixed form is removed first, so "a.html#__bx_android_click_detect__" becomes
	 * "a.html" with no stray "#".
	 */
	public String trimAndroidClickDetector(String url)
	{
		return url.replace("#__bx_android_click_detect__", "")
				  .replace("__bx_android_click_detect__", "");
	}


	public boolean isValid() {
		return isValid;
	}

	public boolean isAppHost() {
		return isAppHost;
	}

	public boolean isAppDir() {
		return isAppDir;
	}

	public boolean isServiceUrl() {
		return isServiceUrl;
	}

	public URL getObjUrl() {
		return objUrl;
	}

	public String getFinalUrl() {
		return finalUrl;
	}

	public String getDomain() {
		return domain;
	}
	public boolean isClick() {
		return isClick;
	}

	public URI getObjUri() {
		return objUri;
	}

	public boolean isLocal() {
		return mIsLocal;
	}

	/**
	 * On an instance returned from the cache, this change is seen by every later caller of get for
	 * the same string.
	 */
	public void setIsLocal(boolean isLocal) {
		mIsLocal = isLocal;
	}


	/**
	 * Computed lazily from the last path element of finalUrl, with title as fallback. A non-empty
	 * result is stored and later titles are ignored; an empty result is recomputed on the next
	 * call.
	 */
	public String getFileName(String title) {
        if (fileName.length() == 0) {
        	Uri fileUri = Uri.parse(finalUrl);
        	File f = new File(""+fileUri);

        	if (f.getName() != null && f.getName().length() > 0) {
        		fileName = f.getName();
        	}
        	else if (title != null) {
        		fileName = title;
        	}

        }

        return fileName;
    }

	public static void clearCache() {
		urlRecognizerCache.clear();
	}




}
