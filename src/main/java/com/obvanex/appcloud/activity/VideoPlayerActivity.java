/*
 * Plays a list of videos full screen on a SurfaceView, using the player shared through
 * MediaPlayerController. onCreate reads the list and start index from the intent and registers
 * this activity as the player's listener. onStart wires the surface callback and UI listeners, but
 * only when the shared player is idle. surfaceCreated attaches the display and calls playItem;
 * loadCurrentItem resolves remote URLs through UrlResolveTask or prepares local ones directly, and
 * onPrepared sizes the surface, starts playback and starts a 500 ms progress timer. Timers,
 * listeners and the handler talk through numbered messages and shared flags such as playing,
 * errorOccurred, playbackStarted and savedPosition; onCompletion fills four recommendation tiles.
 */
package com.obvanex.appcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.core.popup.TipToast;
import com.obvanex.appcloud.multimedia.MediaPlayerController;
import com.obvanex.appcloud.network.AsyncCallbacks;
import com.obvanex.appcloud.network.AsyncImageLoader;
import com.obvanex.appcloud.network.NetworkUtils;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.ScreenUtils;
import com.obvanex.appcloud.util.Statistics;
import com.obvanex.appcloud.util.SystemInfo;
import com.obvanex.appcloud.util.UrlResolveTask;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself in onCreate as the shared player's completion, error, prepared, seek-complete
 * and video-size listener, and in onStart as the surface callback; the nested static classes keep
 * a reference to the activity and use its package-private fields.
 */
