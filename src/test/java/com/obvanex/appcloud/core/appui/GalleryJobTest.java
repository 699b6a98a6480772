package com.obvanex.appcloud.core.appui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.api.Gallery_API;
import com.obvanex.appcloud.core.appui.clazz.CoverFlowGallery;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import host.Host;
import host.PageWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryJobTest {
	static final String IMG = Host.SERVER + "app/img/";

	/** three pictures, cid 1..3, whose link opens in a new window */
	static String pictures(String href) {
		StringBuilder s = new StringBuilder("[");
		String[] desc = {"Blue", "Orange", "Green"};
		for (int i = 1; i <= 3; i++) {
			s.append(i > 1 ? "," : "").append("{\"url\":\"").append(IMG).append("pic").append(i).append(".jpg\",\"small_photo\":\"").append(IMG)
					.append("pic").append(i).append(".jpg\",\"albumName\":\"Album ").append(i).append("\",\"publishTime\":\"2024-06-0").append(i)
					.append("\",\"href\":\"").append(href).append("\",\"target\":\"window\",\"infos\":{\"cid\":\"").append(i).append("\",\"desc\":\"").append(desc[i - 1]).append("\"}}");
		}
		return s.append("]").toString();
	}

	static GalleryManager gallery(Host host) {
		return ((AppcloudActivity) host.top()).apiManager.gallery.mGalleryManager;
	}

	@After
	public void deviceSpinners() {
		// The property is cleared so that later tests in this JVM get the default spinner
		// behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void showsPicturesInEachStyleOpensOneAndSavesIt() throws Exception {
		// a device's Gallery tells its listener of the selection once laid out, with the selected view
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Host.startServer();
		Host host = new Host((Application) RuntimeEnvironment.getApplication());
		host.open();
		// Saving needs mounted external storage; it is removed again below for the failure case.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);   // a device with a memory card
		host.waitMs(1000);
		String seen = host.report();

		// grid above the page: a tap on a picture whose href names a function calls it with the position
		String grid = "{\"style\":1,\"column\":3,\"layout\":2,\"visible\":true,\"content\":" + pictures("onPicture()") + "}";
		host.link("internal:gallery.setStyle(" + grid + ")");
		host.waitMs(300);
		assertEquals(3, gallery(host).plainGallery.getCount());
		host.tap("imageview");
		host.waitMs(200);
		// The first picture is at position 0, so the function receives 0.
		assertTrue(host.report().contains("to the page: javascript:onPicture(0)\n"));
		// viewSinglePic opens the picture alone in a new window, where the page gives the gallery again
		host.js("gallery", "viewSinglePic", 2);
		host.waitMs(1500);
		host.link("internal:gallery.setStyle(" + grid + ")");
		host.waitMs(500);
		seen = host.report();
		assertTrue(seen, seen.contains("| 3/3 |") && seen.contains("| Green"));
		host.back();

		// full-picture pager with a slideshow: each picture shown calls the page with its cid
		host.link("internal:gallery.setStyle({\"style\":2,\"visible\":true,\"visibleNav\":true,\"autoPlayPeriod\":300,\"onSelectedJsFunName\":\"onPicture\",\"content\":"
				+ pictures("") + "})");
		host.waitMs(1000);
		seen = host.report();
		// At 300 ms per picture, one second is long enough for the slideshow to pass cids 1, 2 and
		// 3 in order.
		assertTrue(seen, seen.contains("onPicture(1)\nto the page: javascript:onPicture(2)\nto the page: javascript:onPicture(3)\n"));
		host.link("internal:gallery.pausePreview()");
		assertFalse(gallery(host).pictureGallery.getisPlaying());
		int shown = gallery(host).pictureGallery.getRealSelectedItemPosition();
		host.link("internal:gallery.getPictures({\"onSuccess\":\"show\"})");
		// Position 0 to 2 maps to cid 1 to 3, so the paused position selects the expected infos.
		assertTrue(host.report().contains("javascript:show(" + new String[] {"{\"cid\":\"1\",\"desc\":\"Blue\"}", "{\"cid\":\"2\",\"desc\":\"Orange\"}",
				"{\"cid\":\"3\",\"desc\":\"Green\"}"}[shown] + ")"));
		// a pager in a second window, whose dots built again are three, leaves this one's dots
		ViewGroup overlay = ((AppcloudActivity) host.top()).appLayout.overlayTopLayout;
		host.link("window:" + Host.SERVER + "app/child.html");
		host.waitUntil(() -> (Host.SERVER + "app/child.html").equals(PageWebView.pageOf(host.webView())), 10000);
		host.link("internal:gallery.setStyle({\"style\":2,\"visible\":true,\"visibleNav\":true,\"content\":" + pictures("") + "})");
		host.waitMs(500);
		// One dot per picture: three pictures give three dots.
		assertEquals(3, ((ViewGroup) gallery(host).pictureGallery.showGalleryViewPage().findViewById(R.id.gallery_lin)).getChildCount());
		host.back();
		// Closing the second window must leave the first pager's three dots.
		assertEquals(3, ((ViewGroup) overlay.findViewById(R.id.gallery_lin)).getChildCount());

		// cover flow: the selected cover's album; a tap on it opens its link, a picture's page
		host.link("internal:gallery.setStyle({\"style\":3,\"visible\":true,\"content\":" + pictures(Host.SERVER + "app/photo?cid=2") + "})");
		host.waitMs(500);
		assertTrue(host.report().contains("Album 1 | 2024-06-01"));
		assertEquals(null, overlay.findViewById(R.id.gallery_lin));   // and the cover flow has no pager dots
		CoverFlowGallery cover = gallery(host).coverFlowGallery;
		// Every picture shares the cid=2 href, so tapping position 0 still opens cid 2.
		cover.performItemClick(cover.getSelectedView(), 0, 0);
		host.waitMs(1500);
		// the photo?cid= page: the node layout's gallery in single-picture mode, on the picture of that cid
		seen = host.report();
		assertTrue(seen, seen.contains("| 2/3 |") && seen.contains("| Orange") && seen.contains("page: " + Host.SERVER + "app/photo?cid=2"));
		// and the picture is on the screen, over the page: the orange beside its "2"
		File shot = File.createTempFile("shot", ".png");
		host.shot(shot);
		// The point read lies on the picture shown over the page; the check only needs a strong
		// red and a weak blue.
		int at = BitmapFactory.decodeFile(shot.getPath()).getPixel(40, 235);
		assertTrue(Integer.toHexString(at), Color.red(at) > 200 && Color.blue(at) < 100);
		host.link("internal:gallery.save()");
		assertTrue(host.report().contains("toast: 已保存至相册."));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/爱音乐").listFiles();
		// Exactly one file, so one save writes one picture.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);

		// mistakes the code checks: no card to save to, pictures asked with no JSON, a gallery with no content
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		host.link("internal:gallery.save()");
		assertTrue(host.report().contains("toast: 存储设备已移除."));
		host.back();
		host.report();
		// A bare name that is not JSON gives no callback to the page.
		host.link("internal:gallery.getPictures(show)");
		assertFalse(host.report().contains("to the page"));
		host.js("gallery", "setStyle", "no style");
		// setStyle also accepts its JSON Base64-encoded; NO_WRAP keeps a line break out of the
		// link.
		host.link("internal:gallery.setStyle(" + Base64.encodeToString("{\"style\":1,\"visible\":true,\"content\":[]}".getBytes(), Base64.NO_WRAP) + ")");
		View none = ((AppcloudActivity) host.top()).appLayout.middleMiddleLayout.getChildAt(0);
		// Empty content shows the no-content background in place of a gallery.
		assertEquals(R.drawable.no_content, shadowOf(none.getBackground()).getCreatedFromResId());
	}
}
