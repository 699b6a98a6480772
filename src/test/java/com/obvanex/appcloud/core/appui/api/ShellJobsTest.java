package com.obvanex.appcloud.core.appui.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TableRow;
import android.widget.TextView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.AppMain;
import com.obvanex.appcloud.core.appui.beans.KeyValueHolder;
import com.obvanex.appcloud.core.appui.clazz.SideMenuAdapter;
import com.obvanex.appcloud.core.layout.AdsView;
import com.obvanex.appcloud.core.layout.AppLayoutView;
import com.obvanex.appcloud.core.layout.TabButton;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.LayoutConfig;
import com.obvanex.appcloud.util.LayoutStyle;

import host.Host;
import host.PageWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The shell's own jobs from the start, as a user reaches them: links by scheme and target, tabs with their "new
 * content" dot, windows that answer their opener, back and exit, refresh and "load more", restyling from the page,
 * messages and popups, hand-offs to other apps and the network error page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class ShellJobsTest {
	/**
	 * HOME is the first page open() waits for.
	 */
	private static final String S = Host.SERVER + "app/", HOME = S + "index.html?appid=6091";
	/**
	 * Every report read by saw() is kept here and never cleared, so a later saw() also matches
	 * text reported earlier in the same test.
	 */
	private final StringBuilder seen = new StringBuilder();
	private Host host;

	/**
	 * Waits up to 20 s for the home page.
	 */
	private void open() throws Exception {
		Host.startServer();
		host = new Host((Application) RuntimeEnvironment.getApplication());
		host.open();
		until(() -> HOME.equals(page()));
	}

	/** a TipToast shows its toast again and again from a timer thread for its duration (2 s): let it end */
	@After
	public void toastsEnd() throws Exception {
		Thread.sleep(2500);
	}

	/**
	 * Polls up to 200 × 100 ms, 20 s, and returns the last check, so callers can assert on it or
	 * only wait.
	 */
	private boolean until(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			host.waitMs(100);
		}
		return done.getAsBoolean();
	}

	private String page() {
		// null while no WebView is shown yet.
		return host.webView() == null ? null : PageWebView.pageOf(host.webView());
	}

	private boolean saw(String what) throws Exception {
		return until(() -> seen.append(host.report()).indexOf(what) >= 0);
	}

	private void go(String link, String expectedPage) throws Exception {
		host.link(link);
		assertTrue(expectedPage + " after " + link, until(() -> expectedPage.equals(page())));
	}

	private AppcloudActivity top() {
		return (AppcloudActivity) host.top();
	}

	/**
	 * Gathers views of the type from every window, popups and dialogs included.
	 */
	private static <T extends View> List<T> shown(Class<T> type) {
		List<T> all = new ArrayList<T>();
		for (View root : Host.windows()) {
			Host.collect(root, type, all);
		}
		return all;
	}

	/**
	 * Footer tabs are the TabButtons that sit in a TableRow, found by their style text; null if
	 * there is none.
	 */
	private static TabButton footerTab(String text) {
		for (TabButton b : shown(TabButton.class)) {
			if (b.getParent() instanceof TableRow && text.equals(b.getStyle().text)) {
				return b;
			}
		}
		return null;
	}

	/**
	 * The tab's second child holds the dot, so any child in it means the dot shows.
	 */
	private static boolean dotted(TabButton tab) {
		return ((ViewGroup) tab.getChildAt(1)).getChildCount() > 0;
	}

	/** a finger put on the view, moved from one height to another, and lifted */
	private void swipe(View v, float fromY, float toY) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, fromY, 0));
		// Ten moves 10 ms apart, then 300 ms after lifting for the page to act.
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 5, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 5, toY, 0));
		host.waitMs(300);
	}

	/**
	 * from and to are fractions of the page's height. 0.1 to 0.9 pulls down to refresh; 0.9 to 0.1
	 * pushes up for more.
	 */
	private void pull(float from, float to) throws Exception {
		View page = top().appLayout.browserView.currentView;
		swipe(page, from * page.getHeight(), to * page.getHeight());
	}

	@Test
	public void linksByTargetAndTabs() throws Exception {
		// the Music tab was read before its page changed on the server: the datalist check puts a dot on it
		RuntimeEnvironment.getApplication().getSharedPreferences("webcache_timestamp", 0).edit()
				.putString("music.html", "2000-01-01 00:00:00").commit();
		// commit() above writes at once, so the stored time is there when open() starts the app.
		open();
		WebView home = host.webView();
		assertTrue(until(() -> dotted(footerTab("Music"))));

		host.link("javascript:show('ran')");
		assertTrue(saw("to the page: javascript:show('ran')"));
		host.link("internal:layout.setTitle(Hello)");
		assertNotNull(host.findView("Hello"));
		host.link("tel:10086");
		assertTrue(saw("to another app: android.intent.action.VIEW tel:10086"));
		go("window:" + S + "child.html", S + "child.html");
		assertFalse(top() instanceof AppMain);
		host.back();
		until(() -> top() instanceof AppMain);

		// a footer tab opens its page in a WebView of its own, refreshed as the server said, and loses its dot
		host.tap("Music");
		until(() -> (S + "music.html").equals(page()));
		WebView music = host.webView();
		// Each footer tab keeps its own WebView, and switching back gives the same instance.
		assertNotSame(home, music);
		assertTrue(until(() -> shadowOf(music).getReloadInvocations() > 0 && !dotted(footerTab("Music"))));
		host.tap("Home");
		until(() -> HOME.equals(page()));
		assertSame(home, host.webView());
		host.tap("Music");
		until(() -> (S + "music.html").equals(page()));
		assertSame(music, host.webView());

		go("self:" + S + "more.html", S + "more.html");
		// self: loads in the current WebView.
		assertSame(music, host.webView());
		// a built-in layout only dresses the window: the download manager over a hidden page
		host.link("node:downloader_layout");
		// The download manager's 视频 tab shows, while more.html stays the loaded page underneath.
		assertTrue(until(() -> host.findView("视频") != null && !music.isShown()));
		assertEquals(S + "more.html", page());
		// auto: keeps video.html in the main window but gives child.html a window of its own.
		go("auto:" + S + "video.html", S + "video.html");
		assertTrue(top() instanceof AppMain);
		go("auto:" + S + "child.html", S + "child.html");
		assertFalse(top() instanceof AppMain);
		host.back();
		until(() -> top() instanceof AppMain);

		// the header's menu button slides the side menu out
		for (TabButton b : shown(TabButton.class)) {
			if ("internal:sidemenu.showOrHideSidebar()".equals(b.getStyle().href)) {
				// Down and up at the same spot make a tap on the menu button.
				swipe(b, 5, 5);
			}
		}
		View screen = top().getWindow().getDecorView();
		assertTrue(until(() -> {   // frames drawn as time passes carry the menu's slide along
			screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
			return top().apiManager.sideMenu.isSlideMenuOut();
		}));
		// and a view put in the right region shows there
		TextView right = new TextView(top());
		top().appLayout.addViewToRegion(AppLayoutView.rightTag, -1, right);
		assertTrue(right.isShown());

		// a second window's side menu has buttons of its own; this window's keeps its own
		go("window:" + S + "more.html", S + "more.html");
		host.back();
		until(() -> top() instanceof AppMain);
		// This window's side-menu grid is told apart by its root view. Its first entry's view was
		// made with this activity, not the second window's.
		GridView menu = shown(GridView.class).stream().filter(g -> g.getAdapter() instanceof SideMenuAdapter && g.getRootView() == screen).findFirst().get();
		assertSame(top(), ((View) menu.getAdapter().getItem(0)).getContext());
	}

	@Test
	public void windowsAnswerAndBackExits() throws Exception {
		open();
		String child = "internal:page.open({\"href\":\"" + S + "child.html\",\"onCallback\":\"onChild\"})";
		go(child, S + "child.html");
		host.link("internal:page.setReturn({\"picked\":\"Morning\"})");
		host.link("internal:layout.goBack()");
		// setReturn keeps the value, and going back hands it to the opener's onCallback.
		assertTrue(saw("to the page: javascript:onChild({\"picked\":\"Morning\"})"));
		go(child, S + "child.html");
		// popwindow.setReturn with finishActivity reaches the same callback, with a bare string.
		host.link("internal:popwindow.setReturn(Evening)");
		host.link("internal:webview.finishActivity()");
		assertTrue(saw("to the page: javascript:onChild(Evening)"));

		go("window:" + S + "child.html", S + "child.html");
		go("window:" + S + "child.html?second=1", S + "child.html?second=1");
		host.link("internal:layout.goBackToMain()");
		// goBackToMain closes both child windows at once.
		assertTrue(until(() -> host.activities.size() == 1) && host.top() instanceof AppMain);
		// a rightward swipe across a window's header goes back
		go("window:" + S + "child.html", S + "child.html");
		host.swipe("layout_top", false);
		assertTrue(until(() -> host.activities.size() == 1) && host.top() instanceof AppMain);

		// back: first the page's own history, then a warning, then a second press closes the app
		go("self:" + S + "more.html", S + "more.html");
		host.back();
		assertTrue(until(() -> HOME.equals(page())));
		host.back();
		// With the page's history used up on HOME, back only warns.
		assertTrue(saw("toast: 再按一次退出程序"));
		assertTrue(host.top() instanceof AppMain);
		host.back();
		// The next back closes every activity.
		assertTrue(until(() -> host.activities.isEmpty()));

		open();
		// Confirming the exit dialog ends the app the same way.
		host.link("internal:layout.setDialog({\"type\":\"_CONFIRM\"})");
		assertNotNull(host.findView("确定要退出吗？"));
		host.tap("确定");
		assertTrue(until(() -> host.activities.isEmpty()));
	}

	@Test
	public void refreshLoadMoreAndRestyle() throws Exception {
		open();
		WebView web = host.webView();
		host.link("internal:webview.refresh()");
		// refresh reloads once and stays on HOME.
		assertTrue(until(() -> shadowOf(web).getReloadInvocations() == 1) && HOME.equals(page()));
		host.link("internal:webview.set(" + S + "more.html)");
		// After set, refresh loads more.html instead.
		go("internal:webview.refresh()", S + "more.html");
		pull(0.1f, 0.9f);
		// Pulling down reloads, making 2 in all. With pull-to-refresh off, the same pull leaves it
		// at 2.
		assertEquals(2, shadowOf(web).getReloadInvocations());
		host.link("internal:webview.disablePullToRefresh()");
		pull(0.1f, 0.9f);
		assertEquals(2, shadowOf(web).getReloadInvocations());
		host.link("internal:webview.onRefreshComplete()");
		// After onRefreshComplete, mode 2 turns a push up into a call to the page's viewmore('').
		host.js("webview", "setPullToRefreshMode", 2);
		pull(0.9f, 0.1f);
		assertTrue(saw("to the page: javascript:viewmore('')"));

		host.link("internal:layout.setTitle(Hello)");
		host.link("internal:layout.setButton([{\"context\":2,\"viewId\":2,\"text\":\"Songs\"}])");
		assertTrue(until(() -> host.findView("Songs") != null) && host.findView("Hello") != null);
		// viewId 3 is added beside viewId 2. A missing local icon still leaves a button showing
		// its text.
		host.link("internal:layout.setButton([{\"context\":2,\"viewId\":3,\"text\":\"Clips\",\"icon\":\"local:nosuch\"}])");
		assertTrue(until(() -> host.findView("Clips") != null) && host.findView("Songs") != null);
		// Context 1, viewId 3 is the title, so getButton returns its text and also sends it to the
		// page's show.
		assertEquals("{\"text\":\"Hello\"}", host.js("layout", "getButton", "{\"gps\":{\"context\":1,\"viewId\":3},\"props\":[\"text\"],\"onSuccess\":\"show\"}"));
		assertTrue(saw("to the page: javascript:show({\"text\":\"Hello\"})"));
		host.link("internal:layout.setToolbar([{\"identifier\":1,\"content\":[{\"viewId\":3,\"text\":\"Bar\"}]}])");
		assertTrue(until(() -> host.findView("Bar") != null));
		host.link("internal:menupanel.showPopup()");
		until(() -> host.findView("Exit") != null);
		// One menu is shown, so there is exactly one Exit entry.
		assertEquals(1, shown(TextView.class).stream().filter(v -> "Exit".contentEquals(v.getText())).count());
		host.tap("Refresh");   // a row is where a finger reaches it
		// The tapped Refresh makes the third reload.
		assertTrue(until(() -> shadowOf(web).getReloadInvocations() == 3));
		// restyled while shown, a menu of two rows shows each row's own entries
		host.link("internal:menupanel.showPopup()");
		assertTrue(until(() -> host.findView("Exit") != null));
		host.link("internal:layout.setToolbar([{\"identifier\":3,\"row\":2,\"column\":2,\"content\":[{\"viewId\":1,\"text\":\"Refresh\"},"
				+ "{\"viewId\":2,\"text\":\"Downloads\"},{\"viewId\":3,\"text\":\"Exit\"},{\"viewId\":4,\"text\":\"Help\",\"border\":[1,4]}]}])");
		assertTrue(until(() -> host.findView("Help") != null));
		// The restyled menu replaces the one shown, so Refresh appears once, not twice.
		assertEquals(1, shown(TextView.class).stream().filter(v -> "Refresh".contentEquals(v.getText())).count());
		host.back();
		host.link("internal:loadingbar.showLoadingBar()");
		assertEquals(View.VISIBLE, top().appLayout.loadingBar.getVisibility());
		host.link("internal:loadingbar.hideLoadingBar()");
		assertEquals(View.GONE, top().appLayout.loadingBar.getVisibility());
		host.link("internal:splash.initStartAnim()");
		assertTrue(top().apiManager.splash.isShowing());
		host.link("internal:splash.stopStartAnim()");
		assertFalse(top().apiManager.splash.isShowing());
		host.link("internal:splash.initStartAnim()");
		Splash_API splash = top().apiManager.splash;
		// The second stop comes before the main thread has run the first. 50 ms later the splash
		// must be hidden.
		Thread script = new Thread(() -> {   // a script's quick calls, before the first stop has run
			splash.stopStartAnim();
			splash.setProgress(50);
			splash.stopStartAnim();
		});
		script.start();
		script.join();
		host.waitMs(50);
		assertFalse(splash.isShowing());

		// a page's layout: background picture under a mask, a dark page, an ad strip the page can hide
		go("self:" + S + "look.html", S + "look.html");
		assertTrue(until(() -> top().appLayout.getBackground() instanceof BitmapDrawable && host.findView("Look") != null));
		// restyled without a picture before the picture of the style before came: it stays without
		top().apiManager.ui.setBackground("{\"bgimage\":\"" + S + "img/pic2.jpg?late=1\"}");
		top().apiManager.ui.setBackground("{\"mask\":\"#ff336699\"}");
		host.waitMs(1500);
		assertFalse(top().appLayout.getBackground() instanceof BitmapDrawable);
		assertEquals(0xff000000, shadowOf(web).getBackgroundColor());
		AdsView ad = shown(AdsView.class).get(0);
		assertEquals(View.VISIBLE, ad.getVisibility());
		host.link("internal:adview.hideAdsView()");
		assertEquals(View.GONE, ad.getVisibility());

		// a page off the app's server gets the external-link layout; a layout without an ad strip or a downloader drops
		// those of the layout it is merged over
		go("self:http://localhost:18090/app/child.html", "http://localhost:18090/app/child.html");
		assertTrue(until(() -> host.findView("Web") != null));
		Map<Integer, LayoutConfig> under = new HashMap<Integer, LayoutConfig>();
		under.put(AppConfig.typeCode13, new LayoutConfig());
		under.put(AppConfig.typeCode15, new LayoutConfig());
		// A page layout of "{}" names neither typeCode13 nor typeCode15, so merging drops both
		// from under.
		KeyValueHolder page = new KeyValueHolder();
		page.setValue("{}");
		LayoutStyle.mergeLayout(under, page);
		assertFalse(under.containsKey(AppConfig.typeCode13) || under.containsKey(AppConfig.typeCode15));
	}

	@Test
	public void messagesHandOffsAndErrorPage() throws Exception {
		open();
		// a picture the network does not give shows the error page until it comes and the page retries
		File late = new File("stubs/server/site/app/img/late-for-test.jpg");
		try {
			host.link("internal:gallery.setStyle({\"style\":2,\"visible\":true,\"content\":[{\"url\":\"" + S + "img/" + late.getName() + "\",\"infos\":{\"cid\":\"9\"}}]})");
			// The picture failing to load turns the page to the error asset.
			assertTrue(until(() -> "file:///android_asset/error.html".equals(page())));
			host.js("errHelper", "setNetConnect");
			assertTrue(saw("to another app: android.settings.WIFI_SETTINGS"));
			Files.copy(new File("stubs/server/site/app/img/pic1.jpg").toPath(), late.toPath());
			host.js("errHelper", "refresh");
			// 2 s for the retried load to reach HOME.
			host.waitMs(2000);
			assertEquals(HOME, page());
			messagesAndHandOffs();
			// shown again, the error page outlives the window's re-creation (the system's, for a new language or after ending the app)
			host.link("internal:gallery.setStyle({\"style\":2,\"visible\":true,\"content\":[{\"url\":\"" + S + "img/none-for-test.jpg\",\"infos\":{\"cid\":\"9\"}}]})");
			assertTrue(until(() -> "file:///android_asset/error.html".equals(page())));
			host.waitMs(2000);   // the gallery's loads have ended
			// Recreating the main activity while the error page shows must leave AppMain on top.
			host.activities.get(0).recreate();
			host.settle();
			assertTrue(host.top() instanceof AppMain);
		} finally {
			late.delete();
		}
	}

	private void messagesAndHandOffs() throws Exception {
		host.link("internal:layout.setDialog({\"type\":\"_ALERT\",\"message\":\"Saved\"})");
		assertTrue(saw("toast: Saved"));
		host.js("dialog", "confirm", "iMusic", "Sure?", "onOk", "onCancel");
		host.tap("取消");
		assertTrue(saw("to the page: javascript:onCancel()"));
		host.js("dialog", "alert", "iMusic", "Hello", "Fine", "onFine");
		host.tap("Fine");
		assertTrue(saw("to the page: javascript:onFine()"));
		go("internal:popwindow.show(" + S + "child.html)", S + "child.html");
		host.js("popwindow", "setData", "hello");
		assertEquals("hello", host.js("popupData", "getData"));
		host.js("popwindow", "close");
		assertTrue(until(() -> HOME.equals(page())) && !top().apiManager.popupWindow.popupWindow.isShowing());
		go("internal:popwindow.show(" + S + "child.html)", S + "child.html");
		host.back();   // the popup has the key, and closes; the window stays, with no exit toast
		assertTrue(!top().apiManager.popupWindow.popupWindow.isShowing() && !host.report().contains("再按一次退出程序"));

		// other apps: nothing on the device opens the page at first, then a browser does
		host.link("external:" + S + "child.html");
		// No activity handles a VIEW of http yet, so the toast names the whole link.
		assertTrue(saw("toast: 您的手机无法处理:external:" + S + "child.html"));
		// A browser is registered with a VIEW filter for http and a launcher MAIN filter. The
		// link, the apk, isinstalled and start below all resolve to it.
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, web);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, launcher);
		host.link("external:" + S + "child.html");
		assertTrue(saw("to another app: android.intent.action.VIEW " + S + "child.html"));
		// util.download hands the apk address to another app as a VIEW.
		host.link("internal:util.download(" + S + "app.apk)");
		assertTrue(saw("to another app: android.intent.action.VIEW " + S + "app.apk"));
		assertEquals(true, host.js("util", "isinstalled", "com.android.browser"));
		assertEquals(false, host.js("util", "isinstalled", "no.such.app"));
		host.link("internal:util.start(com.android.browser)");
		assertTrue(saw("to another app: android.intent.action.MAIN"));
		host.js("util", "start", "no.such.app");   // nothing to start
		// The share goes through the system chooser.
		host.js("util", "showShareDialog", "iMusic", "Listen with me");
		assertTrue(saw("to another app: android.intent.action.CHOOSER"));
	}
}
