/*
 * Builds and drives an on-screen audio control panel on top of the AudioPlayer service and the
 * PlayListManager singleton. parseConfig reads a JSON config that picks the style (compact mini
 * bar or full player bar), visibility and expansion, and then calls buildView. buildView inflates
 * the matching layout into the activity's layout region, wires the listeners, restores the saved
 * track on the first build, and syncs the views with the player's state. onPlayStateChanged starts
 * or stops a one-second Timer whose task posts position and duration to progressHandler, which
 * updates the seek bar and time labels on the handler's thread. Static flags are shared by every
 * AudioPanel instance, so a manual expand or collapse, the global visibility and the first-load
 * restore carry across panels.
 */
package com.obvanex.appcloud.core.appui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.AppMain;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;
import com.obvanex.appcloud.core.layout.AppLayoutView;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.multimedia.PlayListManager;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.LayoutStyle;
import com.obvanex.appcloud.util.ScreenUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one panel root per instance in mRoot. Each buildView swaps that root in the activity's
 * layout region, and most public methods pass straight through to mAudioPlayer.
 */
public final class AudioPanel {

	private ImageButton mplayermodebutton;// 顺序播放、单曲循环
	private ImageButton mplayerlistbutton;// 播放列表
	private ImageButton mplayerpreviousbutton;// 上一首
	private TextView mperiodtext;// 歌曲总时长
	private ImageButton mplayerplaybutton;// 播放、暂停
	/**
	 * Set only when the player style is built; updatePlayIcon puts this image on mplayerplaybutton
	 * when paused or invalid.
	 */
	private int mplayerPlayRID;// 播放按钮图片ID
	private int mplayerStopRID;// 暂停按钮图片ID

	/**
	 * Static and read from the config key "autoPlay". When true, addSongsFromJson plays the last
	 * song it added, and the first buildView starts the restored track.
	 */
	private static boolean mAutoPlay = false;

	/**
	 * Set to true once buildView has attached a root; nothing in this class sets it back to false.
	 */
	private boolean mShown = false;
	/**
	 * Tracks whether the info panel is currently open. updatePlayIcon and updateTouchListeners
	 * branch on it, and the mini style skips its rebuild while it is true.
	 */
	private boolean mExpanded = false;
	/**
	 * Static, so only the first buildView across all instances restores the saved index; later
	 * builds pass -1 and skip the autoplay of that track.
	 */
	private static boolean mFirstLoad = true;// 首次加载时恢复保存的播放位置

	private ImageButton mMiniPlayButton;
	private RelativeLayout mInfopanel;
	/**
	 * Last progress value the user dragged to; onStopTrackingTouch seeks to it.
	 */
	private int mseekProgress = 0;

	/**
	 * Both are static. mexpandByManul becomes true once the user taps expand or close, and
	 * mmanulExpand records which one. Later builds follow that choice unless their config gives
	 * expandLevel >= 0.
	 */
	private static boolean mexpandByManul = false;
	private static boolean mmanulExpand = true;

	private AppcloudActivity mainActivity;
	private AudioPlayer mAudioPlayer;

	/**
	 * Handed to mAudioPlayer.setAutoNext at the end of every buildView that has a root.
	 */
	private static boolean misGolbalPlay = true;// 整个应用自动播放下一首全局变量，默认为true

	/**
	 * Frame animation for the visibilityPanel background, built from drawablelist in
	 * updatePlayIcon and restarted in startLoadingAnimation.
	 */
	private AnimationDrawable playingprg = new AnimationDrawable();

	/**
	 * Visibility shared by panels whose config sets visibleAffectGlobal. mIsglobalpanel marks that
	 * such a config has been parsed. Both are volatile static, so every instance sees the latest
	 * value.
	 */
	private static volatile boolean mvisible_global = false;
	private static volatile boolean mIsglobalpanel = false;

	/**
	 * Filled in the constructor with fourteen frames, music_scale02 through music_scale15.
	 */
	private List<Drawable> drawablelist = new ArrayList<Drawable>();
	private boolean mExpand = false;
	/**
	 * Holds a PanelStyle ordinal. Example: config style 1 (DEFAULT_MINI) with isMusicBox true
	 * becomes 2, which is DEFAULT_PLAYER.
	 */
	private int mStyle = PanelStyle.DEFAULT_MINI.ordinal();
	/**
	 * Local visibility from the config. buildView may override it from the global flag, the expand
	 * level or the gallery state.
	 */
	private boolean mvisible = false;

	/**
	 * Set by redisplay. While it is true, parseConfig does not republish the global visibility or
	 * the layout style.
	 */
	public volatile boolean mNeedChange = false;
	public boolean mMusicBox = false;
	/**
	 * Reset on each parseConfig call. The affect-global flags default to false.
	 */
	private boolean mVisibleAffectsGlobal = false, mGlobalExpand = false;
	/**
	 * -1 means the config has no level. A value >= 0 makes this panel keep its own visibility or
	 * expansion instead of following the global or manual state.
	 */
	private int mVisibleLevel = -1, mExpandLevel = -1;

