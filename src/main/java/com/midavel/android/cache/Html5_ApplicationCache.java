package com.midavel.android.cache;

import android.content.Context;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;

/**
 * The application cache of portal pages: one file per page, named by the MD5 of its URL.
 */
public class Html5_ApplicationCache {

    public static File getPageFile(String url, Context context) {
        return new File(new File(context.getCacheDir(), "html5_app_cache"), DigestUtils.md5Hex(url));
    }

    public static boolean isPageCached(String url, Context context) {
        return getPageFile(url, context).isFile();
    }
}