public class VideoPlayerActivity extends BaseActivity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

	/**
	 * The current data URL.
	 */
	String currentUrl = "";
	/**
	 * Whether a playback error has occurred.
	 */
	Boolean errorOccurred = false;

	/**
	 * The video width.
	 */
	private int videoWidth = 320;

	/**
	 * The video height.
	 */
	private int videoHeight = 240;

	/**
	 * The surface view for MediaPlayer.
	 */
	private SurfaceView surfaceView = null;

	/**
	 * The surface that the video is going to be played on.
	 */
	private SurfaceHolder surfaceHolder;

	/**
	 * The usual buttons: play/pause, previous and next.
	 */
	private ImageButton previousButton = null;
	private ImageButton nextButton = null;

	private ImageButton playPauseButton = null;
	/*
	 * 播放进度条显示相关信息
	 */
	SeekBar seekBar = null;

	/**
	 * The duration of the current movie.
	 */
	private int duration = -1;

	/**
	 * Playing state of the player.
	 */
	boolean playing = false;
	
	/**
	 * surface state
	 */
	private boolean surfaceReady = false;

	/**
	 * Timer that monitors progress when it is playing.
	 */
	Timer progressTimer = null;

	/**
	 * Timer that hides the control panel.
	 */
	private Timer hideTimer = null;

	/**
	 * True while the user drags the seek bar; ProgressTimerTask sends no progress messages then,
	 * so updates don't move the thumb under the finger.
	 */
	boolean paused = false;

	/**
	 * The play control panel.
	 */
	RelativeLayout controlPanel = null;

	/** Handlers for various messages.*/
	Handler handler = null;

	/* Handler message codes. */
	private final int progressMessage = 2;
	/**
	 * Code 3 is posted from the hide timer's thread and code 2 from ProgressTimerTask; the raw
	 * codes 12 to 15 used elsewhere are separate literals handled by the same handler.
	 */
	private final int hideControlsMessage = 3;

	PlayListAdapter adapter;
	Gallery gallery;
	/**
	 * Set by PlayListAdapter's constructor to the same list as playList; playItem reads the
	 * statistics title from it, so the adapter must exist before playItem runs.
	 */
	private List<PlayListItem> adapterList;
	
	/**
	 * Assigned in onCreate and again by PlayListAdapter's constructor, both times to this
	 * activity.
	 */
	Context context;

	/**
	 * The progress dialog for preparing.
	 */
	ProgressDialog progressDialog;

	/**
	 * Obtained from MediaPlayerController in onCreate; onStart finishes the activity when it is
	 * null.
	 */
	MediaPlayer mediaPlayer;

	/*
	 * A task that resolves the play URL.
	 */
	UrlResolveTask urlTask;
	
	/*
	 * The TextView showing the current title.
	 */
	TextView infoText;
	
	/*
	 * Whether the clip is prepared or not.
	 */
	boolean prepared;
	
	private ImageButton replayButton;
	
    private ImageButton favoriteButton;
    /**
     * Both favorite controls are hidden in onCreate and not shown again in this activity.
     */
    private ImageButton favoriteIcon;
	
	/**
	 * Saves the incoming play list in this activity.
	 */
	List<PlayListItem> playList = null;

	/**
	 * The index of the song that is currently playing.
	 */
	int currentIndex = 0;

	/**
	 * Whether the playing is stopped by user's interaction. To prevent error
	 * message when the player is stopped in onPause().
	 */
	boolean stoppedByUser = false;

	/** Whether the playback has started for the current song. **/
	boolean playbackStarted = false;

	/** Saved current position when this activity is paused. **/
	int savedPosition;

	/** Indicates whether the data is local **/
	boolean localData;

	/**
	 * The width of the thumbnail image.
	 */
	private int thumbWidth = ScreenUtils.dpToPx(54);

	/**
	 * The height of the thumbnail image.
	 */
	private int thumbHeight = ScreenUtils.dpToPx(36);
	
	/**
	 * Shown by onCompletion with the recommendation tiles and hidden again each time
	 * loadCurrentItem starts an item.
	 */
	TableLayout completePanel;

	// Starts loading the current item: remote URLs are resolved first, local ones are played directly.
	static void loadCurrentItem(VideoPlayerActivity activity) {
		activity.completePanel.setVisibility(View.INVISIBLE);
		activity.showControls();
		PlayListItem item = activity.playList.get(activity.currentIndex);
		activity.infoText.setText(item.getTrackTitle());
		// The file name holds either a URL with a scheme or a local URI; the "://" test below
		// decides which path it takes.
		activity.currentUrl = item.getFileName();
		Log.i(activity.logTag, "mCurrentUrl : " + activity.currentUrl);
		if (-1 != activity.currentUrl.indexOf("://")) {
			String url = activity.currentUrl;
			// A value whose trimmed length is under 4, such as "://" (length 3), skips resolution,
			// and message 13 is posted at once instead.
			if (url != null && url.trim().length() >= 4) {
				// Any earlier resolution is cancelled so that only one UrlResolveTask reports to a
				// VideoPlayUrlListener at a time.
				if (activity.urlTask != null) {
					activity.urlTask.cancel(true);
					activity.urlTask = null;
				}
				activity.urlTask = new UrlResolveTask(activity, new VideoPlayUrlListener(activity));
				activity.urlTask.execute(new String[]{url});
				// Message 13 is queued 30 s ahead while resolution runs; the same code with no
				// delay is used for a URL too short to resolve.
				activity.sendDelayedMessage(13, 30000);
			} else {
				activity.sendDelayedMessage(13, 0);
			}
		} else {
			// Local items skip resolution and go straight to an asynchronous prepare, after which
			// onPrepared continues; exceptions here are only printed.
			try {
				activity.mediaPlayer.setDataSource(activity, Uri.parse(activity.currentUrl));
				activity.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				activity.mediaPlayer.setScreenOnWhilePlaying(true);
				activity.mediaPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Toggles play/pause, or replays the current item after an error or before playback started.
	static void togglePlayPause(VideoPlayerActivity activity) {
		if (NetworkUtils.isNetworkConnected(activity.context)) {
			// The flag flips before either branch, so it is also toggled when the tap falls
			// through to playItem.
			activity.playing = !activity.playing;
			// Only a clip that has started without error is paused or resumed in place; after an
			// error, or before playback began, the tap reloads currentIndex.
			if (!activity.errorOccurred && activity.playbackStarted) {
				if (activity.playing) {
					MediaPlayerController.start();
				} else {
					MediaPlayerController.pause();
				}
				activity.updatePlayButton(activity.playing);
			} else {
				activity.playItem(activity.currentIndex);
			}
		} else {
			// Runs on the UI thread because NoNetworkNotice touches the dialog, the buttons and
			// the controls.
			activity.runOnUiThread(new NoNetworkNotice(activity));
		}
		// Cleared on every path, including the no-network one, so the next tap depends only on
		// playbackStarted.
		activity.errorOccurred = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set full screen and no title mode
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
    	// set screen always light
    	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
		// Android requires requestWindowFeature before setContentView, which is why the window
		// flags are set first.
		setContentView(R.layout.mv_play);
		context = this;
		
		//触发视频启动事件
		Intent broadcastIntent = new Intent(AppConfig.actionVideoCreate);
		context.sendBroadcast(broadcastIntent);
		
		// A 3 s hint is shown only when there is a connection and it is not Wi-Fi.
		if(NetworkUtils.isNetworkConnected(this) && !SystemInfo.isWifiConnected(this)){
			String wifiTips = this.getString(R.string.wifi_tip);
			TipToast toastWifi = new TipToast(this);
			toastWifi.showFor(wifiTips, 3000);
		}
		
		Intent intent = getIntent();
		// Callers must put a parcelable list under "play_list"; when it is missing playList is
		// null, and the adapter's getCount would then fail.
		playList = intent.getParcelableArrayListExtra("play_list");
		// the index from playlist need to be play first.
		currentIndex = intent.getIntExtra("play_id", 0);

		// The shared player gets its completion, error, prepared, seek and size listeners here;
		// the buffering listener is added later in onStart.
		mediaPlayer = MediaPlayerController.getPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);

		infoText = (TextView) findViewById(R.id.IDT_INFO);

		seekBar = (SeekBar) findViewById(R.id.IDS_PLAY_PROGRESS);

		previousButton = (ImageButton) findViewById(R.id.IDB_PRE_MV);
		nextButton = (ImageButton) findViewById(R.id.IDB_NEXT_MV);
		playPauseButton = (ImageButton) findViewById(R.id.IDB_PLAY_PAUSE_MV);
		
		gallery = (Gallery) findViewById(R.id.IDS_BOTTOM);
		// The adapter's constructor also sets adapterList and context on this activity.
		adapter = new PlayListAdapter(this, playList);
		gallery.setAdapter(adapter);
		controlPanel = (RelativeLayout) findViewById(R.id.IDL_CONTROL_PANEL);		
		//播放完成相应的面板设置
		completePanel = (TableLayout) findViewById(R.id.IDP_COMPLETE_PANEL);
		replayButton = (ImageButton)findViewById(R.id.IDB_REPLAY);
		favoriteButton = (ImageButton)findViewById(R.id.IDB_FAVORITE_1);
		favoriteButton.setVisibility(View.GONE);
		favoriteIcon = (ImageButton)findViewById(R.id.IDI_FAVORITE);
		favoriteIcon.setVisibility(View.GONE);
		prepared = false;

		// The same handler goes to MediaPlayerController so that it can post to this activity;
		// onDestroy detaches it again.
		handler = new VideoPlayerHandler(this);
		MediaPlayerController.setHandler(handler);

		gallery.setSelection(currentIndex);

		// -1 means there is no position to restore; onPrepared seeks only when the value differs
		// from -1.
		savedPosition = -1;

	}

	@Override
	protected void onStart() {
		// Listeners, including the surface callback that starts playback, are wired only when the
		// shared player exists and is idle; otherwise a time-out toast is shown and no playback is
		// started from here.
		if (mediaPlayer != null && MediaPlayerController.isIdle()) {
			surfaceView = (SurfaceView) findViewById(R.id.IDV_VIDEO);
			if (surfaceView != null) {
				surfaceHolder = surfaceView.getHolder();
				surfaceHolder.addCallback(this);
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				Log.v("play start", "xxx play restart");
				playPauseButton.setOnClickListener(new PlayPauseClickListener(this));
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				this.surfaceView.setOnTouchListener(new VideoSurfaceTouchListener(this));
				this.gallery.setOnTouchListener(new VideoGalleryTouchListener(this));
				this.gallery.setOnItemClickListener(new VideoGalleryItemClickListener(this));
				mediaPlayer.setOnBufferingUpdateListener(new BufferingListener(this));
				previousButton.setOnClickListener(new VideoPreviousClickListener(this));
				nextButton.setOnClickListener(new VideoNextClickListener(this));
				this.replayButton.setOnClickListener(new ReplayClickListener(this));
			}
			
			super.onStart();
		}else{ // the player is missing or not idle: report a play time-out
			new TipToast(this).showWithIcon(
					this.getString(R.string.play_time_out),
					R.drawable.net_not_cool, 2000);
			playing = false;
			
			super.onStart();
			// A busy but existing player keeps the activity open; it finishes only when there is
			// no player at all.
			if (mediaPlayer == null) {
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	void updatePlayButton(boolean playing) {
		if (playing)
			playPauseButton.setImageResource(R.drawable.pause_btn);
		else
			playPauseButton.setImageResource(R.drawable.play_btn);

	}
	
	/**
	 * Dismissing also fires the dismiss listener that playItem attached when it created the
	 * dialog.
	 */
	final void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setCancelable(true);
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Clears the per-item flags and checks the index. When online, it stores currentIndex, resets
	 * the shared player and logs a statistics event; when offline, it posts message 14 at once.
	 */
	void playItem(int index) {	
		//播放之前先remove掉之前的MessageFifteen信息
		handler.removeMessages(15);
		errorOccurred = false;
		playbackStarted = false;

		// A null list counts as empty, so with 0 items even index 0 returns here, after the flags
		// were already cleared.
		int playListSize = playList == null ? 0 : playList.size();
		if (index < 0 || playListSize <= index) {
			return;
		}
		
		if (NetworkUtils.isNetworkConnected(context)) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(VideoPlayerActivity.this);
				progressDialog.setOnDismissListener(new VideoLoadingDismissListener(this));
				progressDialog.setMessage(getResources().getString(
						R.string.connection_net));
				progressDialog.show();
			}
			currentIndex = index;
			// Clearing this lets onError show its toast again after a stop made in onPause.
			stoppedByUser = false;
			MediaPlayerController.reset();
			
			// adapterList is the same list as playList, indexed here by the new currentIndex.
			Statistics.logEvent(context,null, 3,"video_"+adapterList.get(currentIndex).getTrackTitle());

		} else {
			sendDelayedMessage(14,0);
		}
	}

	/**
	 * Goes through the handler, so Timer threads may call it; the handler must already exist,
	 * which means after onCreate.
	 */
	final void sendDelayedMessage(int msgCode, int delayMillis) {
		Message msg = handler.obtainMessage();
		msg.what = msgCode;
		handler.sendMessageDelayed(msg,delayMillis);
	}

	/**
	 * Does nothing while the panel is invisible. Each call makes a new Timer and stores only the
	 * latest in hideTimer, which is the only one that showControls cancels.
	 */
	final void scheduleHideControls(int millis) {
		if (controlPanel.getVisibility() != View.INVISIBLE) {
			hideTimer = new Timer();
			TimerTask tt = new TimerTask() {
				@Override
				public final void run() {
					sendDelayedMessage(hideControlsMessage,0);
				}
			};

			hideTimer.schedule(tt, millis);
		}
	}
	
	final void showControls() {
		if (controlPanel.getVisibility() != View.VISIBLE) {
			handler.post(new Runnable() { 
				@Override
				public void run() { 
					AlphaAnimation alphaAnimation = (AlphaAnimation)controlPanel.getAnimation();
					// A fade is attached only when none exists or the attached one has not
					// started, so repeated calls don't restart a fade in progress; the new fade
					// goes from alpha 0 to 1 over 500 ms.
					if ( alphaAnimation == null || !alphaAnimation.hasStarted() ) {	// no fade-in running yet
						alphaAnimation = new AlphaAnimation(0, 1);
						alphaAnimation.setDuration(500);
						controlPanel.setAnimation(alphaAnimation);
					}
					controlPanel.setVisibility(View.VISIBLE);
				} 
			});
		}
		// A pending hide is cancelled whether or not the panel was already visible, so the
		// controls stay until scheduleHideControls is called again.
		if (hideTimer != null) {
			hideTimer.cancel();
		}
	}

	/**
	 * Closes the player when the back key is pressed.
	 * 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back broadcasts the close action, finishes and returns true, so the default back
		// handling does not run as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//触发视频关闭事件
			Intent broadcastIntent = new Intent(AppConfig.actionVideoClosed);
			context.sendBroadcast(broadcastIntent);

			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * The menu key is not handled by the player.
	 * 
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;				

		// The menu key returns false without calling super, so the event is left unconsumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Log.v("keymenu","mv play keymenu is click...................");
			handled = false;
		} else {
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}
	
	@Override
	protected void onDestroy() {
		// Pending messages and callbacks are dropped first so none of them reach the destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);

		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
			// prepared is reset only when a progress timer existed.
			prepared = false;
		}
		
		if (mediaPlayer != null) {
			mediaPlayer = null;
		}
		// Stops the shared player and detaches this handler so the controller no longer posts
		// here.
		MediaPlayerController.stop();
		MediaPlayerController.setHandler(null);
		dismissProgressDialog();
		Log.v("play Activity", "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Set first so that an error caused by the stop below shows no toast in onError.
		stoppedByUser = true;
		playing = false;
		try {
			// When reading the position throws, 0 is saved instead, and onPrepared then seeks to 0
			// because 0 differs from -1.
			savedPosition = mediaPlayer.getCurrentPosition();
		} catch (Exception e) {
			savedPosition = 0;
		}
		MediaPlayerController.pause();
		mediaPlayer.stop();
		// A resolution still running is cancelled so that it cannot report after the pause.
		if (urlTask != null) {
			urlTask.cancel(true);
			urlTask = null;
		}
		updatePlayButton(false);
		
		Log.v("play Activity", "onPause");
		super.onPause();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int arg1, int width,
			int height) {
		Log.v("surface size changed", "xxx width:" + width + "  height:"
				+ height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v("surface size changed", "xxx create:");
		surfaceReady = true;
		// The display is attached before playItem so the video has a surface; each time the
		// surface is recreated, the current item reloads and onPrepared resumes from
		// savedPosition.
		mediaPlayer.setDisplay(holder);
		playItem(currentIndex);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder1) {
		Log.v("surfaceDestroyed", "xxx destroy:");
		surfaceReady = false;

	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	/**
	 * Event called when the internal MediaPlayer completes seeking.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	/**
	 * Called when the MediaPlayer is prepared: sizes the surface to the video
	 * and starts playback.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Message 12 is removed both here and in onError, so it stays pending only while an item
		// is neither prepared nor failed.
		if (handler.hasMessages(12)) {
			handler.removeMessages(12);
		}
		
		dismissProgressDialog();

		prepared = true;
		playbackStarted = true;

		playing = true;
		// The controls are scheduled to hide one second after playback starts.
		scheduleHideControls(1000);

		duration = mediaPlayer.getDuration();
		// The seek bar's range is the duration in milliseconds, so its progress can go to seekTo
		// unchanged.
		seekBar.setMax(duration);
		seekBar.setProgress(0);
		// Local files show as fully buffered; for remote ones BufferingListener raises the
		// secondary progress.
		if (localData) {
			seekBar.setSecondaryProgress(duration);
		} else {
			seekBar.setSecondaryProgress(0);
		}
		playPauseButton.setImageResource(R.drawable.pause_btn);

		int currentVideoWidth = mediaPlayer.getVideoWidth();
		int currentVideoHeight = mediaPlayer.getVideoHeight();

		// A size the player reports as 0 keeps the previous value, which is 320 by 240 at first.
		videoWidth = currentVideoWidth > 0 ? currentVideoWidth : videoWidth;
		videoHeight = currentVideoHeight > 0 ? currentVideoHeight : videoHeight;
		// scale factors of the reference size against the video size
		float wScalNum = (float) AppConfig.defaultIntB / videoWidth;
		float hScalNum = (float) AppConfig.defaultIntA / videoHeight;

		/**
		 * 为了让视频的宽高最大限度的按比例展现
		 */
		ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
		//	视频横屏播放，设置视频的宽度为
		layoutParams.width = ScreenUtils.screenHeight;
		// The layout starts at screenHeight wide by screenWidth high, following the landscape note
		// above.
		layoutParams.height = ScreenUtils.screenWidth;
		//	视频横屏播放，把按比例拉伸后的高大于屏幕高度		
		if ((videoHeight * wScalNum) > ScreenUtils.screenWidth) {
			layoutParams.height = ScreenUtils.screenWidth;
			layoutParams.width = (int) (videoWidth * hScalNum + 0.5f);
		} else if ((videoWidth * hScalNum) > ScreenUtils.screenHeight){
			// 视频横屏播放，把按比例拉伸后的宽大于屏幕宽度
			layoutParams.width = ScreenUtils.screenHeight;
			layoutParams.height = (int)(videoHeight * wScalNum + 0.5f);
		}		
		surfaceView.setLayoutParams(layoutParams);

		// Playback starts before the seek; savedPosition then returns to -1, so later prepares
		// start from the beginning.
		mediaPlayer.start();
		if (-1 != savedPosition) {
			MediaPlayerController.seekTo(savedPosition);
			savedPosition = -1;
		}

		// Only one timer is ever created; it posts progress every 500 ms from the first tick until
		// onDestroy cancels it.
		if (progressTimer == null) {
			progressTimer = new Timer();
			ProgressTimerTask progressTask = new ProgressTimerTask(this);
			progressTimer.schedule(progressTask, 0, 500);
		}
	}

	/**
	 * Informative messages are not handled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int arg2) {
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int arg2) {
		Log.v("play Activity", "onError");
		dismissProgressDialog();
		// errorOccurred makes the next play/pause tap reload the item through playItem.
		errorOccurred = true;
		prepared = false;
		
		showControls();
		updatePlayButton(false);

		if (handler.hasMessages(12)) {
			handler.removeMessages(12);
		}
		// The toast is skipped when onPause caused the stop.
		if (!stoppedByUser) {	
			if (localData) {
				new TipToast(this).showFor(
						this.getString(R.string.local_data_err), 2000);
			} else {
				new TipToast(this).showWithIcon(
						this.getString(R.string.data_error),
						R.drawable.err_datasource_net, 2000);
			}
		}

		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		
		playPauseButton.setImageResource(R.drawable.play_btn);
		// The reset puts the shared player back to idle before the tiles are filled.
		mediaPlayer.reset();
		prepared = false;
	
		int playlistSize = playList.size();
		RelativeLayout[] recommendIds = new RelativeLayout[] {
				(RelativeLayout) findViewById(R.id.ID_RECOMMEND_1),
				(RelativeLayout) findViewById(R.id.ID_RECOMMEND_2),
				(RelativeLayout) findViewById(R.id.ID_RECOMMEND_3),
				(RelativeLayout) findViewById(R.id.ID_RECOMMEND_4) };
		int recommendsSize = recommendIds.length;
		int index = 0;
		// Fills up to four tiles with the items after currentIndex, wrapping around: with 7 items
		// and currentIndex 5 that gives 6, 0, 1, 2. With 2 items only two tiles are filled, with
		// indexes 1 and 0 when currentIndex is 0, and the other tiles keep their contents.
		for (int offset = 0; offset < playlistSize && index < recommendsSize ; offset++,index++) {			
			int playlistIndex = (currentIndex + offset + 1) % playlistSize;
			PlayListItem item = playList.get(playlistIndex);
			String imgUrl = item.getAlbum();
			Bitmap bm = ImageCache.getInstance(context).get(imgUrl);
			// a local album id (digits only) takes the video's own thumbnail
			if (-1 == imgUrl.indexOf("//") && AppConfig.isAllDigits(imgUrl)) {
				bm = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(),
						Long.valueOf(imgUrl), MediaStore.Video.Thumbnails.MICRO_KIND, null);
			}
			Bitmap newBm = null;
			if (bm!=null) {	
				newBm = Bitmap.createScaledBitmap(bm, ScreenUtils.dpToPx(74),
						ScreenUtils.dpToPx(42), true);
			} 
			ImageView iv = (ImageView) recommendIds[index]
					.findViewById(R.id.IDV_IMG);
			if (newBm != null)
				iv.setImageBitmap(newBm);
			else
				iv.setImageResource(R.drawable.video_default_load);

			iv.setScaleType(ImageView.ScaleType.FIT_XY);
             
			//填充该recommend的数据
			iv.setTag(item);
			iv.setClickable(true);
			iv.setOnClickListener(new RecommendClickListener(this));
			TextView name = (TextView) recommendIds[index]
					.findViewById(R.id.TEXT_1);
			name.setTextSize(16.0f);
			String fileName = item.getTrackTitle().trim();
			// Titles longer than 7 characters are cut, e.g. "Hello World Video" becomes "Hello
			// W...".
			if (fileName.length() > 7) {
				fileName = fileName.substring(0, 7) + "...";
			}
			name.setText(fileName);
		}
		completePanel.setVisibility(View.VISIBLE);
		// Message 15 follows 5 s after completion unless playItem removes it first.
		sendDelayedMessage(15, 5000);
	}
    
	/**
	 * Feeds the gallery thumbnails from adapterList; currentItem and currentBitmap are shared
	 * fields that each getView call overwrites.
	 */
	final class PlayListAdapter extends BaseAdapter {
		/* The current row being handled. */
		private PlayListItem currentItem = null;
		/* The scaled bitmap of the current row. */
		private Bitmap currentBitmap = null;

		public PlayListAdapter(Context c, List<PlayListItem> playList) {
			context = c;
			adapterList = playList;
		}

		@Override
		public final int getCount() {
			return adapterList.size();
		}

		@Override
		public final Object getItem(int position) {
			return adapterList.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			ImageView imageView = convertView == null ? new ImageView(context)
					: (ImageView) convertView;
			currentItem = adapterList.get(position);
			String imgUrl = currentItem.getAlbum();
			// The loader's callback finds the view whose tag equals its param, so a recycled view
			// is matched by tag and not by position.
			imageView.setTag(currentItem);// the loader callback finds the view by this tag

			imageView.setPadding(2, 2, 2, 2);
			// The playing item gets a green border through its 2 px padding; all others get white.
			if(position == currentIndex)
				imageView.setBackgroundColor(0xFFA0D137);
			else
				imageView.setBackgroundColor(0xFFFFFFFF);

			Bitmap bitmap = null;
			AsyncImageLoader asyncImageLoader = null;
			// only remote album URLs are looked up in the cache or loaded
			if (-1 != imgUrl.indexOf("//")) {
				bitmap = ImageCache.getInstance(context).get(imgUrl);
				if (bitmap == null) {
					asyncImageLoader = new AsyncImageLoader(context, currentItem,
							bitmap==null,thumbWidth,thumbHeight,true,
							new AsyncCallbacks.ResultCallback() {
								@Override
								public void onResult(Object result, Object param) {
									if (result != null) {
										Bitmap bm = (Bitmap) result;
										ImageView iv = (ImageView) gallery
												.findViewWithTag(param);
										if (iv != null) {
											iv.setLayoutParams(new Gallery.LayoutParams(
													thumbWidth, thumbHeight));
											iv.setImageBitmap(bm);
										}
									}
								}
							});
				}
			} 
			if (bitmap != null) {
				// A cached bitmap is center-cropped to the thumbnail size and stored on another
				// thread under a key built from the album and that size.
				currentBitmap = ScreenUtils.centerCropIfNeeded(bitmap,thumbWidth,thumbHeight);
				new Thread(new Runnable() {
					@Override
					public void run() {
						ImageCache.getInstance(context)
								.put(ImageCache.buildKey(
										currentItem.getAlbum(), thumbWidth,
										thumbHeight), currentBitmap);
						Log.v("VideoPlayActivity put bitmap", "put bitmap");
					}
					
				}).start();
				imageView.setImageBitmap(currentBitmap);
			} else {
				imageView.setImageResource(R.drawable.video_default_load);
			}

			imageView.setLayoutParams(new Gallery.LayoutParams(thumbWidth,
					thumbHeight));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			// The loader starts after the view is set up, so its callback's layout params and
			// bitmap replace the placeholder.
			if (null != asyncImageLoader) {
				asyncImageLoader.execute(new String[]{currentItem.getAlbum()});
			}
			return imageView;
		}

	}

	static final class PlayPauseClickListener implements View.OnClickListener {
		private final VideoPlayerActivity activity;

		PlayPauseClickListener(VideoPlayerActivity videoPlayerActivity) {
			activity = videoPlayerActivity;
		}

		@Override
		public final void onClick(View v) {
			VideoPlayerActivity.togglePlayPause(activity);
		}
	}

	static final class NoNetworkNotice implements Runnable {

		final VideoPlayerActivity activity;

		NoNetworkNotice(VideoPlayerActivity videoPlayerActivity) {
			activity = videoPlayerActivity;
		}

		@Override
		public final void run() {
			// The dialog, button and controls are reset only while the loading dialog is showing;
			// the toast is shown in every case.
			if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
				activity.dismissProgressDialog();
				activity.updatePlayButton(false);
				activity.showControls();
				activity.playing = false;
			}
			(new TipToast(activity)).showWithIcon(activity.getString(R.string.play_net_err),
					R.drawable.err_datasource_net, 1000);
		}
	}

	static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		private final VideoPlayerActivity activity;

		SeekBarListener(VideoPlayerActivity videoPlayerActivity) {
			activity = videoPlayerActivity;
		}

		@Override
		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// NOP
		}

		@Override
		public final void onStartTrackingTouch(SeekBar seekBar) {
			activity.paused = true;
		}

		@Override
		public final void onStopTrackingTouch(SeekBar seekBar) {
			// Seeking happens only on release, and the progress updates that ProgressTimerTask
			// held back resume afterward.
			MediaPlayerController.seekTo(seekBar.getProgress());
			activity.paused = false;
		}
	}

	static final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
		private final VideoPlayerActivity activity;

		BufferingListener(VideoPlayerActivity videoPlayerActivity) {
			activity = videoPlayerActivity;
		}

		@Override
		public final void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
			if (!activity.localData) {
				// The buffer percentage is scaled to the seek bar's range; for example, a max of
				// 200000 ms at 37 percent gives 74000.
				int secondaryProgress = Math.round((float) activity.seekBar.getMax() * percent / 100f);
				activity.seekBar.setSecondaryProgress(secondaryProgress);
			}
		}
	}

	static final class ReplayClickListener implements View.OnClickListener {
		private final VideoPlayerActivity activity;

		ReplayClickListener(VideoPlayerActivity videoPlayerActivity) {
			activity = videoPlayerActivity;
		}

		@Override
		public final void onClick(View v) {
			// Clearing the saved position makes onPrepared start the replay from the beginning.
			activity.savedPosition = -1;
			activity.playItem(activity.currentIndex);
		}
	}

	static final class ProgressTimerTask extends TimerTask {
		private final VideoPlayerActivity activity;

		ProgressTimerTask(VideoPlayerActivity videoPlayerActivity) {
			activity = videoPlayerActivity;
		}

		@Override
		public final void run() {
			// Ticks during a drag post nothing, but the timer keeps running.
			if (!activity.paused) {
				activity.sendDelayedMessage(activity.progressMessage, 0);
			}
		}
	}

	static final class RecommendClickListener implements View.OnClickListener {

		final VideoPlayerActivity activity;

		RecommendClickListener(VideoPlayerActivity videoPlayerActivity) {
			activity = videoPlayerActivity;
		}

		@Override
		public final void onClick(View view) {
			// When the tag item is not in the list, indexOf gives -1, which is stored and selected
			// before playItem rejects it.
			int videoIndex = activity.playList.indexOf(view.getTag());
			activity.currentIndex = videoIndex;
			activity.gallery.setSelection(activity.currentIndex);
			activity.adapter.notifyDataSetChanged();
			activity.playItem(videoIndex);
		}
	}

}