	/**
	 * When the service connects, the AudioPlayer is taken from its LocalBinder. When it
	 * disconnects, the reference is cleared and the connection is unbound.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mAudioPlayer = null;
			mainActivity.unbindService(mConnection);
			Log.i("AudioPlayer", "unbind in " + String.valueOf(mainActivity));
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mAudioPlayer = ((AudioPlayer.LocalBinder) binder).getService();
			Log.i("AudioPlayer", "onbind in " + String.valueOf(mainActivity));
		}
	};

	/**
	 * Starts the AudioPlayer service and takes the player object that every other method uses. It
	 * also loads the animation frames and clears the info-panel click guard.
	 */
	public AudioPanel(AppcloudActivity activity) {
		Log.i("AudioPanel", "start AudioPanel");
		mainActivity = activity;
		Intent intent = new Intent(activity, AudioPlayer.class);
		activity.startService(intent);
		mAudioPlayer = AudioPlayer.getInstance(activity);
		drawablelist.clear();
		Resources res = mainActivity.getResources();
		drawablelist.add(res.getDrawable(R.drawable.music_scale02));
		drawablelist.add(res.getDrawable(R.drawable.music_scale03));
		drawablelist.add(res.getDrawable(R.drawable.music_scale04));
		drawablelist.add(res.getDrawable(R.drawable.music_scale05));
		drawablelist.add(res.getDrawable(R.drawable.music_scale06));
		drawablelist.add(res.getDrawable(R.drawable.music_scale07));
		drawablelist.add(res.getDrawable(R.drawable.music_scale08));
		drawablelist.add(res.getDrawable(R.drawable.music_scale09));
		drawablelist.add(res.getDrawable(R.drawable.music_scale10));
		drawablelist.add(res.getDrawable(R.drawable.music_scale11));
		drawablelist.add(res.getDrawable(R.drawable.music_scale12));
		drawablelist.add(res.getDrawable(R.drawable.music_scale13));
		drawablelist.add(res.getDrawable(R.drawable.music_scale14));
		drawablelist.add(res.getDrawable(R.drawable.music_scale15));

		click_forbid = false;
	}

	// ////////////////外部接口/////////////////////////////////////////////////////////
	public void resetClickGuard() {
		click_forbid = false;
	}

	public boolean isShown() {
		return mShown;
	}

	/**
	 * False until buildView has attached a root.
	 */
	public boolean isVisible() {
		return mRoot != null && mRoot.getVisibility() == View.VISIBLE;
	}

	/**
	 * Only clears the play list for the given scope; no other state changes.
	 */
	public static void setGlobal(boolean isGlobal) {
		PlayListManager.getInstance().clearList(isGlobal);
	}

	/**
	 * Replaces the list for the scope: clears it first, then adds the songs, which may autoplay
	 * the last one.
	 */
	public void loadFilelist(JSONArray filelist, boolean isglobal) {
		PlayListManager.getInstance().clearList(isglobal);
		addSongsFromJson(filelist, isglobal);
	}

	/**
	 * Passes the value unchanged to AudioPlayer.playAt.
	 */
	public void positon(int progress) {
		mAudioPlayer.playAt(progress);
	}

	/**
	 * Adds each JSON entry to the play list and returns the last song added. It returns null for a
	 * null array, or when no entry has a "url". Entries that are not objects or lack "url" are
	 * skipped; every other field may be null. The playlist is saved even when nothing was added.
	 */
	public SongItem addSongsFromJson(JSONArray jsonArray, boolean isglobal) {
		if (jsonArray == null)
			return null;
		SongItem songItem = null;
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = JsonUtil.getJSONObjectAt(jsonArray, i);
			if (jsonObject == null)
				continue;
			String aPath = JsonUtil.getString(jsonObject, "url", null);
			if (aPath == null)
				continue;
			String aName = JsonUtil.getString(jsonObject, "name", null);
			String aId = JsonUtil.getString(jsonObject, "songId", null);
			String aSinger = JsonUtil.getString(jsonObject, "singer", null);
			String aCat = JsonUtil.getString(jsonObject, "category", null);
			String aTarget = JsonUtil.getString(jsonObject, "target", null);
			String aLyricurl = JsonUtil.getString(jsonObject, "lyricUrl", null);
			String aimageurl = JsonUtil.getString(jsonObject, "imageUrl", null);
			String aurlprefix = JsonUtil.getString(jsonObject, "url_prefix",
					null);
			String aparam = JsonUtil.getString(jsonObject, "param", null);
			String ahome = JsonUtil.getString(jsonObject, "nodehome", null);
			String asonglrc = JsonUtil
					.getString(jsonObject, "nodesonglrc", null);
			String areview = JsonUtil.getString(jsonObject, "nodereview", null);
			songItem = PlayListManager.getInstance().addSong(aSinger, aName,
					aPath, aId, aCat, aTarget, aLyricurl, aimageurl, aurlprefix,
					aparam, ahome, asonglrc, areview, isglobal);
		}
		// Only the last added song is played. Example: three valid entries with isglobal true play
		// the third by its songId and url.
		if ((mAutoPlay || isglobal) && songItem != null) {
			mAudioPlayer.playByKey(songItem.songId, songItem.url);
		}

		Log.i("AudioPanel",
				"All add song : "
						+ PlayListManager.getPlaylist().toString());

