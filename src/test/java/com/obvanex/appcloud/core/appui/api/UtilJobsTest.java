/*
 * Exercises util's dialogs and device info, the update check, cache clearing and localpreferece,
 * each through one Host per test. see() is the common step. It sends an optional page link, taps
 * the given labels in order, and waits up to 20 seconds for the expected text in the report. Two
 * tests run their own SiteServer in the server field, which tearDown stops. tearDown also refills
 * the DownloadMgrService song and video lists when they are null.
 */
package com.obvanex.appcloud.core.appui.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.view.KeyEvent;

import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.SiteServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import host.PageWebView;
import standin.StandInServer;

/** util's pickers, device info, update check and cache clearing; localpreferece's values, request tags and push switch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class UtilJobsTest {

	/**
	 * Created per test instance. Each test calls open(), or host.open(), before using it.
	 */
	private final Host host = new Host((Application) RuntimeEnvironment.getApplication());
	private HttpServer server;

	private void open() throws Exception {
		Host.startServer();
		host.open();
		// Waits up to 30 seconds for the first http page to be reported.
		host.waitFor("page: http", 30000);
	}

	@After
	public void tearDown() {
		if (server != null) {
			SiteServer.stop(server);
		}
		for (String list : new String[] {"downloadSongs", "downloadVideos"}) {   // after an exit the next start is a new process
			// Only a null list is replaced, with a new empty ArrayList; a list that is present is
			// kept.
			if (ReflectionHelpers.getStaticField(DownloadMgrService.class, list) == null) {
				ReflectionHelpers.setStaticField(DownloadMgrService.class, list, new ArrayList<Object>());
			}
		}
	}

	/** a page's link (if any) and the user's taps show {@code expected}; all they showed */
	private String see(String link, String expected, String... taps) throws Exception {
		if (link != null) {
			host.link(link);
		}
		for (String tap : taps) {
			host.tap(tap);
		}
		// The assertion carries the whole report as its message, so a failure shows what appeared
		// instead.
		String seen = host.waitFor(expected, 20000);
		assertTrue(seen, seen.contains(expected));
		return seen;
	}

	@Test
	public void pickersAndDeviceInfoAnswerThePage() throws Exception {
		open();   // a device without a SIM card: the id is the one made for this installation
		String info = host.js("util", "getImsi") + " " + host.js("util", "getVersion") + " " + host.js("util", "getVersionCode")
				+ " " + host.js("util", "getPlatformVersion");
		// The first value must have the form of a UUID string, followed by version 1.0, version
		// code 1 and platform version 1.0, joined by single spaces.
		assertTrue(info, info.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12} 1\\.0 1 1\\.0"));

		// Prefix shared by the date cases: callback show, workdays 12345, and a range from
		// 2024-01-01 to 2099-06-30. Each case appends its own initialDate and closes the object.
		String date = "internal:util.getDate({\"callback\":\"show\",\"workdays\":\"12345\",\"startDate\":\"2024-01-01\",\"endDate\":\"2099-06-30\",\"initialDate\":";
		// 2099-06-01 lies inside the range, so OK reports status 1 with month 6, counted from 1
		// rather than 0.
		see(date + "\"2099-06-01\"})", "show({\"status\":1,\"year\":2099,\"month\":6,\"dayOfMonth\":1})", "OK");
		for (String day : new String[] {"2099-06-06", "2099-07-01", "2020-06-01"}) {   // a Saturday, after the end, in the past
			// Each of these dates ends in status 0 even though OK is tapped.
			see(date + "\"" + day + "\"})", "show({\"status\":0})", "OK");
		}
		see(date + "\"2099-06-01\"})", "show({\"status\":0})", "取消");
		see("internal:util.getDate({\"initialDate\":\"2099-06-01\"})", "toast: 调用参数有误。");   // no callback, no picker
		// Only the prefix is checked, because the test does not fix the minute.
		see("internal:util.getTime({\"callback\":\"show\"})", "show({\"status\":1,\"minute\":", "OK");
		see("internal:util.getTime({\"callback\":\"show\"})", "show({\"status\":0})", "取消");
		String period = "internal:util.getPeriod({\"callback\":\"show\",\"startDayPart\":8,\"endDayPart\":20})";
		// The period runs from part 8 to part 20. Tapping the 9:00-10:00 entry and then 确定 reports
		// that period with status 1.
		see(period, "show({\"period\":\"9:00-10:00\",\"status\":1})", "9:00-10:00", "确定");
		see(period, "\"status\":0})", "取消");
		// The next see() sends no link and works on this same picker.
		see("internal:util.getRegion({\"callback\":\"show\"})", "toast: 请选择完整信息", "确定");   // the picker stays
		// Each level is opened through its 请选择 entry and then chosen. Status 1 arrives only once
		// all three levels are picked.
		see(null, "show({\"province\":\"广东省\",\"city\":\"深圳市\",\"district\":\"南山区\",\"status\":1})",
				"请选择", "广东省", "请选择", "深圳市", "请选择", "南山区", "确定");
		see("internal:util.getRegion({\"callback\":\"show\"})", "show({\"status\":0})", "取消");
	}

	/** the back key on the dialog shown */
	private void back() {
		// The key goes straight to the latest dialog rather than through host.back(), so only that
		// dialog receives it.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.settle();
	}

	@Test
	public void updateCheckFollowsTheSitesVersion() throws Exception {
		// Files.walk lists each directory before its contents, so copying a directory first
		// creates it empty and its files then land inside. The copy lets the test rewrite
		// app.version and delete app.apk.
		Path from = new File("stubs/server/site").toPath(), site = Files.createTempDirectory("site");
		for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
			Files.copy(p, site.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		server = SiteServer.start(site.toFile());
		Path version = site.resolve("app/app.version");
		// Each case appends a version code and an upgrade mode. The app reports version code 1, so
		// codes 2 and above trigger an upgrade, while code 1 below reports up to date.
		String ships = "version=1.1\nappfilename=imusicapp.apk\nversioncode=";

		Files.write(version, (ships + "2\nupgrademode=0").getBytes());
		open();   // an optional upgrade lets the start go on
		// Dismisses the optional upgrade offered at start so the page can load.
		host.tap("以后再说");
		see("internal:util.checkVersion()", "立即更新");
		back();   // only the dialog goes
		see("internal:util.checkVersion()", "立即更新");
		// The downloaded name joins version, version code and appfilename: 1.1, 2 and
		// imusicapp.apk give 1.1.2_imusicapp.apk.
		String seen = see(null, "to another app: android.intent.action.VIEW file://", "立即更新");   // installs what it downloaded
		assertTrue(seen, seen.contains("1.1.2_imusicapp.apk下载完成"));   // with a notification

		Files.write(version, (ships + "3\nupgrademode=1").getBytes());
		see("internal:util.checkVersion()", "立即更新");
		assertNull(host.findView("以后再说"));   // no way round a forced upgrade
		// Version code 3 downloads 1.1.3_imusicapp.apk under /download/.
		see(null, "/download/1.1.3_imusicapp.apk", "立即更新");
		see(null, "100%");   // in a window of its own
		host.back();
		// The same version checked again finds the file from the previous download, so the button
		// offers to install it instead.
		see("internal:util.checkVersion()", "立即安装");   // already downloaded: install it
		see(null, "/download/1.1.3_imusicapp.apk", "立即安装");

		Files.write(version, "versioncode=1\nredrecturl={{server}}/app/music.html\n".getBytes());   // status 2: another home
		host.open();
		// A fresh start with version code 1 and a redrecturl loads music.html, and checkVersion
		// then reports the app is up to date.
		see(null, "/app/music.html");
		see("internal:util.checkVersion()", "toast: 当前已是最新版本");
		Files.write(version, (ships + "5\nupgrademode=1").getBytes());   // the package gone from the server: a failure, nothing to install
		// Without app.apk on the site, the download fails.
		Files.delete(site.resolve("app/app.apk"));
		see("internal:util.checkVersion()", "立即更新");
		seen = see(null, "toast: 下载失败", "立即更新");
		assertFalse(seen, seen.contains("100%") || seen.contains("to another app"));
		host.back();
		// Finishes the window left on top after Back, before the next start.
		host.top().finish();

		Files.write(version, (ships + "4\nupgrademode=1").getBytes());
		host.open();
		// No page line may appear before the upgrade prompt.
		assertFalse(host.waitFor("立即更新", 30000).contains("page: http"));   // the start waits for the upgrade
		back();
		assertTrue(host.activities.isEmpty());   // Back leaves the app
	}

	private File cached(String dir, String name) throws Exception {
		// A null dir puts the file under the cache root, otherwise under the named cache
		// directory. Writing one byte makes the file exist, so its deletion can be checked.
		File f = new File(dir == null ? CacheDirs.getCacheRoot(host.app).getPath() : CacheDirs.getCacheDir(host.app, dir), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] {1});
		return f;
	}

	@Test
	public void clearingDeletesWhatWasChosen() throws Exception {
		open();
		File images = cached(CacheDirs.imagesDir, "a.jpg"), player = cached(CacheDirs.playerDir, "a.mp4");
		File download = cached(CacheDirs.downloadDir, "a.apk"), nodes = cached(CacheDirs.dataDir, "node");
		// Creates webview.db so clearing cookies has a file to delete.
		host.app.openOrCreateDatabase("webview.db", 0, null).close();
		File cookies = host.app.getDatabasePath("webview.db");

		see("internal:util.clearCache(images)", "toast: 缓存清除完成");   // not JSON: nothing chosen
		assertTrue(images.exists() && cookies.exists());
		// With nodes false, the data directory's file survives while every other chosen entry is
		// deleted.
		see("internal:util.clearCache({\"images\":true,\"player\":true,\"download\":true,\"cookies\":true,\"nodes\":false})", "toast: 缓存清除完成");
		assertFalse(images.exists() || player.exists() || download.exists() || cookies.exists());
		assertTrue(nodes.exists());
		see("internal:util.clearCache({\"nodes\":true})", "toast: 缓存清除完成");
		assertFalse(nodes.exists());

		File temp = cached(null, "temp/a.tmp"), music = cached(null, "music/a.mp3"), resList = cached(null, "resList");
		// deleteCache removes the temp file under the cache root; music and resList stay.
		see("internal:downloader.deleteCache()", "toast: 缓存清除完成");
		assertFalse(temp.exists());
		assertTrue(music.exists() && resList.exists());
	}

	private long pushPolls() {
		AlarmManager alarms = (AlarmManager) host.top().getSystemService(Context.ALARM_SERVICE);   // the window's
		// Counts scheduled alarms whose PendingIntent starts a service. Alarms without an
		// operation are skipped.
		return shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.operation != null && a.operation.isService()).count();
	}

	@Test
	public void localValuesStayTagRequestsAndSwitchPush() throws Exception {
		server = SiteServer.start(new File("stubs/server/site"));   // its records are this test's
		open();
		// Each pair holds a type suffix, used both as the key and to build the put and get names,
		// and a value whose String form must come back unchanged. 12345678901 exceeds int range,
		// so only the Long path can hold it.
		String[][] values = {{"String", "Hangzhou"}, {"Int", "3"}, {"Float", "1.5"}, {"Long", "12345678901"}, {"Boolean", "true"}};
		for (String[] v : values) {
			host.js("localpreferece", "put" + v[0], v[0], v[1]);
		}
		for (String[] v : values) {
			// A default of 0 would show up if a put were lost.
			assertEquals(v[1], String.valueOf(host.js("localpreferece", "get" + v[0], v[0], "0")));
		}
		host.link("internal:localpreferece.remove(String)");
		assertEquals("none", host.js("localpreferece", "getString", "String", "none"));

		host.js("localpreferece", "putSpecial", "tag", "standin");
		host.js("localpreferece", "putSpecial", "user", "u1");
		host.link("internal:localpreferece.removeSpecial(tag)");
		// Only the user entry remains, returned as a JSON object.
		assertEquals("{\"user\":\"u1\"}", host.js("localpreferece", "getSpecial"));
		// Loads more.html from this test's server. The server's records below must show the layout
		// request carrying the remaining special values.
		see("blank:http://127.0.0.1:" + server.getAddress().getPort() + "/app/more.html", "/app/more.html");
		assertTrue(StandInServer.records.toString(), StandInServer.records.contains("tagged layout more.html {\"user\":\"u1\"}"));
		host.link("internal:localpreferece.removeAllSpecial()");
		// After removeAllSpecial, getSpecial returns an empty string, not {}.
		assertEquals("", host.js("localpreferece", "getSpecial"));

		assertEquals(1, pushPolls());   // the start armed the push poll
		host.js("localpreferece", "putBoolean", "push_message", "false");
		// Setting push_message to false cancels the poll, and true schedules exactly one again.
		assertEquals(0, pushPolls());
		host.js("localpreferece", "putBoolean", "push_message", "true");
		assertEquals(1, pushPolls());
	}
}
