/*
 * Drives the page's share job through a Host and checks what leaves the app and what the page
 * hears back. The first test opens the jobs page with User_APITest.openMore and installs
 * PlatformAnswer. Before each link it sets PlatformAnswer's static platform and code to choose the
 * outcome. sheetText reads and then clears host.outside, so each check sees only the intents sent
 * since the previous call. The second test starts WXEntryActivity once for each answer code and
 * reads the latest toast.
 */
package com.obvanex.appcloud.core.appui.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.obvanex.appcloud.app_imusicapp6091.wxapi.WXEntryActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.PlatformAnswer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import host.PageWebView;

/**
 * A share from a page or the share bar goes to the share sheet; the page's callback and the toasts follow the
 * platform's answer, and WeChat's answer shows its toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class UmengShare_APITest {

	/**
	 * The share content as a page sends it: the text, the page, download, image and music links
	 * the sheet must carry, and callback_fun, which names the page function called back after a
	 * share.
	 */
	private static final String SHARE = "internal:uMengShare.setContent({\"message\":\"Listen\",\"title\":\"iMusic\",\"url\":\""
			+ Host.SERVER + "app/index.html\",\"downloadurl\":\"" + Host.SERVER + "app/app.apk\",\"img_url\":\"" + Host.SERVER
			+ "app/img/music.png\",\"callback_fun\":\"onShared\",\"type\":2,\"musiccontent\":{\"play_url\":\"" + Host.SERVER
			+ "app/media/song1.mp3\",\"author\":\"Lan\",\"title\":\"Morning\"}})";

	@Test
	public void shareGoesToTheSheetAndThePageHearsOfTheOutcome() throws Exception {
		Host host = User_APITest.openMore();
		PlatformAnswer.install("com.umeng.share");
		// With a null platform no answer comes back, so this first share produces only the sheet,
		// and the page and the toasts stay silent.
		PlatformAnswer.platform = null;
		host.link(SHARE);
		host.waitMs(800);
		String sent = sheetText(host);
		assertTrue(sent, sent.contains("Listen") && sent.contains("app/index.html") && sent.contains("app/media/song1.mp3"));
		String seen = host.report();
		assertFalse(seen, seen.contains("toast:") || seen.contains("onShared"));   // the sheet does not tell

		host.tap("Share");   // the share bar of the page's layout
		assertTrue(sheetText(host).startsWith("Listen"));
		// An empty argument opens no sheet, so host.outside, cleared by the sheetText call above,
		// stays empty.
		host.js("uMengShare", "setContent", "");   // nothing to share
		assertTrue(host.outside.isEmpty());
		// Drains the report so the next share's checks see only their own output.
		host.report();

		// PlatformAnswer's fields are static and persist across links, so each outcome is set
		// before its share.
		PlatformAnswer.platform = SHARE_MEDIA.QQ;
		PlatformAnswer.code = 200;
		host.link(SHARE);
		host.waitMs(300);
		seen = host.report();
		assertTrue(seen, seen.contains("to the page: javascript:onShared('')") && seen.contains("toast: 分享成功"));
		// The same code 200 under SINA still calls the page back but shows no toast, so the toast
		// depends on the platform as well as on the code.
		PlatformAnswer.platform = SHARE_MEDIA.SINA;
		host.link(SHARE);
		host.waitMs(300);
		seen = host.report();
		assertTrue(seen, seen.contains("onShared('')") && !seen.contains("toast:"));
		PlatformAnswer.platform = SHARE_MEDIA.QQ;
		// A code other than 200 shows the failure toast and does not call the page back.
		PlatformAnswer.code = 40002;
		host.link(SHARE);
		host.waitMs(300);
		seen = host.report();
		assertTrue(seen, seen.contains("toast: 分享失败") && !seen.contains("onShared"));
		// Reset so the static answer does not carry into other tests run in the same JVM.
		PlatformAnswer.platform = null;
	}

	/** the text of the share sheet the app opened last */
	private static String sheetText(Host host) {
		// Takes the last intent sent, so the newest sheet wins. An empty list throws
		// IndexOutOfBoundsException here.
		Intent sheet = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
		Intent send = sheet.getParcelableExtra(Intent.EXTRA_INTENT);
		// Clearing here means the next check on host.outside sees only what follows.
		host.outside.clear();
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void weChatsAnswerShowsItsToastAndCloses() {
		// codes[i] pairs with toasts[i]. Each code gets a fresh WXEntryActivity started with that
		// errcode extra.
		int[] codes = {0, -2, -4, -3};
		String[] toasts = {"发送成功", "分享取消", "分享失败", "出现异常"};
		for (int i = 0; i < codes.length; i++) {
			Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
					.putExtra("_wxapi_baseresp_errcode", codes[i]);
			Activity a = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
			// Runs the posted main-looper work so the toast exists before it is read.
			ShadowLooper.idleMainLooper();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			// For every code the activity finishes itself after its toast.
			assertTrue(a.isFinishing());
		}
	}
}
