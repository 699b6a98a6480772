/*
 * Runs music playback over the playlist that PlayListManager holds, using one Android MediaPlayer,
 * and reports state changes as ACTION_PLAYSTATE broadcasts that AudioControlReceiver turns into UI
 * updates. A song is picked by index, key or play mode, then playTrack chooses a cached file or
 * the remote URL, starts caching, and hands the address to startPlayback. startPlayback may
 * resolve that address asynchronously before prepareSource calls prepareAsync. Pause, resume, seek
 * and stop run their player calls on short threads that lock the player object and re-check that
 * it is still the current one, while the ready flag blocks overlapping operations. A 15-second
 * timer and the error listener move on to the next song, and the error listener gives up after
 * three errors in a row.
 */
package com.obvanex.appcloud.multimedia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.obvanex.appcloud.network.ItemLoadTask;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.FileUtil;
import com.obvanex.appcloud.util.Statistics;
import com.obvanex.appcloud.util.UrlResolveTask;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 
 * 音频播放器。播放出错时自动尝试下一首，连续出错3次后不再继续尝试。<br>
 * 播放状态变化时发送广播。<br>
 * 
 * 
 */
public class AudioPlayer extends Service {
	/**
	 * States are compared as numbers: anything above STATUS_STOPPED counts as active and is
	 * stopped before a new source loads.
	 */
	public static int STATUS_INVALID = -1;
	public static int STATUS_STOPPED = 0;
	public static int STATUS_PLAYING = 1;
	public static int STATUS_PAUSED = 2;
	public static int STATUS_WHISPER = 3;
	
	public static String CONTROL_TYPE_KEY = "audio_control_type";
	/**
	 * One action carries every broadcast from this class; the control-type extra tells the
	 * receiver what the payload means.
	 */
	public static String ACTION_PLAYSTATE = "com.obvanex.appcloud.app_imusicapp6091.AudioControlReceiver";
	
	
	private MediaPlayer mediaPlayer; // android 自带的音频播放器
	public int state = STATUS_INVALID; // 播放器当前状态
	private String logTag = "AudioPlayer";// 日志标签，方便定位
	private static AudioPlayer instance; // 唯一实例对象
	/**
	 * Set to false while a seek or resume thread is using the player. startPlayback refuses a new
	 * source while it is false, and the timeout task skips to the next song if it is still false
	 * after 15 seconds.
	 */
	private boolean ready; // 就绪，但实际上只是为了防止重复
	private boolean autoNext; // 是否自动下一首
	private int duration = 0; // 歌曲时长
	private Context context;
	public SongItem currentSong = null; // 正在播放的歌曲信息
	/**
	 * Set by startWhisper and cleared once buffering catches up with the play position or a seek
	 * completes.
	 */
	private boolean whispering = false;
	private UrlResolveTask resolveTask; // 用于异步取得音乐初始播放地址
	private String url; // 音乐地址
	private int bufferPercent = 0; // 获取缓冲进度
	
	private Timer timer; // 超时计时器，超时仍未就绪则切到下一首播放
	/**
	 * Counts consecutive playback errors. onPrepared resets it to 0, and onError stops retrying
	 * once it reaches 3.
	 */
	public static int retryCount = 0;// 连续播放出错的次数
	/**
	 * Holds the state that suspend() saves before pausing; AudioControlReceiver reads it to decide
	 * whether to resume.
	 */
	public static int status=STATUS_INVALID;
	/**
	 * 播放模式
	 */
	public static enum PlayMode{
		PLAY_MODE_CYCLE(0),PLAY_MODE_RANDOM(1),PLAY_MODE_SINGLE(2);
		private int value = 0;
		private PlayMode(int value){
			this.value = value;
		}
		/**
		 * Maps 0, 1 and 2 back to modes; any other value gives null.
		 */
		public static PlayMode fromValue(int value){
			PlayMode mode = null;
			switch (value) {
			case 0:
				mode = PLAY_MODE_CYCLE;
				break;
			case 1:
				mode = PLAY_MODE_RANDOM;
				break;
			case 2:
				mode = PLAY_MODE_SINGLE;
				break;
			default:
				break;
			}
			return mode;
		}
		public int getValue(){
			return value;
		}
	}
	/**
	 * 播放模式
	 */
	public static PlayMode playMode = PlayMode.PLAY_MODE_CYCLE; 

	/**
	 * Android creates services through this no-argument constructor. onCreate then gives that
	 * object its own player and context, separate from the singleton built by getInstance.
	 */
	public AudioPlayer(){
		
	}
	
