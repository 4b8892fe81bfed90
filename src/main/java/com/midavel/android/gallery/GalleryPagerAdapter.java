/*
 * Supplies one zoomable image page per Photo to a ViewPager. instantiateItem builds a page through
 * Item, passes its URL and views to the shared ImageUpdater, adds the page to the container and
 * returns the Item as the page's key. isViewFromObject matches a view to that key by identity, and
 * destroyItem detaches the page and drops the Item's view references. The activity comes from
 * AppActivity.instance, so it must be set before an adapter is made.
 */
package com.midavel.android.gallery;

import android.graphics.PorterDuff;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.classes.ImageUpdater;
import com.midavel.android.touchimageview_gallery.TouchImageView;

public class GalleryPagerAdapter extends PagerAdapter implements IconPagerAdapter {
	private final AppActivity activity;
	private final Photo[] photos;
	private final ImageUpdater imageUpdater;

	public GalleryPagerAdapter(Photo[] photos) {
		this.photos = photos;
		this.activity = AppActivity.instance;
		this.imageUpdater = new ImageUpdater();
	}

	public int getCount() {
		return photos.length;
	}

	public Object instantiateItem(ViewGroup container, int position) {
		Item item = new Item(photos[position], container);

		imageUpdater.update(item.url, item.imageView, item.progressBar,
		item.errorText);

		container.addView(item.page);
		return item;
	}

	public void destroyItem(ViewGroup container, int position, Object object) {
		// Remove all links from Item

		Item item = (Item) object;
		container.removeView(item.page);

		// Clears the bitmap first, then nulls the Item's view fields, so an Item the pager still
		// holds no longer keeps the page alive.
		item.imageView.setImageBitmap(null);
		item.imageView = null;
		item.page = null;
	}

	public boolean isViewFromObject(View view, Object item) {
		return view == ((Item) item).page;
	}

	/**
	 * No icons are supplied: every index yields -1.
	 */
	public int getIconResId(int index) {
		return -1;
	}


	private class Item {
		final String url;
		final ProgressBar progressBar;

		FrameLayout page;
		TouchImageView imageView;
		TextView errorText;

		public Item(Photo photo, ViewGroup container) {
			this.url = photo.url;
			page = (FrameLayout) activity.getLayoutInflater()
			.inflate(R.layout.image_gallery_page, container, false);

			imageView = (TouchImageView) page.findViewById(R.id.imageView);
			progressBar = (ProgressBar) page.findViewById(R.id.progressBar);
			errorText = (TextView) page.findViewById(R.id.errorText);

			// The tint is read from the app config and applied through runOnUiThread, which runs
			// it at once on the UI thread and posts it from any other thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					progressBar
					.getIndeterminateDrawable()
					.setColorFilter(
					activity.getAppConfig().controllerSettings.progressBarColor,
					PorterDuff.Mode.SRC_ATOP);

				}
			});

			TextView descriptionTextView = (TextView) page
			.findViewById(R.id.description);
			descriptionTextView.setText(photo.description);

		}
	}

	public static class Photo {
		public String url = "";
		public String description = "";
	}
}
