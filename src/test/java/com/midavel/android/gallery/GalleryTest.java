/*
 * Puts a ViewPager built on the launched activity into the app's top view group and binds
 * GalleryPagerAdapter to three photos, the last of which fails to load. layout gives the pager a
 * fixed 480 by 480 size; without measuring and laying it out, the pager would have no child pages
 * to find. page finds a page by its description text. The test checks that loaded pages show an
 * image and hide the error text, and that the broken page shows the error. A page that leaves the
 * kept range must be detached with its bitmap released.
 */
package com.midavel.android.gallery;

import static com.midavel.android.AppDriver.*;
import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.midavel.android.R;
import com.midavel.android.Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    ViewPager pager;

    View page(String d) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (d.equals(((TextView) p.findViewById(R.id.description)).getText().toString())) return p;
        }
        // Returns null when no current child has that description, for example a page outside the
        // range the pager keeps.
        return null;
    }

    static boolean gone(View p, int id) { return p.findViewById(id).getVisibility() == View.GONE; }

    static GalleryPagerAdapter.Photo photo(String file, String d) {
        GalleryPagerAdapter.Photo p = new GalleryPagerAdapter.Photo();
        p.url = PORTAL + "/gallery/" + file;
        p.description = d;
        return p;
    }

    void layout() {
        int w = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        pager.measure(w, w);
        pager.layout(0, 0, 480, 480);
        idle();
    }

    @Test
    public void galleryShowsPhotosAndTheBrokenOne() throws Exception {
        pager = new ViewPager(launch());
        Utils.getAppTopMostViewGroup().addView(pager);
        pager.setAdapter(new GalleryPagerAdapter(new GalleryPagerAdapter.Photo[] {
            photo("photo1.png", "One"), photo("photo2.png", "Two"), photo("none.png", "Broken")}));
        layout();
        View one = page("One"), two = page("Two");
        waitFor(() -> gone(one, R.id.progressBar) && gone(two, R.id.progressBar));
        for (View p : new View[] {one, two}) {
            assertNotNull(((ImageView) p.findViewById(R.id.imageView)).getDrawable());
            assertTrue(gone(p, R.id.errorText));
        }
        // Jumping to index 2 without smooth scrolling, with ViewPager's default offscreen limit of
        // one page, keeps pages 1 and 2, so page One leaves the pager while Two stays attached.
        pager.setCurrentItem(2, false);
        layout();
        View broken = page("Broken");
        waitFor(() -> gone(broken, R.id.progressBar));
        assertTrue(broken.findViewById(R.id.errorText).isShown());
        assertNull(one.getParent());
        // The detached page's drawable must hold no bitmap, so the image of a removed page has to
        // be released.
        assertNull(((BitmapDrawable) ((ImageView) one.findViewById(R.id.imageView)).getDrawable()).getBitmap());
        assertSame(pager, two.getParent());
    }
}
