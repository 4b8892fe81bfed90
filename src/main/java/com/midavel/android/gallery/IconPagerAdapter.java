/*
 * Contract for an adapter that reports how many pages it has and an icon resource id for the page
 * at a given index.
 */
package com.midavel.android.gallery;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
