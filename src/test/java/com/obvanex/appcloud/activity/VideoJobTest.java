package com.obvanex.appcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.obvanex.appcloud.app_imusicapp6091.AppMain;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.core.layout.PlayListManager;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.multimedia.MediaPlayerController;
import com.obvanex.appcloud.util.AppConfig;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import host.PageWebView;
import host.ReceiverContext;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebView.class, ReceiverContext.class})
public class VideoJobTest {
	static final String MEDIA = Host.SERVER + "app/media/";

	// Values are inserted without JSON escaping, so ids, names and files must not contain quotes
	// or backslashes.
	static String video(String id, String name, String file) {
		return "{\"movieId\":\"" + id + "\",\"name\":\"" + name + "\",\"url\":\"" + MEDIA + file + "\",\"img\":\"" + Host.SERVER + "app/img/pic1.jpg\"}";
	}

	@Test
	public void playsThePlaylistWithItsControlsWhileTheMusicWaits() throws Exception {
		Host.startServer();
		final Host host = new Host((Application) RuntimeEnvironment.getApplication());
		host.open();
		host.waitUntil(() -> host.webView() != null, 10000);
		host.link("blank:" + Host.SERVER + "app/music.html");
		host.waitUntil(() -> Host.SERVER.concat("app/music.html").equals(PageWebView.pageOf(host.webView())), 10000);
		host.link("internal:audio.setPlaylist([{\"url\":\"" + MEDIA + "song2.mp3\",\"name\":\"Evening\",\"songId\":\"2\",\"singer\":\"Mei\",\"category\":\"1\"}])");
		// Music must be playing first, so that the pause when the video starts can be seen.
		assertTrue(host.waitUntil(() -> music(host) == AudioPlayer.STATUS_PLAYING, 10000));
		host.link("auto:" + Host.SERVER + "app/video.html");
		// This waits until the video page's layout has added its own clip to the shared playlist.
		assertTrue(host.waitUntil(() -> fromLayout(), 10000));   // the page's layout puts its own video in the list
		// four videos, the third not on the server; an item without a movieId is left out
		host.link("internal:video.addPlaylist([" + video("v1", "Clip", "clip.mp4?from=page") + "," + video("v2", "Second", "song1.mp3?v=2") + ","
				+ video("v3", "Gone", "gone.mp4?v=3") + ",{\"name\":\"NoId\"}," + video("v4", "Late", "clip.mp4?v=4") + "])");
		host.link("internal:video.play({\"movieId\":\"v2\"})");
		final VideoPlayerActivity player = (VideoPlayerActivity) host.top();
		// The count includes the layout's clip and the four added items, but not the item without
		// a movieId.
		int count = player.playList.size(), gone = indexOf(player, "v3");
		assertEquals("v2", player.playList.get(player.currentIndex).getSortKey());
		// v4 follows v3 directly, which shows that the item without an id took no place between
		// them.
		assertEquals(gone + 1, indexOf(player, "v4"));
		// The address already has a query, so "&imsi=" is appended instead of "?imsi=".
		assertTrue(player.currentUrl, player.currentUrl.startsWith(MEDIA + "song1.mp3?v=2&imsi="));
		assertEquals(AudioPlayer.STATUS_PAUSED, music(host));

		// the seek bar moves the play position
		assertTrue(host.waitUntil(() -> player.prepared, 10000));
		player.seekBar.setProgress(500);
		shadowOf(player.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(player.seekBar);
		// This waits up to 50 × 20 ms, that is 1 s, idling the main looper each time so the seek
		// callback can run.
		for (int i = 0; i < 50 && player.mediaPlayer.getCurrentPosition() < 500; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(player.mediaPlayer.getCurrentPosition() >= 500);
		seen(host, "toast: 当前为非WiFi网络，播放视频将消耗流量");
		// played to its end: the replay panel offers the next one; replay plays it again
		assertTrue(host.waitUntil(() -> player.completePanel.getVisibility() == View.VISIBLE, 10000));
		// Going "next" from the last item wraps to index 0, hence the modulo.
		seen(host, "Second | " + player.playList.get((player.currentIndex + 1) % count).getTrackTitle());
		host.tap("IDB_REPLAY");
		// The panel hides while the replay plays, then shows again when it ends.
		assertTrue(host.waitUntil(() -> player.completePanel.getVisibility() == View.INVISIBLE, 10000));
		assertTrue(host.waitUntil(() -> player.completePanel.getVisibility() == View.VISIBLE, 10000));

		// the thumbnail of the video not on the server: an error, then on to the next one by itself
		player.gallery.performItemClick(player.gallery.getSelectedView(), gone, 0);
		// Message 15 follows the playback error; 5 s of looper time lets it move on to the next
		// item.
		assertTrue(host.waitUntil(() -> player.handler.hasMessages(15), 10000));
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		host.settle();
		// The next item after the missing one wraps the same way, so v4 is expected here.
		assertEquals((gone + 1) % count, player.currentIndex);
		seen(host, "toast: 数据源错误，无法播放");
		// previous from the first goes to the last, next from the last to the first
		player.gallery.performItemClick(player.gallery.getSelectedView(), 0, 0);
		player.findViewById(R.id.IDB_PRE_MV).performClick();
		assertEquals(count - 1, player.currentIndex);
		player.findViewById(R.id.IDB_NEXT_MV).performClick();
		assertEquals(0, player.currentIndex);

		// a source that never gets ready: the player gives up after 30 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
		host.waitMs(300);
		player.findViewById(R.id.IDB_REPLAY).performClick();
		assertTrue(host.waitUntil(() -> player.handler.hasMessages(12), 10000));
		// Message 12 is the connection timeout; idling 30 s of looper time lets it fire.
		shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
		seen(host, "toast: 连接超时，请稍后重试");

		// closing the player lets the music go on; a removed video no longer plays
		host.back();
		assertTrue(host.top() instanceof AppMain);
		assertTrue(host.waitUntil(() -> music(host) == AudioPlayer.STATUS_PLAYING, 10000));
		host.link("internal:video.removePlaylist([{\"movieId\":\"v2\"}])");
		host.link("internal:video.play({\"movieId\":\"v2\"})");
		// After removal, play for v2 must not open the player.
		assertTrue(host.top() instanceof AppMain);

		// with the player closed a pause or seek waits for no player; one asked for right after a stop is a new one
		MediaPlayerController.pause();
		MediaPlayerController.seekTo(0);
		assertTrue(host.waitUntil(() -> MediaPlayerController.isIdle(), 1000));
		MediaPlayer first = MediaPlayerController.getPlayer();
		MediaPlayerController.stop();
		MediaPlayer next = MediaPlayerController.getPlayer();
		host.waitMs(100);
		// stop discards the player, so the next getPlayer returns a fresh one in IDLE state.
		assertNotSame(first, next);
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(next).getState());
	}

	@Test
	public void anAddressWithAnUnknownSchemeResolvesToNothing() {
		// An unknown scheme resolves to the empty string, not to null and not to the input.
		assertEquals("", AppConfig.resolveRedirectUrl("mms://127.0.0.1/clip.wmv"));
	}

	static void seen(Host host, String text) throws InterruptedException {
		String seen = host.waitFor(text, 10000);
		assertTrue(seen, seen.contains(text));
	}

	// This returns -1 when no item has the movieId.
	static int indexOf(VideoPlayerActivity player, String movieId) {
		for (PlayListItem item : player.playList) {
			if (item.getSortKey().equals(movieId)) {
				return player.playList.indexOf(item);
			}
		}
		return -1;
	}

	static boolean fromLayout() {
		for (PlayListItem item : PlayListManager.playList) {
			if (item.getFileName().startsWith(MEDIA + "clip.mp4?from=layout&imsi=")) {
				return true;
			}
		}
		return false;
	}

	static int music(Host host) {
		// Activity 0 is taken to be AppMain; the audio player's state is read through private
		// fields.
		Object panel = ReflectionHelpers.getField(((AppMain) host.activities.get(0).get()).apiManager.audio, "audioController");
		return ((AudioPlayer) ReflectionHelpers.getField(panel, "mAudioPlayer")).getState();
	}
}
