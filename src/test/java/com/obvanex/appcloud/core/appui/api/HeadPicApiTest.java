package com.obvanex.appcloud.core.appui.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import com.obvanex.appcloud.activity.CropPictureActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.Host;
import host.MediaImages;
import host.MediaScanner;
import host.PageWebView;

/** J22: the avatar popup, a picture from the picker or the camera, cropped in the frame, uploaded, its path to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebView.class, MediaImages.class, MediaScanner.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeadPicApiTest {
	// %s is the path on the stub server the cropped picture is uploaded to. "nowhere" has no
	// handler behind it.
	static final String GET_INFO = "internal:headpic.getInfo({\"callback\":\"onHead\",\"upload_path\":\"" + Host.SERVER + "%s\"})";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** "确定" on the crop screen: the size of the picture the server got, from the path given to the page, or what was seen */
	private static String sure(Host host) throws Exception {
		host.tap("确定");
		// Waits up to 10 s for the crop screen to close after the upload.
		for (int i = 0; i < 100 && host.top() instanceof CropPictureActivity; i++) {
			host.waitMs(100);
		}
		String seen = host.report();
		Matcher m = Pattern.compile("javascript:onHead\\('([^']*)'\\)").matcher(seen);
		// No onHead call, so the report is given back for the caller to search.
		if (!m.find()) {
			return seen;
		}
		// Reads the uploaded picture back from the path the page got, to measure it.
		InputStream in = new URL(m.group(1)).openStream();
		Bitmap b = BitmapFactory.decodeStream(in);
		in.close();
		return b.getWidth() + "x" + b.getHeight();
	}

	/** fingers on the crop screen's picture, an x,y pair each */
	private static void touch(Host host, int action, float... xy) {
		// Pointer ids 0..n-1 follow the pairs' order. Every event carries all pointers, as Android
		// sends them.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		((CropPictureActivity) host.top()).imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void cropsAPickedOrTakenPictureUploadsItAndGivesThePagePath() throws Exception {
		Host.startServer();
		Host host = new Host((Application) RuntimeEnvironment.getApplication());
		host.open();
		for (int i = 0; i < 100 && host.webView() == null; i++) {
			host.waitMs(100);
		}
		host.report();
		java.io.File drawing = CameraApiTest.picture(tmp.newFile("drawing.png"), 300, 400, Bitmap.CompressFormat.PNG);
		java.io.File photo = CameraApiTest.picture(tmp.newFile("photo.jpg"), 640, 480, Bitmap.CompressFormat.JPEG);

		// picked, fitted to the 320x470 screen (320x427): the frame's 256x256 square is uploaded
		host.link(String.format(GET_INFO, "app"));
		host.tap("从相册选择");
		assertTrue(host.report().contains("to another app: android.intent.action.GET_CONTENT"));
		host.answer(drawing);
		// 300x400 fitted to 320 wide is 320x427, larger both ways than the 256x256 frame, so the
		// whole frame is filled and uploaded.
		assertEquals("256x256", sure(host));

		// taken (320x240 on screen), dragged 100 px right: only what lies in the frame (x 100..288) is uploaded
		host.link(String.format(GET_INFO, "app"));
		host.tap("拍照");
		host.answer(photo);
		touch(host, MotionEvent.ACTION_DOWN, 100, 200);
		touch(host, MotionEvent.ACTION_MOVE, 200, 200);
		touch(host, MotionEvent.ACTION_UP, 200, 200);
		// The 256 px frame is centred in the 320 px screen, at x 32..288. The photo moved to x
		// 100..420 covers 100..288, which is 188 px, plus all of its 240 px height.
		assertEquals("188x240", sure(host));

		// picked and pinched to half its size around the middle: the whole 160x213 picture lies in the frame
		host.link(String.format(GET_INFO, "app"));
		host.tap("从相册选择");
		host.answer(drawing);
		// The second finger's index goes in the action's pointer-index bits.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(host, MotionEvent.ACTION_DOWN, 60, 235);
		// Fingers 200 px apart close to 100 px apart around x 160, so the scale halves: 320x427
		// becomes 160x213, smaller than the frame.
		touch(host, MotionEvent.ACTION_POINTER_DOWN | second, 60, 235, 260, 235);
		touch(host, MotionEvent.ACTION_MOVE, 110, 235, 210, 235);
		touch(host, MotionEvent.ACTION_POINTER_UP | second, 110, 235, 210, 235);
		touch(host, MotionEvent.ACTION_UP, 110, 235);
		assertEquals("160x213", sure(host));

		// an upload path with no server behind it: the empty reply gives the toast, the page hears nothing
		host.link(String.format(GET_INFO, "nowhere"));
		host.tap("从相册选择");
		host.answer(drawing);
		String seen = sure(host);
		assertTrue(seen, seen.contains("toast: 上传失败") && !seen.contains("onHead"));

		// a picture that cannot be opened: back on the page, nothing uploaded
		host.link(String.format(GET_INFO, "app"));
		host.tap("从相册选择");
		host.answer(new java.io.File(tmp.getRoot(), "gone.png"));
		seen = host.report();
		// The crop screen never opens, and the main activity is on top again.
		assertTrue(seen, seen.startsWith("activity: AppMain") && !seen.contains("onHead"));

		// no memory card for the camera's photo; the popup's cancel
		host.card(false);
		host.link(String.format(GET_INFO, "app"));
		host.tap("拍照");
		seen = host.report();
		assertTrue(seen, seen.contains("toast: 请插入内存卡") && !seen.contains("to another app"));
		host.link(String.format(GET_INFO, "app"));
		host.tap("取消");
		// Cancel closes the popup, and no other app is asked.
		assertNull(host.findView("拍照"));
		assertTrue(!host.report().contains("to another app"));
	}
}
