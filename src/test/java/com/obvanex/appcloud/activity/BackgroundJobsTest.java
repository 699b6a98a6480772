package com.obvanex.appcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.fenberen.imuapp.app.MusicApplication;
import com.obvanex.appcloud.app_imusicapp6091.CrashHandler;
import com.obvanex.appcloud.core.layout.TabButton;
import com.obvanex.appcloud.core.layout.cache.WebviewCacheNotifier;
import com.obvanex.appcloud.network.NetworkUtils;
import com.obvanex.appcloud.util.AssetConfig;
import com.obvanex.appcloud.util.SiteServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import host.Host;
import host.PageWebView;
import host.ReceiverContext;
import standin.StandInServer;

/** The hourly push poll and its notifications; the statistics beacon; the tabs' freshness check and its pace; the crash report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebView.class, ReceiverContext.class})
public class BackgroundJobsTest {

	// JUnit makes a new instance for each test method, so each test gets its own Host over the
	// shared application.
	private final Host host = new Host((Application) RuntimeEnvironment.getApplication());

	private void open() throws Exception {
		// The server is started before the window opens, because the first page load goes to it.
		Host.startServer();
		host.open();
		// This allows up to 30 s for the first page load to be reported.
		host.waitFor("page: http", 30000);
	}

	/** the hour passes, and with it the push alarm the window armed; what a user saw meanwhile */
	private String poll() throws Exception {
		// The report is read before the wait, so the text returned covers what was shown both
		// before and after the hour.
		String seen = host.report();
		// This is one hour in milliseconds, the same interval the rescheduled alarm is checked for
		// below.
		host.waitMs(3600 * 1000L);
		return seen + host.waitFor("notification", 3000);
	}

	@Test
	public void pushShowsNewMessagesAndTheirTapsLeadOn() throws Exception {
		HttpServer server = SiteServer.start(new File("stubs/server/site"));   // its records are this test's
		MusicApplication.setContext(null);   // a new process: the music SDK has been told nothing yet
		MusicApplication.setProperties(null);
		PushService.notifyCounter = 0;   // nor has it shown a notification
		try {
			open();
			String seen = poll();
			assertTrue(seen, seen.contains("notification: 0 New songs | Two new songs in Music\n"));
			// Messages 101 to 104, counted in the records below, give one notification each.
			assertEquals(4, shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
			AlarmManager alarms = (AlarmManager) host.top().getSystemService(Context.ALARM_SERVICE);   // the next poll is an hour on
			// The alarm must start a service and repeat every 3600000 ms.
			assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.operation.isService() && a.interval == 3600 * 1000L));
			String records = StandInServer.records.toString(), site = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
			// With (?s), "." also matches line breaks, so the four ids can sit on separate record
			// lines, but they must come in this order.
			assertTrue(records, records.matches("(?s).*stats msgreceiving.*messageid=101.*messageid=102.*messageid=103.*messageid=104.*"));
			assertTrue(records, records.matches("(?s).*access \\{[^}]*content=index\\.html, [^}]*action=27.*"));   // the home page's node load, counted

			host.notification("New songs", null);   // the column page, here
			assertTrue(host.waitFor(site + "music.html", 10000).contains("page: " + site + "music.html"));
			host.notification("New clip", null);   // the page, in a tab
			assertTrue(host.waitFor(site + "video.html", 10000).contains("page: " + site + "video.html"));
			host.notification("Elsewhere", null);   // the browser
			assertTrue(host.waitFor("to another app", 10000).contains("to another app: android.intent.action.VIEW " + site + "child.html"));
			assertTrue(StandInServer.records.toString().contains("stats msgrefernum"));
			host.notification("Get the app package", "download_app_btn");   // the package
			// This waits up to 20 s, since the package is fetched from the server before the final
			// state shows in notification 3.
			assertTrue(host.waitFor("安装", 20000).contains("notification: 3 Update | 100% | 安装"));

			// The same server data polled again must give no notification, so messages already
			// shown are not shown again.
			assertFalse(poll().contains("notification"));   // nothing new since

			// a reply without "ts" still shows its message; a package the server does not have fails to download
			String bare = "{\"app\":{\"105\":{\"id\":\"105\",\"publictime\":\"2099-01-01 09:00:00\",\"title\":\"Bare\","
					+ "\"content\":\"No time stamp\",\"redirectype\":4,\"redirecturl\":\"" + site + "gone.apk\"}}}";
			// The declared length and the body come from the same UTF-8 bytes, so they always
			// agree, even for non-ASCII text.
			server.createContext("/bare/push", ex -> {
				ex.sendResponseHeaders(200, bare.getBytes("utf-8").length);
				ex.getResponseBody().write(bare.getBytes("utf-8"));
				ex.close();
			});
			AssetConfig.getInstance(host.app).getConfig().put("notification_url", site.replace("/app/", "/bare/push?"));
			assertTrue(poll().contains("Bare | No time stamp"));
			host.notification("No time stamp", "download_app_btn");
			seen = host.waitFor("下载失败", 20000);
			// The new message takes number 4, after 0 to 3, and gone.apk is not on the server, so
			// its progress stays at 0%.
			assertTrue(seen, seen.contains("notification: 4 Bare | 0% | 下载失败"));
		} finally {
			// The server is stopped in finally so its port is freed even when an assertion fails.
			SiteServer.stop(server);
		}
	}

	// This returns null when the tab shows no badge. The named view must have a TabButton
	// ancestor; otherwise the walk ends in an exception rather than null.
	private Object badge(String tab) {
		View v = host.findView(tab);
		while (!(v instanceof TabButton)) {
			v = (View) v.getParent();
		}
		return ReflectionHelpers.getField(v, "badgeView");
	}

	@Test
	public void datalistMarksNewerTabsAndTheNetworkSetsItsPace() throws Exception {
		// Music gets an early stamp and Video a far-future one, so only Music's server data counts
		// as newer. commit() writes the stamps before the window opens.
		host.app.getSharedPreferences("webcache_timestamp", Context.MODE_PRIVATE).edit()
				.putString("music.html", "2000-01-01 00:00:00").putString("video.html", "2999-01-01 00:00:00").commit();
		open();
		host.waitMs(4000);   // the first check comes 3 s after the tabs are made
		assertNotNull(badge("Music"));
		assertNull(badge("Video"));

		String[] kinds = {"4g", "3g", "2g", "wifi"};   // the receiver reads the network through the activity, as on a device
		// Each entry is the value NetworkUtils.getTimeout() returns for the kind at the same
		// index; wifi shares 3g's value.
		int[] paces = {600, 900, 1800, 900};
		for (int i = 0; i < kinds.length; i++) {
			host.network(kinds[i]);
			assertEquals(paces[i], NetworkUtils.getTimeout());
		}
		assertNotNull(ReflectionHelpers.getStaticField(WebviewCacheNotifier.class, "timer"));
		host.network("none");   // offline: no checks, and a new page says so
		assertNull(ReflectionHelpers.getStaticField(WebviewCacheNotifier.class, "timer"));
		host.link("blank:" + Host.SERVER + "app/more.html");
		assertTrue(host.waitFor("toast", 5000).contains("toast: 网络不可用，请检查网络设置"));

		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);   // a kind it has no name for
		// An Ethernet connection is still online, so the check timer must come back.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// settle lets the broadcast reach the receiver before the timer is read.
		host.settle();
		assertNotNull(ReflectionHelpers.getStaticField(WebviewCacheNotifier.class, "timer"));
	}

	private static boolean crash(Throwable t) {
		// handleException is called by reflection; it returns whether the handler took the
		// exception.
		return ReflectionHelpers.callInstanceMethod(CrashHandler.getInstance(), "handleException", ClassParameter.from(Throwable.class, t));
	}

	/** the handler the application installs, in the step uncaughtException runs before its restart and System.exit */
	@Test
	public void aCrashIsReportedToAFile() throws Exception {
		assertSame(CrashHandler.getInstance(), host.appCrashHandler);
		// The clock is moved to a fixed instant, so the report's file name carries a known day.
		ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.parse("2024-05-31T10:00:00Z").toEpochMilli() - ShadowSystem.currentTimeMillis()));
		assertFalse(crash(new NullPointerException()));   // no message: left to the system's handler
		assertTrue(crash(new IllegalStateException("boom", new IOException("disk full"))));
		File[] reports = {};
		// The file appears asynchronously; this polls up to 100 × 50 ms, that is 5 s.
		for (int i = 0; i < 100 && reports.length == 0; i++) {
			Thread.sleep(50);
			reports = host.app.getFilesDir().listFiles((dir, name) -> name.startsWith("crash-"));
		}
		Thread.sleep(200);   // being written
		assertTrue(reports[0].getName(), reports[0].getName().startsWith("crash-20240531-"));   // named by the day
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(reports[0])) {
			p.load(in);
		}
		// This is the message of the thrown exception, not of its cause; the cause appears only in
		// the stack trace.
		assertEquals("boom", p.getProperty("EXEPTION"));
		assertTrue(p.getProperty("STACK_TRACE").contains("java.io.IOException: disk full"));
		assertEquals("1.0", p.getProperty("versionName"));
		assertTrue(p.containsKey("MODEL"));
	}
}