	// 构造函数
	private AudioPlayer(Context context) {
		this.duration = 0;
		this.currentSong = null;
		this.context = context;
		this.autoNext = true;
		this.ready = true;
		this.state = STATUS_INVALID;
	}

	// 单例
	public static AudioPlayer getInstance(Context context) {
		if (AudioPlayer.instance == null) {
			AudioPlayer.instance = new AudioPlayer(context);
		}
		return AudioPlayer.instance;
	}

	/**
	 * 取得当前正在播放的歌曲信息的索引
	 * 
	 * @return
	 */
	public final int getCurrentIndex() {
		// Returns -1 when no song is current, when the playlist is empty, or when the current song
		// is no longer in the list.
		int index = -1;

		if (this.currentSong != null) {
			PlayListManager pm = PlayListManager.getInstance();
			List<SongItem> playlist = pm.getPlaylist();
			if (playlist.size() == 0) {
				return index;
			}
			index = playlist.indexOf(this.currentSong);
		}
		return index;
	}

	public final SongItem getCurrentSong() {
		return this.currentSong;
	}

	/**
	 * 取得当前正在播放的歌曲时长
	 * 
	 * @return
	 */
	public final int getDuration() {
		return duration;
	}

	/**
	 * 获取当前播放到歌曲的哪个位置
	 * 
	 * @return
	 */
	public final int getCurrentPosition() {
		// Falls back to 0 when there is no player or the player rejects the query.
		int positon = 0;
		if (this.mediaPlayer != null) {
			try {
				positon = this.mediaPlayer.getCurrentPosition();
			} catch (Exception e) {
			}
		}
		return positon;
	}

	/**
	 * 播放指定歌曲
	 * 
	 * @param index
	 *            索引
	 */
	public final void playAt(int index) {
		PlayListManager pm = PlayListManager.getInstance();
		// playTrack checks the range again, so an index equal to the size still plays nothing.
		if (pm.getPlaylist().size() >= index) {
			this.playTrack(index);
		}
	}
	
	/**
	 * 从头播放歌曲
	 * 
	 * @param songKey 歌曲Key
	 * @param mp3Key  Mp3的Key
	 */
	public final void playByKey(String songKey, String mp3Key) {
		if (songKey == null || mp3Key == null) {
			return;
		}
		// Searches the playlist linearly by songId; mp3Key is only checked for null. When nothing
		// matches, playTrack(-1) fails its range check and plays nothing.
		boolean findPlayableSong = false;
		int songIndex = 0;
		PlayListManager pm = PlayListManager.getInstance();
		int playlistSize = pm.getPlaylist().size();
		for (; songIndex < playlistSize; songIndex++) {
			pm = PlayListManager.getInstance();
			if (songKey.equals(pm.getPlaylist().get(songIndex).songId)) {
				findPlayableSong = true;
				break;
			}
		}
		if (findPlayableSong) {
			playTrack(songIndex);
		} else {
			playTrack(-1);
		}
	}

	/**
	 * 暂停播放。由当前播放状态来决定是否暂停
	 */
	public final void suspend() {
		// 记录暂停前的状态，以便之后恢复
		status = state;
		this.pause();
	}

	/**
	 * 播放器暂停操作，并发送播放状态广播。
	 * @return true 正常暂停 false 未暂停成功
	 */
	public final boolean pause() {
		// Returns false only when no player exists. Otherwise the state becomes PAUSED at once,
		// although the actual pause happens later on another thread.
		boolean result = true;
		if (mediaPlayer == null) {
			result = false;
		} else {
			synchronized (mediaPlayer) {
				this.state = STATUS_PAUSED;
				// While the player is busy, the state change is kept but the player is not touched
				// and no timeout is scheduled.
				if (!ready) {
					return result;
				}
				// The worker locks this same player object and re-checks the field, because stop()
				// may have released and cleared it in the meantime.
				final MediaPlayer mp = mediaPlayer;
				Thread t = new Thread(new Runnable() {
					@Override
					public final void run() {
						synchronized (mp) { // 结束播放的线程可能已释放该播放器
							if (mediaPlayer == mp) {
								ready = false;
								ready = true;
								mediaPlayer.pause();
								sendStatus(0, STATUS_PAUSED);
							}
						}
					}
				});
				t.start();
			}
		}
		// Restarts the 15-second watchdog and cancels any earlier timer.
		startTimeout();
		return result;
	}

