/*
 * Turns app broadcasts into calls on the activity's audio and player-page APIs, so background
 * music gives way to video, voice clips and outgoing calls, and the UI follows the player's state.
 * The pause and resume branches act only when the receiving context is AppMain. The play-state
 * branch reacts in any context and dispatches on the control type that AudioPlayer.sendStatus and
 * playTrack put into the intent. Resumes consult AudioPlayer.status, the static snapshot that
 * suspend() saves before pausing.
 */
package com.obvanex.appcloud.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.AppMain;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.core.appui.api.Audio_API;
import com.obvanex.appcloud.core.appui.api.PlayerPageAPI;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;

/**
 * 
 * 音乐控制广播接收器<br>
 * 如拨出电话、播放视频或语音时暂停音乐，结束后恢复播放等
 * 
 * 
 */
public class AudioControlReceiver extends BroadcastReceiver {
	/**
	 * The constructor reads activity.apiManager at once, so that manager must already exist when
	 * the receiver is created.
	 */
	AppcloudActivity activity;
	private Audio_API audioApi;
	private PlayerPageAPI playerPageApi;

	public AudioControlReceiver(AppcloudActivity activity) {
		this.activity = activity;
		this.audioApi = activity.apiManager.audio;
		this.playerPageApi = activity.apiManager.playerPage;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (context instanceof AppMain && action.equals(AppConfig.actionVideoCreate)) {
			Log.i("AudioControlReceiver", "receive ACTION_VEDIO_CREATE");
			audioApi.forePause();// 音频暂停
		} else if (context instanceof AppMain && action.equals(AppConfig.actionVideoClosed)) {
			Log.i("AudioControlReceiver", "receive ACTION_VEDIO_BACK");
			// Music restarts only if the snapshot shows it was playing or whispering when
			// suspended, so a song the user had paused stays paused.
			if (AudioPlayer.status == AudioPlayer.STATUS_PLAYING
					|| AudioPlayer.status == AudioPlayer.STATUS_WHISPER) {
				// 音频播放
				audioApi.play();
			}
		} else if (context instanceof AppMain && action.equals(AppConfig.actionWhisperPlay)) {
			Log.i("AudioControlReceiver", "receive ACTION_WHISPER_PLAY");
			audioApi.forePause();
		} else if (context instanceof AppMain && action.equals(AppConfig.actionWhisperStop)) {
			if (AudioPlayer.status == AudioPlayer.STATUS_PLAYING
					|| AudioPlayer.status == AudioPlayer.STATUS_WHISPER) {
				Log.i("AudioControlReceiver", "receive ACTION_WHISPER_STOP");
				audioApi.play();
			}
		} else if (context instanceof AppMain && action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
			Log.i("AudioControlReceiver", "receive ACTION_NEW_OUTGOING_CALL");
			audioApi.forePause();
		} else if (action.equals(AudioPlayer.ACTION_PLAYSTATE)) {
			// Control types: 0 is a player status, 1 a duration, 2 a new song, 3 to 6 UI actions,
			// with 5 sent when a whisper pause ends. A missing extra defaults to 0 and is handled
			// as a status update.
			int controlType = intent.getIntExtra(AudioPlayer.CONTROL_TYPE_KEY, 0);
			Log.i("AudioControlReceiver", "receive BROADCAST_PLAYSTATE");
			switch (controlType) {
			case 0: {
				int status = intent.getIntExtra("status", 0);
				audioApi.setStatus(status);
				playerPageApi.setStatus(status);
				if (status == AudioPlayer.STATUS_PLAYING) {
					audioApi.stopWhisper();
				}
				break;
			}
			case 1: {
				// The duration arrives under the "status" key because sendStatus always stores its
				// value there, e.g. sendStatus(1, 240000) from onPrepared.
				int duration = intent.getIntExtra("status", 0);
				audioApi.setDuration(duration);
				break;
			}
			case 2: {
				// The key matches the bundle written in AudioPlayer.playTrack, which serializes
				// the whole SongItem.
				SongItem playItem = (SongItem) intent.getSerializableExtra("songinfo_key");
				audioApi.setSongInfo(playItem.subtitle, playItem.title, playItem.lyric, playItem.url, playItem.imageUrl);
				playerPageApi.setPlayItem(playItem);
				break;
			}
			case 3:
				audioApi.expand();
				break;
			case 4:
				audioApi.pucker();
				break;
			case 5:
				// Only the AppMain context restarts playback after a whisper pause ends.
				if (context instanceof AppMain)
					audioApi.play();
				break;
			case 6:
				audioApi.reDisplay();
				break;
			default:
				break;
			}
		}
	}
}
