/*
 * Outcome values AppStarter passes to its callback after loading an app map.
 */
package com.midavel.android.app;

public class SiteMap {
    public enum Status { LOADED, FAILED }
}