	public final boolean resume() {
		boolean result = true;
		//如果正常状态就返回false
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			synchronized (mediaPlayer) {
				this.state = STATUS_PLAYING;
				if (!ready) {
					return result;
				}
				//从头播放
				if (mediaPlayer.getCurrentPosition() <= 0) {
					this.playNext(0);
				} else { // 继续播放
					final MediaPlayer mp = mediaPlayer;
					Thread t = new Thread(new Runnable() {

						@Override
						public final void run() {
							synchronized (mp) {
								if (mediaPlayer == mp) {
									ready = false;
									mediaPlayer.start();
									ready = true;
									sendStatus(0, STATUS_PLAYING);
								}
							}
						}
					});
					t.start();
				}
			}
		} else {
			result = false;
		}
		startTimeout();
		return result;
	}

	public final void seekTo(final int msec) {
		if (this.mediaPlayer != null) {
			synchronized (this.mediaPlayer) {
				// When the player is busy, the seek request is dropped rather than queued. ready
				// stays false until the worker finishes, and onSeekComplete later broadcasts
				// control type 5.
				if (ready) {
					ready = false;
					final MediaPlayer mp = this.mediaPlayer;
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							synchronized (mp) {
								if (mediaPlayer == mp) {
									mediaPlayer.seekTo(msec);
								}
								ready = true;
							}
						}
					});
					t.start();
				}
			}
		}
	}

	/**
	 * Marks a whisper pause: isPlaying still reports true, and the buffering or seek listener
	 * later returns the state to PLAYING.
	 */
	public final void startWhisper() {
		this.state = STATUS_WHISPER;
		this.whispering = true;
		this.mediaPlayer.pause();
	}
	
	/**
	 * 选中播放
	 * @param index
	 * @return
	 * 		true是选中，否则false
	 */
	public final boolean selectTrack(int index) {
		PlayListManager pm = PlayListManager.getInstance();
		List<SongItem> playlist = pm.getPlaylist();
		// Returns false for an out-of-range index, or when that song is already current and
		// playing. Otherwise it only records the song and starts nothing.
		boolean hasSelected = index >= 0 && index < playlist.size();
		if (hasSelected) {
			SongItem song = playlist.get(index);
			if ((this.currentSong != null) && (this.currentSong.equals(song))
					&& (isPlaying())) {
				hasSelected = false;
			} else {
				this.currentSong = song;
			}
		}
		return hasSelected;
	}
	
	public final void playCurrent(){
		// If there is no current song, the index is -1, so playTrack does nothing and returns
		// false.
		playTrack(getCurrentIndex());
	}

	/**
	 * 根据索引播放歌曲
	 * 
	 * @param index
	 *            从0开始的索引
	 * @return boolean 播放成功或者失败
	 */
	public final boolean playTrack(int index) {
		boolean result = false;
		PlayListManager pm = PlayListManager.getInstance();
		List<SongItem> playlist = pm.getPlaylist();
		if (index >= 0 && index < playlist.size()) {
			SongItem song = playlist.get(index);
			// The song is recorded before loading, so getCurrentIndex and playNext work from it
			// even if loading fails.
			this.currentSong = song;// 记录当前歌曲
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYSTATE);
			// Control type 2 carries the whole SongItem; AudioControlReceiver reads it back under
			// the same key.
			intent.putExtra(CONTROL_TYPE_KEY, 2);
			Bundle bundle = new Bundle();
			bundle.putSerializable("songinfo_key", song);// 传递SongItem对象
			intent.putExtras(bundle);
			this.context.sendBroadcast(intent);

			// 歌曲统计
			Statistics.logEvent(this.context, null, 3, "audio_" + song.songId);

			// 尝试缓存
			String result_url = song.url;
			bufferPercent = 0;
			// State 0 means the song is already cached, so the local path is used and buffering is
			// reported as complete.
			if (song.getState() == 0) { // 已缓存
				result_url = song.getThumbPath(this.context);
				bufferPercent = 100;
			}
			// memory is the size of the folder holding cached songs and available is free SD card
			// space, both as FileUtil reports them.
			long memory = 0;
			long available = 0;
			File f= new File(song.getThumbPath(this.context));
			try {
				Log.i("temp", "folder size ="+FileUtil.getDirSize(f.getParentFile()));
				memory = FileUtil.getDirSize(f.getParentFile());
				Log.i(logTag, "size : "+memory+" image path : "+CacheDirs.getCacheDir(context, CacheDirs.imagesDir));
				available = FileUtil.getSdCardAvailableMb();
			
			
				// With little free space and a small cache, the song plays at once, from the
				// cached file if it exists, and no cache download starts.
				if(available < 10 && memory <500){
					Log.i("temp", "\u7a7a\u95f4\u4e0d\u8db3\uff0c \u76f4\u63a5\u64ad\u653e\uff0c\u4e0d\u7f13\u5b58");
					Toast.makeText(context, "\u7a7a\u95f4\u4e0d\u8db3", 1200).show();
					return startPlayback(f.exists() ? song.getThumbPath(this.context) : result_url);
				}
				// Above 500, one file is removed per call. File sorts by path name, so the entry
				// with the greatest name is deleted, which is not necessarily the oldest.
				if(memory > 500){
					File[] src = f.getParentFile().listFiles();
					Arrays.sort(src);
					File temp = src[src.length - 1];
					temp.delete();						
				}
				
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			// A file on disk wins over the remote URL. Otherwise the remote URL is played while
			// ItemLoadTask is started to cache the song.
			if (f.exists()) {
				result_url = song.getThumbPath(this.context);
			} else {
				result_url = song.url;
				// 缓存歌曲
				(new ItemLoadTask(song, this.context, new Handler(Looper.getMainLooper()),
						new ItemLoadTask.ItemLoadListener() {
						})).execute(new Void[0]);
			}
			// 开始播放
			result = startPlayback(result_url);
		}
		return result;
	}

	/**
	 * Returns null for an empty playlist, an empty string when playTrack refuses the index, and
	 * otherwise the songId now playing.
	 */
	public final String playNext(int skip) {
		String nextPlay = "";

		PlayListManager pm = PlayListManager.getInstance();
		List<SongItem> playlist = pm.getPlaylist();
		if (playlist.size() == 0) {
			return null;
		}
		int index = -1;
		 // 如果正在播放，找到正在播放的索引
		if (this.currentSong != null) {
			index = playlist.indexOf(this.currentSong);
		}
		
		switch (AudioPlayer.playMode) {
		// With no current song the index starts at -1, so cycle mode begins at 0. The index wraps,
		// e.g. index 3 of 4 becomes 4 % 4 = 0.
		case PLAY_MODE_CYCLE:
			index ++;
			index = index % playlist.size();
			break;
		case PLAY_MODE_RANDOM:
			index = new Random().nextInt(playlist.size());
			break;
		// Completion, errors and the timeout all pass 0, which keeps the index and replays the
		// same song. With no current song that index is -1, and nothing plays.
		case PLAY_MODE_SINGLE:
			if(skip == 1){
				// 单曲模式下仅当 skip 为 1 时切到下一首
				index ++;
				index = index % playlist.size();
			}
			break;

		default:
			index = -1;
			break;
		}
			boolean played = playTrack(index);
			if (played == true) {
				nextPlay = playlist.get(index).songId;
			}
		return nextPlay;
	}

	public final void setAutoNext(boolean autoNext) {
		this.autoNext = autoNext;
	}

	/**
	 * Follows the same return contract as playNext.
	 */
	public final String playPrevious() {
		// 根据当前播放的歌曲，查找定位到playlist的相応位置
		PlayListManager pm = PlayListManager.getInstance();
		List<SongItem> playlist = pm.getPlaylist();
		if (playlist.size() == 0) {
			return null;
		}
		// Defaults to 0 when no song is current, so cycle mode then goes to the last track: (0 - 1
		// + 4) % 4 = 3 for four songs.
		int currentIndex = 0;
		// 如果正在播放，找到正在播放的索引
		if (this.currentSong != null) {
			currentIndex = playlist.indexOf(this.currentSong);
		}
		String previous = "";
		
		int index = 0;
		switch (AudioPlayer.playMode) {
		case PLAY_MODE_CYCLE:
			index = (currentIndex - 1);
			index = (index + playlist.size()) % playlist.size();
			break;
		case PLAY_MODE_RANDOM:
			index = new Random().nextInt(playlist.size());
			break;
		// Unlike playNext, single mode always steps back one track here.
		case PLAY_MODE_SINGLE:
			index = (currentIndex - 1);
			index = (index + playlist.size()) % playlist.size();
			break;

		default:
			index = -1;
			break;
		}
		boolean played = playTrack(index);
		if (played == true) {
			previous = playlist.get(index).songId;
		}
		return previous;
	}

	/** 网络地址指向的资源进行播放 */
	private boolean startPlayback(final String urlStr) {
		// Returns true when the source was handed on for loading. Returns false when the player
		// was busy (ready was false) and the request was dropped.
		boolean sync = true;

		Log.i(this.logTag, "url : " + urlStr);
		// Created lazily, including after stop() has released and cleared the previous player.
		if (this.mediaPlayer == null) {
			this.mediaPlayer = new MediaPlayer();
			this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			setupListeners();
		}

		synchronized (this.mediaPlayer) {
			if (this.ready) {
				this.ready = false;
				// A state above STOPPED (playing, paused or whisper) means the player may be
				// running, so it is stopped before reset. An IllegalStateException from that stop
				// is ignored.
				if (this.state > STATUS_STOPPED) {
					try {
						this.mediaPlayer.stop();
					} catch (IllegalStateException e) {
					}
				}
				this.state = STATUS_STOPPED;
				sendStatus(0, STATUS_STOPPED);
				this.mediaPlayer.reset();
				this.ready = sync;
				boolean isAbsoluteUrl = urlStr.startsWith("http");
				boolean isUrlEndWithMp3 = urlStr.endsWith(".mp3");
				this.url = urlStr;
				// http addresses that do not end in .mp3 are first passed through UrlResolveTask,
				// and any earlier resolve task is cancelled. Local paths and .mp3 links are loaded
				// directly.
				if (isAbsoluteUrl && !isUrlEndWithMp3) {
					if (this.resolveTask != null) {
						this.resolveTask.cancel(true);
						this.resolveTask = null;
					}
					this.resolveTask = new UrlResolveTask(this.context,
							new UrlResolveTask.UrlResolveListener() {

								@Override
								public final void onUrlResolved(
										String resolveUrl) {
									url = resolveUrl;
									// An empty or null resolution falls back to the original
									// address.
									if (url == null || url.length() == 0) {
										url = urlStr;
									}
									prepareSource();
								}
							});
					Log.i(logTag, "rawUrl:" + urlStr);
					this.resolveTask.execute(new String[] { urlStr });
				} else {
					prepareSource();
				}
				return true;
			}
		}
		sync = false;
		return sync;
	}

	/**
	 * Errors from setDataSource and prepareAsync are only logged. When preparation succeeds,
	 * onPrepared starts playback; failures are reported through onError.
	 */
	protected final void prepareSource() {
		try {
			Log.i(this.logTag, "play realurl:" + this.url);
			if (this.url != null && this.url.length() > 0) {
				this.mediaPlayer.setDataSource(this.url);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			this.mediaPlayer.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		startTimeout();
	}

	/** 结束播放 */
	public final void stop() {
		// The fields are cleared at once on the calling thread. The release waits in a worker for
		// the player lock held by pause, resume or seek threads. If the field already points to
		// another player, the worker leaves it alone.
		if (this.mediaPlayer != null) {
			final MediaPlayer mp = this.mediaPlayer;
			Thread t = new Thread(new Runnable() {
				public void run() {
					synchronized (mp) { // 等暂停、定位、超时线程用完该播放器再释放
						if (AudioPlayer.this.mediaPlayer != mp) {
							return;
						}
						if (AudioPlayer.this.getState() > AudioPlayer.STATUS_STOPPED) {
							try {
								AudioPlayer.this.mediaPlayer.stop();
								AudioPlayer.this.state = AudioPlayer.STATUS_STOPPED;
								AudioPlayer.this.sendStatus(0, STATUS_STOPPED);
							} catch (IllegalStateException e) {
							}
						}
						AudioPlayer.this.mediaPlayer.reset();
						AudioPlayer.this.mediaPlayer.release();
						AudioPlayer.this.mediaPlayer = null;
					}
				}
			});
			t.start();
			this.currentSong = null;
			this.duration = 0;
			this.state = STATUS_STOPPED;
		}
	}

	/**
	 * 检查是否播放当中
	 * @return
	 */
	public final boolean isPlaying() {
		// Whisper counts as playing, so selectTrack will not restart a song that is only
		// whisper-paused.
		return (this.mediaPlayer != null)
				&& (!((this.state != STATUS_PLAYING) && (this.state != STATUS_WHISPER)));
	}

	public final int getState() {
		return this.state;
	}

	/**
	 * 执行播放器事件的监听
	 */
	private void setupListeners() {
		if (this.mediaPlayer != null) {
			// 准备好回调函数
			this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public final void onPrepared(MediaPlayer mp) {
					try {
						// The duration is in milliseconds. If it cannot be read, 300 seconds is
						// assumed, which keeps a nonzero divisor for the buffering progress check.
						duration = mp.getDuration();
					} catch (Exception e) {
						Log.v(logTag, "get mediaPlayer duration error.");
						duration = 300000;// 取不到时长时按300秒处理
					}
					// The duration (type 1) is broadcast before the PLAYING status, so the
					// receiver has the length before playback shows as started.
					sendStatus(1, duration);

					state = STATUS_PLAYING;
					mp.start();
					sendStatus(0, STATUS_PLAYING);

					// A successful preparation ends the error streak.
					retryCount = 0;
				}
			});

			// 缓冲状态回调
			this.mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

				@Override
				public final void onBufferingUpdate(MediaPlayer mp, int percent) {
					bufferPercent = percent;
					// 如果buffer到的媒体时长小于当前播放时间
					if (duration > 0) {
						// Computes the percent of the song already played, e.g. 60000 ms of 240000
						// gives 25. A whisper pause ends once buffering reaches at least that
						// percent (25 < percent + 1), and type 5 tells the receiver to resume.
						int progress = 100 * mediaPlayer.getCurrentPosition()
								/ duration;
						if (whispering && progress < percent + 1) {
							whispering = false;

							sendStatus(5, 0);
							state = STATUS_PLAYING;
						}
					}
				}
			});

			// 被播放资源异常的处理函数
			this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public final boolean onError(MediaPlayer mp, int what, int extra) {
					state = STATUS_STOPPED;
					sendStatus(0, STATUS_STOPPED);

					// The first and second errors try the next song; the third in a row stops
					// retrying until onPrepared resets the count. Returning true keeps MediaPlayer
					// from also calling onCompletion.
					retryCount++;
					if (retryCount < 3) {
						playNext(0);
					}
					return true;
				}
			});

			// 播放完成回调
			this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public final void onCompletion(MediaPlayer arg0) {
					sendStatus(0, STATUS_STOPPED);
					// In single mode, playNext(0) replays the same song.
					playNext(0);
				}
			});

			// 定位回调
			this.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

				@Override
				public final void onSeekComplete(MediaPlayer mp) {
					int currentPosition = mediaPlayer.getCurrentPosition();
					int currentDuration = duration;
					// A finished seek also ends any whisper pause and reports type 5, so the
					// receiver resumes playback.
					whispering = false;

					sendStatus(5, 0);
					state = STATUS_PLAYING;
				}
			});
		}
	}

	/**
	 * Each call cancels any pending timer, so only the latest 15-second check runs. That check
	 * skips to the next song only if ready is still false by then.
	 */
	private void startTimeout() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		this.timer = new Timer();
        // 创建一个TimerTask
        TimerTask task = new TimerTask(){
        	@Override
            public final void run() {
                if (!ready) {
                	Log.v("AudioPlayerNew", "play error: timer XXXXXXX");
                	playNext(0);
                }
                timer = null;
            }
        };
 
        // 安排任务在延迟后执行
        this.timer.schedule(task, 15000);
	}
	
	/**
	 * 发送状态到音乐播放的默认界面
	 * 
	 * @param controlType 控制的状态
	 * @param status 状态值
	 */
	public final void sendStatus(int controlType, int status) {
		// Broadcasts through the context stored by the constructor or onCreate. The value always
		// travels under the "status" key, whatever controlType is.
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYSTATE);
		intent.putExtra(CONTROL_TYPE_KEY, controlType);
		intent.putExtra("status", status);
		context.sendBroadcast(intent);
	}
	/**
	 * 切换循环模式
	 */
	public static void switchPlayMode(){
		// Cycles CYCLE(0), RANDOM(1), SINGLE(2) and back, e.g. (2 + 1) % 3 = 0 gives CYCLE.
		int order = PlayMode.fromValue(playMode.getValue()).getValue();
		order = (order+1)%3;
		playMode = PlayMode.fromValue(order);

	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(logTag, "oncreate AudioPlayer");
		// Prepares a player on the object Android created, which is never the getInstance
		// singleton.
		mediaPlayer = new MediaPlayer();
		context = getApplicationContext();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		setupListeners();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.i(logTag, "onDestroy AudioPlayer----");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(logTag, "return binder AudioPlayer");
		return binder;
	}

	public final IBinder binder = new LocalBinder();

	public final class LocalBinder extends Binder {
		/**
		 * Gives bound clients the getInstance singleton rather than this service object.
		 */
		public final AudioPlayer getService() {
			return getInstance(getApplicationContext());
		}
	}
}
