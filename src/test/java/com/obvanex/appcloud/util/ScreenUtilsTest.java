/*
 * Checks the static ScreenUtils metrics and bitmap helpers, and the disk copy ImageCache writes,
 * under the xhdpi qualifier, where density is 2. These fields are static, so the first test resets
 * density to 0 before checking the fallback.
 */
package com.obvanex.appcloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Screen metrics and image sizing: dp conversion works before initScreen (field initialisers use it), a 0 side
 * of scaleKeepAspect is unconstrained, and the image cache keeps what it was given on disk for sharing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "xhdpi")
public class ScreenUtilsTest {

    @Test
    public void dpToPxBeforeAndAfterInitScreen() {
        // With density 0, dpToPx uses the system density and rounds by adding 0.5.
        ScreenUtils.density = 0;
        assertEquals((int) (10 * Resources.getSystem().getDisplayMetrics().density + 0.5f), ScreenUtils.dpToPx(10));

        ScreenUtils.initScreen(RuntimeEnvironment.getApplication());
        // After initScreen, 10 dp times density 2 gives 20 px.
        assertEquals(20, ScreenUtils.dpToPx(10));
        assertTrue(ScreenUtils.contentHeight > 0 && ScreenUtils.contentHeight <= ScreenUtils.screenHeight);
    }

    @Test
    public void scaleAndCropSizes() {
        Bitmap src = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Width 0 leaves the width free. Height 50 out of 100 gives a scale of 0.5, so 200 by 100
        // becomes 100 by 50.
        Bitmap fit = ScreenUtils.scaleKeepAspect(src, 0, 50);
        assertEquals(100, fit.getWidth());
        assertEquals(50, fit.getHeight());
        Bitmap crop = ScreenUtils.centerCrop(src, 60, 60);
        assertEquals(60, crop.getWidth());
        assertEquals(60, crop.getHeight());
    }

    @Test
    public void cachedImageIsKeptOnDisk() {
        Bitmap image = Bitmap.createBitmap(8, 4, Bitmap.Config.RGB_565);
        ImageCache.getInstance(RuntimeEnvironment.getApplication()).put("http://127.0.0.1/a.jpg", image);
        // Decoding the cache file right after put shows that put has already written the image to
        // disk.
        Bitmap onDisk = BitmapFactory.decodeFile(ImageCache.getCacheFile("http://127.0.0.1/a.jpg").getPath());
        assertEquals(8, onDisk.getWidth());
        assertEquals(4, onDisk.getHeight());
    }
}
