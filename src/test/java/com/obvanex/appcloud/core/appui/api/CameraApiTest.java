package com.obvanex.appcloud.core.appui.api;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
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

/** J21: a page asks for a picture from the camera or the picker and gets it scaled, as base64 JPEG, or a failure. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebView.class, MediaImages.class, MediaScanner.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraApiTest {
	// A fresh folder for each test, removed after it.
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a picture file of the given size and format, as a camera or a gallery holds it */
	static File picture(File f, int w, int h, Bitmap.CompressFormat format) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(f);
		// Only size and format matter here. The colour and quality 90 just give a decodable file.
		b.compress(format, 90, out);
		out.close();
		return f;
	}

	/** the script sent to the page after the answer, with its dataurl decoded to "WxH" */
	private static String answer(Host host, File file) throws Exception {
		host.answer(file);
		String sent = host.report();
		Matcher m = Pattern.compile("\"dataurl\":\"([^\"]*)\"").matcher(sent);
		// With no dataurl (a failure or a cancel), the whole report is given back for the caller
		// to search.
		if (!m.find()) {
			return sent;
		}
		// JSON escapes each / as \/, which Base64 would not read, so that is undone before
		// decoding.
		byte[] jpeg = Base64.decode(m.group(1).replace("\\/", "/"), Base64.DEFAULT);
		Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// A JPEG's first byte is 0xff, so " jpeg" marks the sent format. The base64 text is
		// replaced by the decoded size, as "320x240 jpeg".
		return sent.replace(m.group(1), b.getWidth() + "x" + b.getHeight() + (jpeg[0] == (byte) 0xff ? " jpeg" : ""));
	}

	@Test
	public void takesOrPicksAPictureAndGivesItToThePage() throws Exception {
		Host.startServer();
		Host host = new Host((Application) RuntimeEnvironment.getApplication());
		host.open();
		// Waits up to 100 × 100 ms for the first page's WebView.
		for (int i = 0; i < 100 && host.webView() == null; i++) {
			host.waitMs(100);
		}
		// The report so far is read and dropped, so later checks see only what these calls bring.
		host.report();
		File photo = picture(tmp.newFile("photo.jpg"), 640, 480, Bitmap.CompressFormat.JPEG);
		File drawing = picture(tmp.newFile("drawing.png"), 300, 400, Bitmap.CompressFormat.PNG);

		// the camera writes its photo where the app asked; the page gets it fitted in 320x320, stored in MediaStore
		host.link("internal:camera.getPicture({\"onSuccess\":\"ok\",\"onFail\":\"no\",\"sourceType\":\"CAMERA\",\"targetWidth\":320,\"targetHeight\":320,\"quality\":80})");
		assertTrue(host.report().contains("to another app: android.media.action.IMAGE_CAPTURE"));
		// 640x480 fitted in 320x320 keeps its ratio and is halved to 320x240.
		assertTrue(answer(host, photo).matches("(?s).*javascript:ok\\(\\{\"fileuri\":\"content:\\\\/\\\\/media\\\\/external\\\\/images\\\\/media\\\\/\\d+\",\"dataurl\":\"320x240 jpeg\"}\\).*"));

		// the picker answers with the file's Uri; the picture is fitted in the screen and sent as JPEG whatever was asked
		host.link("internal:camera.getPicture({\"onSuccess\":\"ok\",\"onFail\":\"no\",\"sourceType\":\"PHOTOLIBRARY\",\"destinationType\":\"FILE_URI\",\"encodingType\":\"PNG\"})");
		// 300x400 fitted to the 320 px wide screen gives 400 × 320 / 300 = 426.7, sent as 320x426,
		// and as JPEG though PNG was asked.
		assertTrue(answer(host, drawing).contains("javascript:ok({\"fileuri\":\"" + ("file://" + drawing).replace("/", "\\/") + "\",\"dataurl\":\"320x426 jpeg\"})"));

		// what the camera left is no picture; cancels; a callback that is no function name is not called
		host.link("internal:camera.getPicture({\"onSuccess\":\"ok\",\"onFail\":\"no\"})");
		File notes = tmp.newFile("notes.jpg");
		// An empty file: the camera wrote nothing decodable.
		new FileOutputStream(notes).close();
		assertTrue(answer(host, notes).contains("javascript:no({\"message\":\"Error capturing image.\"})"));
		host.link("internal:camera.getPicture({\"onSuccess\":\"ok\",\"onFail\":\"no\"})");
		assertTrue(answer(host, null).contains("javascript:no({\"message\":\"Camera cancelled.\"})"));
		host.link("internal:camera.getPicture({\"onSuccess\":\"ok\",\"onFail\":\"no\",\"sourceType\":\"PHOTOLIBRARY\"})");
		assertTrue(answer(host, null).contains("javascript:no({\"message\":\"Selection cancelled.\"})"));
		// a picked file that cannot be opened, or is no picture, only fails
		for (File picked : new File[] {new File(tmp.getRoot(), "gone.jpg"), notes}) {
			host.link("internal:camera.getPicture({\"onSuccess\":\"ok\",\"onFail\":\"no\",\"sourceType\":\"PHOTOLIBRARY\"})");
			String sent = answer(host, picked);
			assertTrue(sent, sent.contains("javascript:no({\"message\":\"Error retrieving image.\"})") && !sent.contains("javascript:ok("));
		}
		host.js("camera", "getPicture", "{\"onSuccess\":\"alert(document.cookie)\",\"sourceType\":\"PHOTOLIBRARY\"}");
		assertTrue(answer(host, drawing).contains("to the page: javascript:({\"fileuri\""));
	}
}
