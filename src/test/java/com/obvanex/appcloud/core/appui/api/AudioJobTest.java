package com.obvanex.appcloud.core.appui.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.obvanex.appcloud.core.appui.clazz.lyric.LyricView;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.network.ItemLoadTask;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.FileUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Host;
import host.PageWebView;
import host.ReceiverContext;

/**
 * J15, J16: the music page plays a playlist in the music bar and the player page; voice clips, calls and videos
 * pause the music, and it plays on after them; a played song's cache copy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebView.class, ReceiverContext.class})
public class AudioJobTest {
	static final String MEDIA = Host.SERVER + "app/media/";
	// MORNING carries the lyric address and the page fields (url_prefix, nodehome, param) that the
	// player page joins into song.html?songId=1. EVENING has none of them, and its address carries
	// a query.
	static final String MORNING = "{\"url\":\"" + MEDIA + "song1.mp3\",\"name\":\"Morning\",\"songId\":\"1\",\"singer\":\"Lan\","
			+ "\"category\":\"1\",\"lyricUrl\":\"" + MEDIA + "song1.lrc\",\"url_prefix\":\"" + Host.SERVER + "app/\","
			+ "\"nodehome\":\"song.html\",\"param\":\"songId=1\"}";
	static final String EVENING = "{\"url\":\"" + MEDIA + "song2.mp3?from=catalogue\",\"name\":\"Evening\",\"songId\":\"2\","
			+ "\"singer\":\"Mei\",\"category\":\"1\"}";
	private Host host;

	// Pausing and clearing come before music.html loads, so the page's layout meets an empty
	// playlist and fills it with its two songs.
	private void openMusicPage() throws Exception {
		Host.startServer();
		host = new Host((Application) RuntimeEnvironment.getApplication());
		host.open();
		host.waitMs(500);
		host.link("internal:audio.pause()");   // so does the player, playing what an earlier test played
		host.link("internal:audio.clearPlaylist()");   // the playlist outlives a window, and so a test
		host.link("blank:" + Host.SERVER + "app/music.html");
		host.waitMs(800);
	}

	// Calls a method of the page's "audio" object and returns its result.
	private Object audio(String method, Object... args) throws Exception {
		return host.js("audio", method, args);
	}

	// The state turns to playing only once the song is prepared. This polls up to 10 times 50 ms,
	// half a second, before asserting.
	private void assertPlaying() throws Exception {
		for (int i = 0; i < 10 && !audio("getPlayState").equals(AudioPlayer.STATUS_PLAYING); i++) {
			host.waitMs(50);
		}
		assertEquals(AudioPlayer.STATUS_PLAYING, audio("getPlayState"));
	}

	@Test
	public void thePagesPlaylistPlaysInTheMusicBarAndThePlayerPage() throws Exception {
		openMusicPage();
		assertEquals("the layout's songs fill the empty playlist", 2, audio("getPlaylistSize"));
		assertFalse("the layout's autoPlay is off", (Boolean) audio("isPlaying"));

		host.link("internal:audio.setPlaylist([" + MORNING + "," + EVENING + ",{\"name\":\"No url\",\"songId\":\"3\"}])");
		host.waitMs(100);
		assertEquals("a song without url is left out", 2, audio("getPlaylistSize"));
		// The playlist is also written to the player's cache directory under "playlist", holding
		// the same two songs.
		assertEquals(2, ((List<?>) FileUtil.readObjectFromFile(CacheDirs.getCacheDir(host.app, CacheDirs.playerDir), "playlist")).size());
		assertPlaying();
		// a client bound to the player service gets the player that plays
		AudioPlayer.LocalBinder binder = (AudioPlayer.LocalBinder) org.robolectric.Robolectric.setupService(AudioPlayer.class).onBind(null);
		assertEquals(AudioPlayer.STATUS_PLAYING, binder.getService().getState());

		host.link("internal:audio.expand()");
		assertTrue(host.report().contains("Evening | Mei"));   // the song added last plays first
		host.tap("btn_next");
		host.waitMs(100);
		assertTrue(host.report().contains("Morning | Lan"));
		// The current id is the song's place in the playlist. Evening, added last, is 0, so next
		// reaches Morning at 1, and next again wraps to 0.
		assertEquals(1, audio("getCurrentId"));
		host.tap("btn_play");
		host.waitMs(50);
		assertEquals(AudioPlayer.STATUS_PAUSED, audio("getPlayState"));
		host.tap("btn_play");
		assertPlaying();
		host.link("internal:audio.stop()");
		host.waitMs(50);
		assertEquals(AudioPlayer.STATUS_PAUSED, audio("getPlayState"));
		host.link("internal:audio.play()");
		assertPlaying();
		host.link("internal:audio.next()");
		assertPlaying();
		assertEquals(0, audio("getCurrentId"));
		host.tap("btn_close");

		// the player bar with the player page: the playlist, the song's page, its lyrics
		host.link("internal:audio.setStyle({\"style\":2,\"visible\":true})");
		// From the mode the player has here, two taps reach single play. The third tap further
		// down moves it on again.
		host.tap("imgbtn_mode");
		host.tap("imgbtn_mode");
		assertEquals(AudioPlayer.PlayMode.PLAY_MODE_SINGLE, AudioPlayer.playMode);   // one song again and again
		host.tap("imgbtn_playlist");
		String seen = host.report();
		// Playlist rows are numbered from 1 in playing order, Evening first.
		assertTrue(seen, seen.contains("1 | Evening | Mei | 2 | Morning | Lan") && seen.contains("播放列表"));
		audio("playPos", 1);   // as a tap on the playlist's second song
		host.waitMs(300);
		assertEquals(1, audio("getCurrentId"));
		// At 300 ms into the song, the lyric loader already sits on index 1 of song1.lrc's timed
		// lines.
		assertEquals("the second timed line", 1, LyricView.lyricLoader.indexAt(300));
		host.js("playerpage", "switchToPos", 1);
		assertTrue(host.report().contains("page: " + Host.SERVER + "app/song.html?songId=1"));
		host.tap("imgbtn_mode");

		// A song is removed by its songId and category, with no address needed.
		host.link("internal:audio.removePlaylist([{\"songId\":\"2\",\"category\":\"1\"}])");
		assertEquals(1, audio("getPlaylistSize"));
		host.link("internal:audio.addPlaylist([" + EVENING + "])");
		assertEquals(2, audio("getPlaylistSize"));

		// a window whose page names no panel style shows no music bar
		host.link("window:" + Host.SERVER + "app/child.html");
		host.waitUntil(() -> (Host.SERVER + "app/child.html").equals(PageWebView.pageOf(host.webView())), 10000);
		audio("setStyle", "{\"style\":0,\"visible\":true}");
		assertFalse((Boolean) audio("isAttributeSetOnce"));
		host.back();
	}

	@Test
	public void voiceClipsCallsAndVideosPauseTheMusicUntilTheyEnd() throws Exception {
		openMusicPage();
		// with no network to resolve a song's address by, the player is handed the address as given
		host.network("none");
		// Under no network the address keeps its query (?v=2) unchanged as the player's data
		// source.
		host.link("internal:audio.setPlaylist([{\"url\":\"" + MEDIA + "song1.mp3?v=2\",\"name\":\"Noon\",\"songId\":\"3\",\"category\":\"1\"}])");
		android.media.MediaPlayer player = org.robolectric.util.ReflectionHelpers.getField(AudioPlayer.getInstance(host.app), "mediaPlayer");
		assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(MEDIA + "song1.mp3?v=2"),
				org.robolectric.util.ReflectionHelpers.getField(shadowOf(player), "dataSource"));
		host.network("wifi");
		host.link("internal:audio.setPlaylist([" + MORNING + "])");
		assertPlaying();

		host.link("internal:voice.play(" + MEDIA + "voice1.mp3)");
		host.waitMs(50);
		assertEquals(true, host.js("voice", "isPlaying"));
		assertEquals(MEDIA + "voice1.mp3", host.js("voice", "getPlayingUrl"));
		assertEquals(AudioPlayer.STATUS_PAUSED, audio("getPlayState"));
		host.waitMs(300);   // the clip ends
		assertEquals(false, host.js("voice", "isPlaying"));
		assertPlaying();
		// The second argument is a link handed to the page when the clip ends.
		host.js("voice", "play", MEDIA + "voice1.mp3", "javascript:show('clip ended')");
		host.waitMs(300);
		assertTrue(host.report().contains("to the page: javascript:show('clip ended')"));

		TelephonyManager phone = (TelephonyManager) host.top().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		host.waitMs(50);
		assertEquals(AudioPlayer.STATUS_PAUSED, audio("getPlayState"));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertPlaying();
		host.app.sendBroadcast(new Intent(AppConfig.actionVideoCreate));
		host.waitMs(50);
		assertEquals(AudioPlayer.STATUS_PAUSED, audio("getPlayState"));
		host.app.sendBroadcast(new Intent(AppConfig.actionVideoClosed));
		assertPlaying();

		// the player's whisper is a voice clip, which pauses, resumes and stops
		audio("playWhisper", MEDIA + "voice1.mp3", "whisper");
		host.waitMs(50);
		assertEquals(MEDIA + "voice1.mp3", host.js("voice", "getPlayingUrl"));
		assertEquals(true, host.js("voice", "isPlaying"));   // on the script's thread, after the clip's prepare there
		host.link("internal:audio.stopWhisper()");
		assertFalse((Boolean) host.js("voice", "isPlaying"));
		assertPlaying();   // the music goes on when the whisper stops
		host.waitMs(100);   // the music tells its playing state from a thread of its own, and that stops a whisper: it comes first
		host.link("internal:voice.play()");
		assertTrue((Boolean) host.js("voice", "isPlaying"));
		host.link("internal:voice.stop()");
		// After stop no time remains, which reads as -1.
		assertEquals(-1, host.js("voice", "getRemainTime"));
		assertTrue(host.report().contains("page: " + Host.SERVER + "app/music.html"));
	}

	/** a played song's cache copy, from a server that ignores Range or gives no length: the whole song, its size kept */
	@Test
	public void aSongsCacheCopyIsTheWholeSong() throws Exception {
		// Ten bytes, so a full copy and a partial one differ by size.
		final byte[] song = "0123456789".getBytes();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// With HttpServer, a length of 0 means chunked transfer with no Content-Length. A path
			// holding "chunked" gets that; every other path gets a fixed length of 10.
			ex.sendResponseHeaders(200, ex.getRequestURI().getPath().contains("chunked") ? 0 : song.length);
			// Every request gets 200 and the whole body from byte 0, whatever Range was asked.
			ex.getResponseBody().write(song);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			Context app = RuntimeEnvironment.getApplication();
			// The resumed song already has 4 of its 10 bytes on disk. The file must end as the 10
			// bytes the server sent, not the 4 kept plus 10, which would be 14.
			SongItem resumed = new SongItem("Lan", "Morning", base + "whole.mp3", "1", "1", null, null, null, null, null, null, null, null);
			resumed.setLocalPath(".mp3");
			File file = new File(resumed.getThumbPath(app));
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(song, 0, 4);
			}
			// The item records the partial state: 4 of 10 bytes.
			resumed.setFileSize(4);
			resumed.setExpectedSize(10);
			// This one gets no length, so its size can only come from the bytes read.
			SongItem unsized = new SongItem("Mei", "Evening", base + "chunked.mp3", "2", "1", null, null, null, null, null, null, null, null);
			for (SongItem item : new SongItem[] {resumed, unsized}) {
				ItemLoadTask task = new ItemLoadTask(item, app, new Handler(Looper.getMainLooper()), null);
				task.execute();
				// Waits up to 250 × 20 ms, 5 s. Idling the main looper runs what the task posts
				// through its main-thread handler.
				for (int i = 0; i < 250 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
					Thread.sleep(20);
					shadowOf(Looper.getMainLooper()).idle();
				}
				task.cancelTask(false);   // after the end: nothing more happens
				shadowOf(Looper.getMainLooper()).idle();
				assertArrayEquals(song, Files.readAllBytes(new File(item.getThumbPath(app)).toPath()));
				// Both end at 10: the resumed one's 4 is replaced, and the unsized one counts the
				// bytes it got.
				assertEquals(10, item.getFileSize());
				assertEquals(0, item.getState());
			}
		} finally {
			server.stop(0);
		}
	}
}
