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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenberen.imuapp.app.MusicApplication;
import com.obvanex.appcloud.app_imusicapp6091.CrashHandler;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.layout.TabButton;
import com.obvanex.appcloud.core.layout.cache.WebviewCacheNotifier;
import com.obvanex.appcloud.network.NetworkUtils;
import com.obvanex.appcloud.util.SiteServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import host.Host;
import host.PageWebView;
import standin.StandInServer;

/** The hourly push poll and its notifications; the statistics beacon; the tabs' freshness check and its pace; the crash report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class BackgroundJobsTest {

	private final Host host = new Host((Application) RuntimeEnvironment.getApplication());

	private void open() throws Exception {
		Host.startServer();
		host.open();
		host.waitFor("page: http", 30000);
	}

	/** the hour passes: the system fires the push alarm the window armed; the notifications shown then */
	private List<Notification> poll(long ms) throws Exception {
		AlarmManager alarms = (AlarmManager) host.top().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
			if (a.operation != null && a.operation.isService()) {
				assertEquals(3600 * 1000L, a.interval);
				shadowOf(alarms).fireAlarm(a);
			}
		}
		host.waitFor("notification", ms);
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** the notification's view as the status bar shows it, found by one of its texts; the notification is its tag */
	private View shown(List<Notification> all, String text) {
		for (Notification n : all) {
			View v = n.contentView.apply(host.app, new FrameLayout(host.app));
			List<TextView> texts = new ArrayList<TextView>();
			Host.collect(v, TextView.class, texts);
			if (texts.stream().anyMatch(t -> t.getText().toString().equals(text))) {
				v.setTag(n);
				return v;
			}
		}
		throw new AssertionError("no notification shows " + text);
	}

	private void tap(List<Notification> all, String text) throws Exception {
		((Notification) shown(all, text).getTag()).contentIntent.send();
	}

	@Test
	public void pushShowsNewMessagesAndTheirTapsLeadOn() throws Exception {
		HttpServer server = SiteServer.start(new File("stubs/server/site"));   // its records are this test's
		MusicApplication.setContext(null);   // a new process: the music SDK has been told nothing yet
		MusicApplication.setProperties(null);
		try {
			open();
			List<Notification> all = poll(10000);
			assertEquals(4, all.size());
			shown(all, "Two new songs in Music");
			String records = StandInServer.records.toString(), site = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
			assertTrue(records, records.matches("(?s).*stats msgreceiving.*messageid=101.*messageid=102.*messageid=103.*messageid=104.*"));
			assertTrue(records, records.matches("(?s).*access \\{[^}]*content=index\\.html, [^}]*action=27.*"));   // the home page's node load, counted

			tap(all, "New songs");   // the column page, here
			assertTrue(host.waitFor(site + "music.html", 10000).contains("page: " + site + "music.html"));
			tap(all, "New clip");   // the page, in a tab
			assertTrue(host.waitFor(site + "video.html", 10000).contains("page: " + site + "video.html"));
			tap(all, "Elsewhere");   // the browser
			assertTrue(host.waitFor("to another app", 10000).contains("to another app: android.intent.action.VIEW " + site + "child.html"));
			assertTrue(StandInServer.records.toString().contains("stats msgrefernum"));
			shown(all, "Get the app package").findViewById(R.id.download_app_btn).performClick();   // the package
			assertTrue(host.waitFor("下载完成", 20000).contains("下载完成"));

			assertEquals(all.size(), poll(2000).size());   // nothing new since
		} finally {
			SiteServer.stop(server);
		}
	}

	/** the phone's network becomes {@code type} (of mobile {@code kind}), or none */
	private void network(int type, int kind) {
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(kind);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.settle();
	}

	private Object badge(String tab) {
		View v = host.findView(tab);
		while (!(v instanceof TabButton)) {
			v = (View) v.getParent();
		}
		return ReflectionHelpers.getField(v, "badgeView");
	}

	@Test
	public void datalistMarksNewerTabsAndTheNetworkSetsItsPace() throws Exception {
		host.app.getSharedPreferences("webcache_timestamp", Context.MODE_PRIVATE).edit()
				.putString("music.html", "2000-01-01 00:00:00").putString("video.html", "2999-01-01 00:00:00").commit();
		open();
		host.waitMs(4000);   // the first check comes 3 s after the tabs are made
		assertNotNull(badge("Music"));
		assertNull(badge("Video"));

		int[][] paces = {{ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 600},
				{ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 1800}, {ConnectivityManager.TYPE_WIFI, 0, 900}};
		for (int[] p : paces) {
			network(p[0], p[1]);
			assertEquals(p[2], NetworkUtils.getTimeout());
		}
		assertNotNull(ReflectionHelpers.getStaticField(WebviewCacheNotifier.class, "timer"));
		network(-1, 0);   // offline: no checks
		assertNull(ReflectionHelpers.getStaticField(WebviewCacheNotifier.class, "timer"));
	}

	private static boolean crash(Throwable t) {
		return ReflectionHelpers.callInstanceMethod(CrashHandler.getInstance(), "handleException", ClassParameter.from(Throwable.class, t));
	}

	/** the handler the application installs, in the step uncaughtException runs before its restart and System.exit */
	@Test
	public void aCrashIsReportedToAFile() throws Exception {
		assertSame(CrashHandler.getInstance(), host.appCrashHandler);
		ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.parse("2024-05-31T10:00:00Z").toEpochMilli() - ShadowSystem.currentTimeMillis()));
		assertFalse(crash(new NullPointerException()));   // no message: left to the system's handler
		assertTrue(crash(new IllegalStateException("boom", new IOException("disk full"))));
		File[] reports = {};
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
		assertEquals("boom", p.getProperty("EXEPTION"));
		assertTrue(p.getProperty("STACK_TRACE").contains("java.io.IOException: disk full"));
		assertEquals("1.0", p.getProperty("versionName"));
		assertTrue(p.containsKey("MODEL"));
	}
}