		PlayListManager.savePlaylist(PlayListManager.getPlaylist());
		return songItem;
	}

	/**
	 * Adds each entry that has a "url" to the global list and queues it for download. It neither
	 * autoplays nor saves the playlist, and a null array does nothing.
	 */
	public void downLoadSongFromJson(JSONArray jsonArray) {
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = JsonUtil.getJSONObjectAt(jsonArray, i);
				if (jsonObject != null) {
					String aPath = JsonUtil.getString(jsonObject, "url", null);
					if (aPath != null) {
						String aName = JsonUtil
								.getString(jsonObject, "name", null);
						String aId = JsonUtil.getString(jsonObject, "songId",
								null);
						String aSinger = JsonUtil.getString(jsonObject,
								"singer", null);
						String aCat = JsonUtil.getString(jsonObject,
								"category", null);
						String aTarget = JsonUtil.getString(jsonObject,
								"target", null);
						String aLyricurl = JsonUtil.getString(jsonObject,
								"lyricUrl", null);
						String aimageurl = JsonUtil.getString(jsonObject,
								"imageUrl", null);
						String aurlprefix = JsonUtil.getString(jsonObject,
								"url_prefix", null);
						String aparam = JsonUtil.getString(jsonObject, "param",
								null);
						String ahome = JsonUtil.getString(jsonObject,
								"nodehome", null);
						String asonglrc = JsonUtil.getString(jsonObject,
								"nodesonglrc", null);

						String areview = JsonUtil.getString(jsonObject,
								"nodereview", null);
						SongItem songItem = PlayListManager.getInstance()
								.addSong(aSinger, aName, aPath, aId, aCat,
										aTarget, aLyricurl, aimageurl,
										aurlprefix, aparam, ahome, asonglrc,
										areview, true);
						mainActivity.apiManager.download.download(songItem, false, 1);
					}
				}
			}
		}
	}

	/**
	 * resumeplay and play both call resume.
	 */
	public void resumeplay() {
		mAudioPlayer.resume();
	}

	/**
	 * The mapping here: pause calls the player's suspend, stop calls the player's pause, next
	 * calls playNext(1), and playfromstart calls playNext(0).
	 */
	public void pause() {
		mAudioPlayer.suspend();
	}

	public void stop() {
		mAudioPlayer.pause();
	}

	public void next() {
		mAudioPlayer.playNext(1);
	}

	public void play() {
		mAudioPlayer.resume();
	}

	public void playfromstart() {
		mAudioPlayer.playNext(0);
	}

	/**
	 * Page 0 selects the playlist button and any other page deselects it. Nothing happens in mini
	 * style, where the button is null.
	 */
	public void setPlaylistSelected(int page) {
		if (mplayerlistbutton != null) {
			if (page == 0) {
				mplayerlistbutton.setSelected(true);
			} else {
				mplayerlistbutton.setSelected(false);
			}
		}
	}

	/**
	 * Rebuilds only when local visibility differs from the global flag and the config did not pin
	 * visibility. mNeedChange is then set so that the following parseConfig leaves the global
	 * state alone.
	 */
	public void redisplay() {
		Log.i("AudioPanel", "reDisplay: mvisible:" + mvisible + " mGlobal:"
				+ mVisibleAffectsGlobal + " VisibleLevel:" + mVisibleLevel
				+ " mExpandLevel:" + mExpandLevel + " expand:" + mExpand);
		if (mvisible != mvisible_global && mVisibleLevel < 0) {
			buildView();
			mNeedChange = true;
		}
	}

	/**
	 * Reads the config in order: style first, then the music-box bump, then the flags, each
	 * defaulting to its current value. The affect-global flags and both levels are reset to their
	 * defaults. The method always ends with buildView.
	 */
	public void parseConfig(JSONObject config) {
		// 获取配置信息
		mStyle = JsonUtil.getInt(config, "style", mStyle);
		this.mMusicBox = JsonUtil.getBoolean(config, "isMusicBox", mMusicBox);
		if (mMusicBox)
			mStyle = mStyle + 1;
		mAutoPlay = JsonUtil.getBoolean(config, "autoPlay", mAutoPlay);
		misGolbalPlay = JsonUtil.getBoolean(config, "isGolbalPlay",
				misGolbalPlay);
		mVisibleAffectsGlobal = JsonUtil.getBoolean(config, "visibleAffectGlobal",
				false);
		mGlobalExpand = JsonUtil
				.getBoolean(config, "expandAffectGlobal", false);
		mvisible = JsonUtil.getBoolean(config, "visible", mvisible);
		mVisibleLevel = JsonUtil.getInt(config, "visibleLevel", -1);
		mExpand = JsonUtil.getBoolean(config, "expand", mExpand);
		mExpandLevel = JsonUtil.getInt(config, "expandLevel", -1);
		Log.i("AudioPanel", "parse: mvisible:" + mvisible + " mGlobal:"
				+ mVisibleAffectsGlobal + " VisibleLevel:" + mVisibleLevel
				+ " mExpandLevel:" + mExpandLevel + " expand:" + mExpand);

		// A global-visibility config publishes mvisible to all panels, sends status 6 to the
		// player, and stores the config as the player layout style.
		if (mVisibleAffectsGlobal && !mNeedChange) {
			mIsglobalpanel = true;
			mvisible_global = mvisible;

			mAudioPlayer.sendStatus(6, 0);
			mNeedChange = false;

			// Removes the four per-page keys from the caller's JSONObject itself before
			// LayoutStyle.updatePlayer receives it, so the stored style carries no local levels.
			config.remove("expandLevel");
			config.remove("visibleLevel");
			config.remove("visibleAffectGlobal");
			config.remove("expandAffectGlobal");
			LayoutStyle.updatePlayer(config);
		}
		buildView();
	}

	/**
	 * Both listeners are created again in every bindListeners call.
	 */
	private View.OnClickListener expandClickListener;
	private View.OnClickListener playClickListener;

	private TextView nameText;
	private ImageView image;
	private SeekBar mSeekBar;
	private TextView timeText;
	private ImageButton nextButton;// 下一首
	private LinearLayout panelLayout;

	private AnimationDrawable loadingAnimation;
	private Button visibilityPanel;
	private Timer progressTimer;
	private TimerTask progressTask;
	private Handler progressHandler;
	private TextView singerText;
	private ImageButton closeButton;
	private ViewGroup mRoot;

	/**
	 * Blocks repeat taps on the info panel until resetClickGuard runs.
	 */
	private boolean click_forbid = false;

	/**
	 * The mini style is rebuilt only while collapsed; the player style is rebuilt every time. With
	 * any other style and no earlier root, the method returns after the style checks. Otherwise it
	 * syncs the song, progress, expansion and visibility with the player.
	 */
	private void buildView() {
		if (mStyle == PanelStyle.DEFAULT_MINI.ordinal()) {
			// While the mini panel is expanded, the existing views are kept and only the common
			// sync below runs.
			if (!mExpanded) {
				if (mRoot != null) {
					// Removes the previous root first so the region never holds two panels.
					mainActivity.appLayout
							.removeViewFromRegion(
									AppLayoutView.alignBottomWithMiddleTag, mRoot);
				}
				mRoot = (RelativeLayout) LayoutInflater.from(mainActivity).inflate(
						R.layout.audio_style_1, null);
				mainActivity.appLayout.addViewToRegion(
						AppLayoutView.alignBottomWithMiddleTag, -1, mRoot);

				visibilityPanel = (Button) mRoot
						.findViewById(R.id.visibility_panel);
				panelLayout = (LinearLayout) mRoot
						.findViewById(R.id.panel_layout);
				closeButton = (ImageButton) mRoot.findViewById(R.id.btn_close);

				mInfopanel = (RelativeLayout) mRoot.findViewById(R.id.info_panel);
				nameText = (TextView) mRoot.findViewById(R.id.btn_name);
				image = (ImageView) mRoot.findViewById(R.id.image);
				mSeekBar = (SeekBar) mRoot.findViewById(R.id.progress_bar);
				mSeekBar.setPadding(ScreenUtils.dpToPx(0), 0, ScreenUtils.dpToPx(0), 0);
				timeText = (TextView) mRoot.findViewById(R.id.play_time);

				nextButton = (ImageButton) mRoot.findViewById(R.id.btn_next);
				// Reapplies the user's last manual expand or close; without one the panel starts
				// collapsed.
				if (mexpandByManul) {
					mExpanded = mmanulExpand;
					Log.i("king", "mExpandedbyManul==" + mmanulExpand);
				} else {
					mExpanded = false;
				}
				mMiniPlayButton = (ImageButton) mRoot.findViewById(R.id.btn_play);
				mMiniPlayButton.setImageDrawable(loadingAnimation);
				loadingAnimation = (AnimationDrawable) mMiniPlayButton
						.getDrawable();
				singerText = (TextView) mRoot.findViewById(R.id.singer);
				mInfopanel.setBackgroundResource(R.drawable.audio_bg);
				mInfopanel.getBackground().setAlpha(240);
				nextButton.setImageResource(R.drawable.audio_next);
				closeButton.setImageResource(R.drawable.audio_close);
				image.setImageResource(R.drawable.default_img);
				panelLayout.setBackgroundResource(R.drawable.audio_showplay);
				visibilityPanel.setBackgroundResource(R.drawable.music_scale02);
				mMiniPlayButton.setImageResource(R.drawable.audio_play);
				bindListeners();
				createProgressHandler();

				// isShown is true only if the info panel and all its ancestors are visible and
				// attached. The collapsed bar is shown when it is not.
				if (mInfopanel.isShown()) {
					panelLayout.setVisibility(View.INVISIBLE);
				} else {
					panelLayout.setVisibility(View.VISIBLE);
				}
				// Shows the pause icon when the player is already playing.
				if (mAudioPlayer.isPlaying()) {
					mMiniPlayButton.setImageResource(R.drawable.audio_pause);
				}

				mMiniPlayButton.setOnClickListener(playClickListener);
			}
		} else if (mStyle == PanelStyle.DEFAULT_PLAYER.ordinal()) {
			if (mRoot != null) {
				mainActivity.appLayout
						.removeViewFromRegion(
								AppLayoutView.bottomTag, mRoot);
			}
			mRoot = (LinearLayout) LayoutInflater.from(mainActivity).inflate(
					R.layout.audio_style_player_1, null);
			mainActivity.appLayout.addViewToRegion(
					AppLayoutView.bottomTag, -1, mRoot);

			mplayerplaybutton = (ImageButton) mRoot
					.findViewById(R.id.imgbtn_play);
			mSeekBar = (SeekBar) mRoot.findViewById(R.id.progress_bar);
			mSeekBar.setPadding(ScreenUtils.dpToPx(10), 0, ScreenUtils.dpToPx(10),
					0);
			timeText = (TextView) mRoot.findViewById(R.id.tv_time);
			mperiodtext = (TextView) mRoot.findViewById(R.id.tv_period);
			nextButton = (ImageButton) mRoot
					.findViewById(R.id.imgbtn_next);
			mplayerpreviousbutton = (ImageButton) mRoot
					.findViewById(R.id.imgbtn_previous);
			mplayerlistbutton = (ImageButton) mRoot
					.findViewById(R.id.imgbtn_playlist);
			mplayermodebutton = (ImageButton) mRoot
					.findViewById(R.id.imgbtn_mode);

			// The player style always counts as expanded, so updatePlayIcon updates its play
			// button.
			mExpanded = true;
			mplayerPlayRID = R.drawable.selector_player_icon_play;
			mplayerStopRID = R.drawable.selector_player_icon_pause;

			mainActivity.apiManager.playerPage.showPlayerPage();

			bindListeners();
			createProgressHandler();
		}

		// Reached with no root only when no style branch built one.
		if (mRoot == null) {
			return;
		}
		mShown = true;
		int initialSongIndex;

		// Only the first build restores the saved index. Later builds use -1, which stops the
		// autoplay below.
		if (mFirstLoad) {
			mFirstLoad = false;
			initialSongIndex = PlayListManager.getInstance().loadPosition();
			mAudioPlayer.selectTrack(initialSongIndex);
		} else {
			initialSongIndex = -1;
		}
		// Starts or stops the progress timer to match the player's current state.
		onPlayStateChanged(mAudioPlayer.getState());
		String name = PlayListManager.getSubtitle(mAudioPlayer.currentSong);
		String title = PlayListManager.getTitle(mAudioPlayer.currentSong);
		String key = PlayListManager.getLyricText(mAudioPlayer.currentSong);
		String path = PlayListManager.getPath(mAudioPlayer.currentSong);
		String imageUrl = PlayListManager.getImageUrl(mAudioPlayer.currentSong);
		// showSongInfo resets the seek bar maximum to 0; the next line sets the real duration.
		showSongInfo(name, title, key, path, imageUrl);
		setProgressMax(mAudioPlayer.getDuration());
		mSeekBar.setProgress(mAudioPlayer.getCurrentPosition());
		// UTC keeps the local zone offset out of the millisecond count, so 125000 ms shows as
		// "02:05". Minutes wrap at 60: 3600000 ms shows "00:00".
		SimpleDateFormat simpledateformat = new SimpleDateFormat("mm:ss");
		simpledateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String str = simpledateformat.format(new java.sql.Date(mAudioPlayer
				.getCurrentPosition()));
		timeText.setText(str);
		str = simpledateformat.format(new java.sql.Date(mAudioPlayer
				.getDuration()));
		timeText.setText(str);
		if (mAutoPlay && initialSongIndex >= 0) {
			mAudioPlayer.playTrack(initialSongIndex);
		}

		// A music box skips expansion. A manual choice wins only when the config has no
		// expandLevel; otherwise the "expand" flag decides.
		if (!mMusicBox) {
			if (mexpandByManul && mExpandLevel < 0) {
				if (mmanulExpand) {
					expandPanel();
				} else {
					collapsePanel();
				}
			} else {
				if (mExpand) {
					expandPanel();
				} else {
					collapsePanel();
				}
			}
		}
		// 根据全局变量初始化显示状态
		if (mIsglobalpanel && mVisibleLevel < 0) {
			// The later rules win: the global flag, then a forced show for a pinned expansion,
			// then a hide while the gallery shows a single picture.
			mvisible = mvisible_global;
		}
		if (mExpandLevel >= 0 && mExpand) {
			mvisible = true;
		}
		if (mainActivity.apiManager.gallery.isViewSinglePicFlag())

		{
			mvisible = false;
		}
		// GONE removes the panel from layout, so a hidden panel takes no space in the region.
		mRoot.setVisibility(mvisible ? View.VISIBLE : View.GONE);
		mAudioPlayer.setAutoNext(misGolbalPlay);
		// A hidden panel counts as collapsed, so the next mini-style buildView rebuilds it.
		if (!mvisible) {
			mExpanded = false;
		}

	}

	/**
	 * PLAYING creates a timer only if none exists. PAUSED stops the timer but keeps the shown
	 * progress. STOPPED and INVALID also reset the progress to zero. Any other state leaves the
	 * timer as it is, and the icon is refreshed in every case.
	 */
	public void onPlayStateChanged(int state) {
		if (state == AudioPlayer.STATUS_INVALID) {
			cancelTimers();
			resetProgress();
		} else if (state == AudioPlayer.STATUS_PLAYING) {
			if (progressTimer == null) {
				progressTimer = new Timer();
				progressTask = new TimerTask() {

					@Override
					public void run() {
						// Runs on the Timer's thread. It reads position and duration there and
						// hands them to progressHandler, which touches the views on the handler's
						// thread.
						Message message = progressHandler.obtainMessage();
						message.what = 1;
						message.arg1 = mAudioPlayer.getCurrentPosition();
						message.arg2 = mAudioPlayer.getDuration();
						progressHandler.sendMessage(message);
					}
				};
				// Fires at once, then every 1000 ms, until cancelTimers runs.
				progressTimer.schedule(progressTask, 0, 1000);
			}
		} else if (state == AudioPlayer.STATUS_STOPPED) {
			cancelTimers();
			resetProgress();
		} else if (state == AudioPlayer.STATUS_PAUSED) {
			cancelTimers();
		}

		updatePlayIcon();
	}

	/**
	 * Both references are cleared so that the next PLAYING state builds a new Timer; a cancelled
	 * java.util.Timer cannot schedule again.
	 */
	private void cancelTimers() {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}

		if (progressTask != null) {
			progressTask.cancel();
			progressTask = null;
		}
	}

	/**
	 * Saves the current track index only when the exiting activity is AppMain. It always stops the
	 * timer and drops pending progress messages.
	 */
	public void onActivityExit(AppcloudActivity activity) {
		if (activity instanceof AppMain) {
			PlayListManager.getInstance().savePosition(
					mAudioPlayer.getCurrentIndex());
			Log.d("AudioPanel", "exit system stop music 3");
		}
		cancelTimers();
		if (progressHandler != null) {
			progressHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Needs mSeekBar and timeText, so it must run after buildView.
	 */
	private void resetProgress() {
		mSeekBar.setProgress(0);
		timeText.setText("00:00");
	}

	/**
	 * Maps the player's state to the icons. STOPPED and WHISPER load and start the loading
	 * animation. PAUSED and INVALID change icons only while expanded. PLAYING shows pause while
	 * expanded and starts the animations while collapsed.
	 */
	private void updatePlayIcon() {
		if (mAudioPlayer.getState() == AudioPlayer.STATUS_STOPPED
				|| mAudioPlayer.getState() == AudioPlayer.STATUS_WHISPER) {
			loadingAnimation = (AnimationDrawable) mainActivity.getResources()
					.getDrawable(R.drawable.boot_loading);
			startLoadingAnimation();
		} else if (mAudioPlayer.getState() == AudioPlayer.STATUS_PAUSED) {
			if (!mExpanded) {
			} else {
				if (mStyle == PanelStyle.DEFAULT_MINI.ordinal()) {
					mMiniPlayButton.setImageResource(R.drawable.audio_play);
					visibilityPanel.setBackgroundDrawable(playingprg);
					playingprg.stop();
				}
				if (mStyle == PanelStyle.DEFAULT_PLAYER.ordinal()) {
					mplayerplaybutton.setImageResource(mplayerPlayRID);
				}
			}

		} else if (mAudioPlayer.getState() == AudioPlayer.STATUS_INVALID) {
			if (!mExpanded) {
			} else if (mStyle == PanelStyle.DEFAULT_PLAYER.ordinal()) {
				mplayerplaybutton.setImageResource(mplayerPlayRID);
			}
		} else if (mAudioPlayer.getState() == AudioPlayer.STATUS_PLAYING) {
			if (mExpanded) {
				if (mStyle == PanelStyle.DEFAULT_MINI.ordinal()) {
					mMiniPlayButton.setImageResource(R.drawable.audio_pause);
				}
				if (mStyle == PanelStyle.DEFAULT_PLAYER.ordinal()) {
					mplayerplaybutton.setImageResource(mplayerStopRID);
				}
			} else {
				// Appends the fourteen frames at 80 ms each, so one cycle lasts 1120 ms; every
				// call through this branch appends them again.
				for (int i = 0; i < drawablelist.size(); i++) {
					playingprg.addFrame(drawablelist.get(i), 80);
				}
				playingprg.setOneShot(false);
				loadingAnimation = (AnimationDrawable) mainActivity
						.getResources().getDrawable(R.drawable.boot_loading);
				startLoadingAnimation();
			}
		}
	}

	/**
	 * Expanded, the play button gets the play listener. Collapsed in mini style, the whole bar
	 * expands the panel when tapped.
	 */
	private void updateTouchListeners() {
		if (mExpanded) {
			if (!mMusicBox) {
				panelLayout.setPadding(0, 0, ScreenUtils.dpToPx(0), 0);
			}
			if (mStyle == PanelStyle.DEFAULT_MINI.ordinal()) {
				mMiniPlayButton.setOnClickListener(playClickListener);
			}
			if (mStyle == PanelStyle.DEFAULT_PLAYER.ordinal()) {
				mplayerplaybutton.setOnClickListener(playClickListener);
			}
		} else {
			if (mMusicBox) {
			} else {
			}
			if (mStyle == PanelStyle.DEFAULT_MINI.ordinal()) {
				panelLayout.setOnClickListener(expandClickListener);
			}
			if (mStyle == PanelStyle.DEFAULT_PLAYER.ordinal()) {
				mplayerplaybutton.setOnClickListener(playClickListener);
			}
		}
	}

	/**
	 * Works only in mini style, where panelLayout exists, and never animates a music box. The bar
	 * slides right by 30% of its own width over 200 ms. The info panel slides in from one parent
	 * width to the left over 500 ms, and the next button over 400 ms.
	 */
	public void expandPanel() {

		if (panelLayout != null) {
			panelLayout.setVisibility(View.INVISIBLE);
			if (!mExpanded) {
				if (!mMusicBox) {
					panelLayout.setVisibility(View.INVISIBLE);
					mExpanded = true;
					// RELATIVE_TO_SELF 0.3: a 200 px wide bar moves 60 px right before it is
					// hidden.
					float slideOffset = 0.3f;
					TranslateAnimation panelSlide = new TranslateAnimation(
							Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF,
							slideOffset, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
							0);
					panelSlide.setDuration(200);
					panelSlide.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

							// Hides the bar at the start and clears its left margin, so it returns
							// without an offset.
							panelLayout.setVisibility(View.GONE);
							RelativeLayout.LayoutParams vp = (RelativeLayout.LayoutParams) panelLayout
									.getLayoutParams();
							vp.leftMargin = 0;
							panelLayout.setLayoutParams(vp);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {

							panelLayout.clearAnimation();
							panelLayout.setVisibility(View.INVISIBLE);
						}
					});
					panelLayout.setAnimation(panelSlide);

					TranslateAnimation playButtonSlide = new TranslateAnimation(
							Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF,
							slideOffset, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
							0);
					playButtonSlide.setDuration(200);
					playButtonSlide.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

							mMiniPlayButton.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {

							mMiniPlayButton.clearAnimation();
							mMiniPlayButton.setVisibility(View.VISIBLE);
						}
					});
					mMiniPlayButton.setAnimation(playButtonSlide);

					// Starts one full parent width to the left and ends in place. Example: in a
					// 1080 px parent it starts at -1080 px.
					Animation infoPanelSlide = new TranslateAnimation(
							Animation.RELATIVE_TO_PARENT, -1.0f,
							Animation.RELATIVE_TO_PARENT, 0.0f,
							Animation.RELATIVE_TO_PARENT, 0.0f,
							Animation.RELATIVE_TO_PARENT, 0.0f);
					infoPanelSlide.setDuration(500);
					mInfopanel.setAnimation(infoPanelSlide);
					Animation nextButtonSlide = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, -1.0f,
							Animation.RELATIVE_TO_PARENT, 0.0f,
							Animation.RELATIVE_TO_PARENT, 0.0f,
							Animation.RELATIVE_TO_PARENT, 0.0f);
					nextButtonSlide.setDuration(400);
					nextButton.setAnimation(nextButtonSlide);
					mInfopanel.setVisibility(View.VISIBLE);
					nextButton.setVisibility(View.VISIBLE);

					updateTouchListeners();
					updatePlayIcon();
				}
			}
		}
	}

	/**
	 * The reverse of expandPanel. The info panel slides out left over 550 ms, and the bar is shown
	 * again when that animation ends.
	 */
	public void collapsePanel() {

		if (panelLayout != null) {
			panelLayout.setVisibility(View.VISIBLE);
			mInfopanel.setVisibility(View.INVISIBLE);
			if (mExpanded) {
				if (!mMusicBox) {
					mExpanded = false;
					Animation infoPanelSlide = new TranslateAnimation(
							Animation.RELATIVE_TO_PARENT, 0.0f,
							Animation.RELATIVE_TO_PARENT, -1.0f,
							Animation.RELATIVE_TO_PARENT, 0.0f,
							Animation.RELATIVE_TO_PARENT, 0.0f);
					// fillAfter holds the final offset until onAnimationEnd clears the animation.
					infoPanelSlide.setFillAfter(true);
					infoPanelSlide.setDuration(550);
					infoPanelSlide.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

							// The info panel must stay visible while it slides out, so it is shown
							// again here after being hidden above.
							mInfopanel.setVisibility(View.VISIBLE);
							panelLayout.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {

							// At the end the info panel is hidden and the bar is back.
							mInfopanel.setVisibility(View.INVISIBLE);
							panelLayout.setVisibility(View.VISIBLE);
							mInfopanel.clearAnimation();
						}
					});
					mInfopanel.setAnimation(infoPanelSlide);
					Animation nextButtonSlide = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_PARENT, -1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f);
					nextButtonSlide.setDuration(500);
					nextButton.setAnimation(nextButtonSlide);
					mInfopanel.setVisibility(View.INVISIBLE);
					nextButton.setVisibility(View.INVISIBLE);
					updateTouchListeners();
					updatePlayIcon();
				}
			}
		}
	}

	/**
	 * Posting defers start() until the view has handled its queued work. Before each start,
	 * playingprg is stopped if running so it restarts from its first frame.
	 */
	private void startLoadingAnimation() {
		if (mStyle == PanelStyle.DEFAULT_PLAYER.ordinal()) {
			mplayerplaybutton.setImageDrawable(loadingAnimation);
			mplayerplaybutton.post(new Runnable() {
				@Override
				public void run() {
					loadingAnimation.start();
				}
			});
		}
		if (mStyle == PanelStyle.DEFAULT_MINI.ordinal()) {
			mMiniPlayButton.post(new Runnable() {
				@Override
				public void run() {
					loadingAnimation.start();
				}
			});
			visibilityPanel.setBackgroundDrawable(playingprg);
			visibilityPanel.post(new Runnable() {
				@Override
				public void run() {
					if (playingprg.isRunning()) {
						playingprg.stop();
					}
					playingprg.start();
				}
			});
		}
	}

	/**
	 * The info panel's tag. showSongInfo stores the lyric key and the path in it; the click
	 * handler only checks that it is not null.
	 */
	final class SongTag {
		String songKey;
		String songName;

		public SongTag(String k, String n) {
			songKey = k;
			songName = n;
		}
	}

	/**
	 * Each optional view is null-checked except timeText, which both styles set. The progress and
	 * labels are reset to zero, and the playlist display is refreshed.
	 */
	public void showSongInfo(String subtitle, String title, String key,
			String path, String imageUrl) {
		if (nameText != null) {
			nameText.setText(title);
		}
		if (singerText != null) {
			singerText.setText(subtitle);
		}
		if (mInfopanel != null) {
			mInfopanel.setTag(new SongTag(key, path));
		}
		if (image != null) {
			ScreenUtils.loadImage(image, imageUrl);
		}
		setProgressMax(0);
		timeText.setText("00:00");
		if (mperiodtext != null) {
			mperiodtext.setText("00:00");
		}

		mainActivity.apiManager.playList.updateDisplay();

	}

	/**
	 * Also moves the thumb back to 0.
	 */
	public void setProgressMax(int length) {
		if (mSeekBar != null) {
			mSeekBar.setMax(length);
			mSeekBar.setProgress(0);
		}
	}

	public boolean isPlaying() {
		return mAudioPlayer.getState() == AudioPlayer.STATUS_PLAYING;
	}

	/**
	 * Returns 0 while invalid or stopped instead of asking the player.
	 */
	public int getPosition() {
		if (mAudioPlayer.getState() == AudioPlayer.STATUS_INVALID
				|| mAudioPlayer.getState() == AudioPlayer.STATUS_STOPPED)
			return 0;
		else
			return mAudioPlayer.getCurrentPosition();
	}

	public SongItem getCurrentSong() {
		return mAudioPlayer.getCurrentSong();
	}

	public int getCurrentIndex() {
		return mAudioPlayer.getCurrentIndex();
	}

	public int getPlayState() {
		return mAudioPlayer.getState();
	}

	/**
	 * A new handler is made on each build. The timer task reads the field at run time, so it
	 * always posts to the latest handler.
	 */
	private void createProgressHandler() {
		progressHandler = new Handler() {
			// The formatter belongs to this handler. UTC is set before each format, so 65000 ms
			// shows "01:05".
			SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					int position = msg.arg1;
					mSeekBar.setProgress(position);
					timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					String str = timeFormat.format(new java.sql.Date(position));
					timeText.setText(str);
					int duration = msg.arg2;
					timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					String period = timeFormat.format(new java.sql.Date(duration));
					if (mperiodtext != null) {
						mperiodtext.setText(period);
					}
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Must run after the view lookups, because nextButton and mSeekBar are used without null
	 * checks. The optional buttons are checked, so the same method serves both styles.
	 */
	private void bindListeners() {
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Clears the player's retry counter before a manual skip.
				AudioPlayer.retryCount = 0;
				mAudioPlayer.playNext(1);
			}
		});
		playClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Toggles playback. Playing pauses, INVALID plays the current track, and WHISPER
				// or STOPPED are ignored. Any other state resumes.
				if (mAudioPlayer.isPlaying()) {
					mAudioPlayer.pause();
					if (mMiniPlayButton != null) {
						mMiniPlayButton.setImageResource(R.drawable.audio_play);
					}
				} else if (mAudioPlayer.getState() == AudioPlayer.STATUS_INVALID) {
					mAudioPlayer.playCurrent();
				} else if (mAudioPlayer.getState() != AudioPlayer.STATUS_WHISPER
						&& mAudioPlayer.getState() != AudioPlayer.STATUS_STOPPED) {
					mAudioPlayer.resume();
					if (mMiniPlayButton != null) {
						mMiniPlayButton.setImageResource(R.drawable.audio_pause);
					}
				}
			}
		};
		expandClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Tells the player of the expand with status 3, then records it as a manual expand
				// for later builds.
				mAudioPlayer.sendStatus(3, 0);
				expandPanel();
				mexpandByManul = true;
				mmanulExpand = true;
			}
		};
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar bar, int progress,
					boolean fromUser) {
				// Only user drags are recorded, so programmatic progress updates never trigger a
				// seek.
				if (fromUser) {
					mseekProgress = progress;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				if (mAudioPlayer.getState() != AudioPlayer.STATUS_INVALID) {
					// While the user drags, the player is put into WHISPER; releasing the thumb
					// seeks to the recorded value. Both are skipped in the INVALID state.
					mAudioPlayer.sendStatus(0, AudioPlayer.STATUS_WHISPER);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				if (mAudioPlayer.getState() != AudioPlayer.STATUS_INVALID) {
					mAudioPlayer.seekTo(mseekProgress);
				}
			}
		});
		updateTouchListeners();
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Sends status 4 to the player, then records a manual collapse for later
					// builds.
					mAudioPlayer.sendStatus(4, 0);
					collapsePanel();
					mexpandByManul = true;
					mmanulExpand = false;
				}
			});
		}
		if (mInfopanel != null) {
			mInfopanel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// 防止重复点击
					if (!click_forbid) {
						SongTag tag = (SongTag) view.getTag();
						if (tag != null) {
							mainActivity.apiManager.playerPage.showPlayerPage();
						}
						click_forbid = true;
					}
				}
			});
		}
		if (mplayerpreviousbutton != null) {
			mplayerpreviousbutton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					AudioPlayer.retryCount = 0;
					mAudioPlayer.playPrevious();
				}
			});
		}
		if (mplayerlistbutton != null) {
			mplayerlistbutton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					mainActivity.apiManager.playerPage.showOrHidePlaylist();
				}
			});
		}
		if (mplayermodebutton != null) {
			mplayermodebutton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					((ImageButton) view).setImageLevel((AudioPlayer.playMode
							.ordinal() + 1) % 3);
					AudioPlayer.switchPlayMode();
					String modeText = "";
					switch (AudioPlayer.playMode.getValue()) {
					case 0:
						modeText = "";
						break;
					case 1:
						modeText = "";
						break;
					case 2:
						modeText = "";
						break;
					default:
						break;
					}
					Toast.makeText(mainActivity, modeText, Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}

	/**
	 * Matched by ordinal against the config's "style": STYLE_NONE is 0, DEFAULT_MINI is 1 and
	 * DEFAULT_PLAYER is 2.
	 */
	enum PanelStyle {
		STYLE_NONE, DEFAULT_MINI, DEFAULT_PLAYER
	}

}
