package com.obvanex.appcloud.core.appui.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvanex.appcloud.activity.DownloadMgrService;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import host.PageWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class DownloadJobTest {
	static final String MEDIA = Host.SERVER + "app/media/";

	/**
	 * One song's JSON, always singer Lan and category 1. Its notification is named "name-singer",
	 * as "Morning-Lan".
	 */
	static String song(String file, String name, String id) {
		return "{\"url\":\"" + MEDIA + file + "\",\"name\":\"" + name + "\",\"songId\":\"" + id + "\",\"singer\":\"Lan\",\"category\":\"1\"}";
	}

	@Test
	public void downloadsSongsAndAVideoAndManagesThemOnTheDownloadPage() throws Exception {
		Host.startServer();
		final Application app = (Application) RuntimeEnvironment.getApplication();
		final Host host = new Host(app);
		host.open();
		host.waitUntil(() -> host.webView() != null, 10000);
		host.link("blank:" + Host.SERVER + "app/music.html");
		host.waitUntil(() -> (Host.SERVER + "app/music.html").equals(PageWebView.pageOf(host.webView())), 10000);
		host.js("downloader", "delete");   // no download list is shown here to edit
		// two songs, one of them not on the server, and one without an address, which is left out
		host.link("internal:audio.download([" + song("song1.mp3", "Morning", "1") + "," + song("gone.mp3", "Gone", "9")
				+ ",{\"name\":\"NoUrl\",\"songId\":\"3\"}])");
		assertTrue(ShadowToast.showedToast("已加入下载列表"));
		// Waits up to 10 s for Morning's notification control to show the finished state.
		assertTrue(host.waitUntil(() -> "下载完成".equals(notificationState(app, "Morning-Lan")), 10000));
		// Gone is listed before Morning, as the download page below shows, so Morning sits at
		// index 1.
		SongItem morning = DownloadMgrService.getDownloadSongs().get(1);
		final File song1 = new File(morning.getFilePath(app));
		// The downloaded file equals, byte for byte, the one the stub server holds.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/site/app/media/song1.mp3").toPath()), Files.readAllBytes(song1.toPath()));

		// a notification's tap opens the download page in the main window
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// The notification's PendingIntent is started by hand, as a tap would start it.
		app.startActivity(shadowOf(n.contentIntent).getSavedIntent());
		String seen = host.waitFor("Downloads", 10000);
		// NoUrl was left out, so there are two songs: the failed one at 0% offering to go on, and
		// Morning at 100% offering to play.
		assertTrue(seen, seen.contains("Gone Lan | 0%(下载失败) | 继续 | Morning Lan | 100% | 播放 | 2首歌曲"));
		assertEquals(Host.SERVER + "app/downloadmgr?appid=6091", PageWebView.pageOf(host.webView()));

		host.link("internal:audio.download([" + song("song1.mp3", "Morning", "1") + "])");
		// The same song again adds no entry, only the toast.
		assertTrue(ShadowToast.showedToast("该文件已下载完成"));

		// a video: the first of the page's last playlist; its page plays it in the player
		host.link("auto:" + Host.SERVER + "app/video.html");
		host.waitUntil(() -> (Host.SERVER + "app/video.html").equals(PageWebView.pageOf(host.webView())), 10000);
		host.link("internal:video.addPlaylist([{\"movieId\":\"v7\",\"name\":\"Clip\",\"url\":\"" + MEDIA + "clip.mp4?from=page\",\"singer\":\"Mei\"}])");
		host.link("internal:video.downloadVideo(v7)");
		assertEquals("Clip", DownloadMgrService.getDownloadVideos().get(0).getTitle());
		assertTrue(host.waitUntil(() -> DownloadMgrService.getDownloadVideos().get(0).getState() == 0, 10000));
		assertEquals(2080, new File(DownloadMgrService.getDownloadVideos().get(0).getFilePath(app)).length());
		// each download keeps a notification of its own: the video's does not take the song's place
		assertEquals("下载完成", notificationState(app, "Clip-Mei"));
		assertEquals("下载失败", notificationState(app, "Gone-Lan"));
		assertEquals("下载完成", notificationState(app, "Morning-Lan"));
		host.link("node:downloader_layout");
		host.waitMs(300);
		host.tap("视频");
		host.tap("播放");
		assertEquals("VideoPlayerActivity", host.top().getClass().getSimpleName());
		host.back();

		// multi-select delete on the songs tab: the failed one goes, with its file
		host.tap("音乐");
		host.link("internal:downloader.delete()");
		host.tap("download_layout_checkbox");
		View row = host.findView("download_layout_checkbox");
		// Climbs from the checkbox to the row that is the ListView's direct child.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row.getParent();
		// Position 1 is Morning, so the ticked row's view now shows Morning. The delete still
		// takes only Gone: the tick goes with the song, not the view.
		list.getAdapter().getView(1, row, list);   // the list gives the ticked row's view to the next song, as in a scroll
		host.tap("删除");
		assertEquals(1, DownloadMgrService.getDownloadSongs().size());
		assertEquals("Morning", DownloadMgrService.getDownloadSongs().get(0).getTitle());

		// closing the app keeps the list; an unfinished file resumes from where it stopped (Range) when the app opens again
		host.activities.get(0).pause().stop().destroy();
		// The file is cut to 4000 bytes, all zero. After resuming, byte 3999 stays 0 and byte 4000
		// matches the server's, so only bytes from 4000 on were fetched.
		try (RandomAccessFile f = new RandomAccessFile(song1, "rw")) {
			f.setLength(4000);
			f.write(new byte[4000]);
		}
		final Host again = new Host(app);
		again.open();
		byte[] want = Files.readAllBytes(new File("stubs/server/site/app/media/song1.mp3").toPath());
		// Up to 10 s for the file to reach the song's full length.
		assertTrue(again.waitUntil(() -> song1.length() == want.length, 10000));
		byte[] got = Files.readAllBytes(song1.toPath());
		assertEquals(0, got[3999]);
		assertEquals(want[4000], got[4000]);

		// too little room on the device: nothing is fetched
		again.waitUntil(() -> again.webView() != null, 10000);
		// Only 100 of 1000 blocks are available on external storage, too little for the next song.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 100, 100);
		again.link("internal:audio.download([" + song("song2.mp3", "Evening", "2") + "])");
		assertTrue(ShadowToast.showedToast("空间不足"));
		// The list still holds only Morning.
		assertEquals(1, DownloadMgrService.getDownloadSongs().size());
	}

	/** the state the notification of the download called {@code name} shows */
	static String notificationState(Context c, String name) {
		// Each active notification's content view is inflated and matched by its item name. The
		// control button's text is the state.
		for (android.service.notification.StatusBarNotification s : shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			View v = s.getNotification().contentView.apply(c, new FrameLayout(c));
			TextView item = (TextView) v.findViewById(R.id.download_notification_item_name);
			if (item != null && name.equals(item.getText().toString())) {
				return ((TextView) v.findViewById(R.id.download_notification_btn_control)).getText().toString();
			}
		}
		// No notification has that name.
		return null;
	}
}
