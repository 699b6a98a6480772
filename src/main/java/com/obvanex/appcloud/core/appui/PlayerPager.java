/*
 * Builds and drives the music player screen: a three-page ViewPager holding the playlist (page 0),
 * a web view showing the current song's play URL (page 1) and a lyric view (page 2), placed in the
 * activity's middle layout region. The constructor wires the pages, the bottom indicators and the
 * page listener, then syncs with whatever song the audio player already holds; setSong repeats
 * that sync for a new song. Page selection updates the indicators and the top title and notifies
 * the audio player. While playback is in the playing state, a one-second Timer pushes the play
 * position into the lyric view; release stops that timer and drops the views.
 */
package com.obvanex.appcloud.core.appui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.clazz.AppClazzBase;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.appui.clazz.ViewPagerAdapter;
import com.obvanex.appcloud.core.appui.clazz.lyric.LyricView;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;
import com.obvanex.appcloud.core.layout.AppLayoutView;
import com.obvanex.appcloud.core.layout.PullToRefreshWebView;
import com.obvanex.appcloud.core.layout.TabButton;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.network.AsyncCallbacks;
import com.obvanex.appcloud.network.AsyncImageLoader;
import com.obvanex.appcloud.util.BitmapBlur;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.FileUtil;
import com.obvanex.appcloud.util.ImageCache;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class PlayerPager extends AppClazzBase {
    private ViewPager viewPager;// 页卡内容
    /**
     * Page order here is the pager index: 0 playlist, 1 web player, 2 lyrics, which updateTitle
     * and togglePage rely on.
     */
    private ArrayList<View> pageViews = new ArrayList<View>();// Tab页面列表
    /**
     * Indicator views kept in the same index order as pageViews, so onPageSelected can highlight
     * selectorViews.get(position) directly.
     */
    private ArrayList<View> selectorViews = new ArrayList<View>(); // 三个页面底标
    private View playlistView;
    private PullToRefreshWebView webView;
    LyricView lyricView;
    /**
     * Stays -1 until the pager reports a selection; updateTitle and togglePage do nothing while it
     * is -1.
     */
    private int currentPage = -1;

    /**
     * Created only while playing; timer and timerTask are always cleared together by stopTimer.
     */
    private Timer timer; // 歌词定时器
    private TimerTask timerTask;

    private SongItem currentSong;
    private FrameLayout pagerContainer;
    /**
     * Holds only the most recent cover download, so a new song can cancel the previous request
     * before starting its own.
     */
    private AsyncImageLoader blurTask = null;

    public PlayerPager(AppcloudActivity activity) {
        super(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        pagerContainer = (FrameLayout) inflater.inflate(R.layout.viewpager, null);

        viewPager = (ViewPager) pagerContainer.findViewById(R.id.viewpager);
        playlistView = activity.apiManager.playList.getPlaylistView();

        webView = new PullToRefreshWebView(activity, 1, null);
        lyricView = (LyricView) inflater.inflate(R.layout.lyric_view, null);

        // Transparent background and disabled pull-to-refresh make the web view act as a plain
        // page over the blurred pager background.
        webView.setBackgroundColor(0x0);
        webView.setPullToRefreshEnabled(false);

        // 将要分页显示的View装入数组中
        pageViews.add(playlistView);
        pageViews.add(webView);
        pageViews.add(lyricView);

        View pagerSelector1 = pagerContainer.findViewById(R.id.selector1);
        View pagerSelector2 = pagerContainer.findViewById(R.id.selector2);
        View pagerSelector3 = pagerContainer.findViewById(R.id.selector3);
        selectorViews.add(pagerSelector1);
        selectorViews.add(pagerSelector2);
        selectorViews.add(pagerSelector3);
        // 创建适配器
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(pageViews);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // Opens on the web player page rather than on the playlist.
        viewPager.setCurrentItem(1);

        if (pagerContainer != null)
            activity.appLayout.addViewToRegion(AppLayoutView.middleTag,
                    -1, pagerContainer);

        // The audio player may already hold a song, so the screen starts from it and the title,
        // lyrics, web page and background match what is playing; with null only the play-state and
        // background steps run, and both accept null.
        SongItem playItem = activity.apiManager.audio.getCurrentItem();
        lyricView.setSong(playItem);
        loadLyric(playItem);

        if (playItem != null) {
            currentSong = playItem;
            String playUrl = playItem.getPlayUrl();
            ((AppcloudWebview) webView.getRefreshableView()).loadUrl(playUrl);
            // If no page selection has been reported yet, currentPage is -1 and updateTitle
            // returns without touching the title.
            updateTitle(currentPage);
        }
        int playState = activity.apiManager.audio.getPlayState();
        // Starts the lyric timer at once when playback is already running.
        onPlayStateChanged(playState);
        updateBackground(playItem);

    }

    /**
     * Sets the blurred cover as background in up to three steps: reuse a cached blurred bitmap
     * stored under imageUrl + "_blur", else blur a cached raw cover, else download the cover
     * first. A song without imageUrl leaves the background unchanged.
     */
    private void updateBackground(final SongItem song) {
        if (song != null && song.imageUrl != null) {
            Bitmap blurIcon = ImageCache.getInstance(activity).get(song.imageUrl + "_blur");
            if (blurIcon != null)
                pagerContainer.setBackgroundDrawable(new BitmapDrawable(blurIcon));
            else {
                Bitmap icon = ImageCache.getInstance(activity).get(song.imageUrl);
                if (icon != null) {
                    applyBlurBackground(icon, song);
                } else {
                    // Marks an earlier pending download as cancelled so only the newest request is
                    // kept in blurTask.
                    if (blurTask !=null){
                        blurTask.setCancelled(true);
                        blurTask=null;
                    }
                    blurTask = new AsyncImageLoader(activity, song, icon == null, false, new AsyncCallbacks.ResultCallback() {

                        @Override
                        public void onResult(Object result, Object requestKey) {
                            // Caches the raw cover under imageUrl so the next lookup skips the
                            // download; a null result is not blurred because applyBlurBackground
                            // ignores null.
                            Bitmap icon = (Bitmap) result;
                            ImageCache.getInstance(activity).put(song.imageUrl, icon);
                            // The song handed to the loader comes back as requestKey and decides
                            // the cache key of the blurred copy.
                            applyBlurBackground(icon, (SongItem) requestKey);
                        }
                    });
                    blurTask.execute(new String[]{song.imageUrl});
                }
            }
        }
    }

    /**
     * Blurs the cover, stores it under imageUrl + "_blur" so later calls for the same song reuse
     * it, and shows it as the pager background; null input does nothing.
     */
    private void applyBlurBackground(Bitmap icon, SongItem item) {
        if (icon != null) {
            Bitmap blurBitmap = BitmapBlur.blur(icon);
            ImageCache.getInstance(activity).put(item.imageUrl + "_blur", blurBitmap);
            pagerContainer.setBackgroundDrawable(new BitmapDrawable(blurBitmap));

        }
    }

    /**
     * 跳转到某一页 页数从0开始
     */
    public void setPage(int page) {
        viewPager.setCurrentItem(page);
    }

    public void togglePage() {
        // No page has been selected yet, so there is nothing to toggle from.
        if (currentPage == -1) {
            return;
        }

        // The playlist goes to the web player; the web player and lyrics both go to the playlist,
        // so currentPage 2 leads to setPage(0).
        if (currentPage == 0) {
            setPage(1);
        } else {
            setPage(0);
        }
    }

    /**
     * 页卡切换监听
     */
    public final class PageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /**
         * position indexes both lists and must be 0 to 2 to match the three indicators.
         */
        public void onPageSelected(int position) {

            currentPage = position;
            // Clears every indicator first so exactly one remains pressed after the switch.
            for (int i = 0; i < selectorViews.size(); i++) {
                selectorViews.get(i).setPressed(false);
            }

            selectorViews.get(position).setPressed(true);

            updateTitle(position);

            // Lets the audio player react to which page is now visible.
            activity.apiManager.audio.onViewPagerSwitchPos(position);
        }

    }

    private void updateTitle(int currentPage) {

        // -1 means no page has been selected yet.
        if (currentPage < 0) {
            return;
        }

        RelativeLayout topContainer = (RelativeLayout) activity.findViewById(R.id.top);
        TabButton title = null;
        // The catch turns a missing container or a view of another type into null, and the title
        // is then left unchanged.
        try {
            title = (TabButton) topContainer.findViewById(3);
        } catch (Exception e) {
            title = null;
        }

        if (title != null) {
            String text = null;
            switch (currentPage) {
                case 0:
                    text = "播放列表";
                    break;
                case 1:
                    // The player page shows the song title, falling back to a fixed label when no
                    // song is set.
                    text = currentSong == null ? "播放器" : currentSong.getTitle();
                    break;
                case 2:
                    text = "歌词";
                    break;

            }
            title.setText(text);
            title.requestLayout();
        }
    }

    /**
     * song must not be null: its play URL is read unconditionally, unlike the lyric and background
     * steps, which skip null.
     */
    public void setSong(SongItem song) {

        currentSong = song;
        lyricView.setSong(song);
        loadLyric(song);
        updateTitle(currentPage);

        String playUrl = song.getPlayUrl();
        ((AppcloudWebview) webView.getRefreshableView()).loadUrl(playUrl);
        updateBackground(song);
    }

    /**
     * 下载歌曲的歌词文件，完成后交给歌词页
     */
    private void loadLyric(final SongItem song) {
        // Songs with no lyric URL get no download, and the lyric view keeps what setSong gave it.
        if (song == null || song.lyric == null) {
            return;
        }
        // The downloaded file goes with its song to the player page object held by the API
        // manager, not straight to this view; a null file is not passed on.
        new AsyncCallbacks(activity, song, new AsyncCallbacks.ResultCallback() {

            @Override
            public void onResult(Object file, Object item) {
                if (file != null) {
                    activity.apiManager.playerPage.onGetLyricFile((File) file, (SongItem) item);
                }
            }
        }) {
            @Override
            protected Object decode(InputStream is) {
                // The stream is saved as the song's safe file name plus ".lrc" in the player cache
                // directory, and that file becomes the result.
                return FileUtil.writeStreamToFile(CacheDirs.getCacheDir(activity, CacheDirs.playerDir),
                        song.getSafeFileName() + ".lrc", is);
            }
        }.execute(song.lyric);
    }

    /**
     * Loads lyrics only when song equals the item the audio player is playing now, so a download
     * that finishes after the song changed is dropped.
     */
    public void updateLyric(File file, SongItem song) {
        SongItem playingSong = activity.apiManager.audio.getCurrentItem();

        if (playingSong == null || !song.equals(playingSong)) {
            return;
        }

        // lyricLoader is a static field of LyricView, reached through the class rather than
        // through this pager's lyricView.
        LyricView.lyricLoader.load(file);

    }

    /**
     * Invalid, paused and stopped states stop the lyric timer; playing restarts it; any other
     * state leaves the current timer as it was.
     */
    public void onPlayStateChanged(int state) {
        if (state == AudioPlayer.STATUS_INVALID) {
            stopTimer();
        } else if (state == AudioPlayer.STATUS_PAUSED || state == AudioPlayer.STATUS_STOPPED) {
            stopTimer();
        } else if (state == AudioPlayer.STATUS_PLAYING) {
            // Stopping first keeps at most one timer alive even if the playing state is reported
            // twice.
            stopTimer();
            timer = new Timer();
            timerTask = new TimerTask() {

                @Override
                public void run() {
                    // Runs on the Timer's background thread, which is why the view is redrawn with
                    // postInvalidate rather than invalidate.
                    int position = activity.apiManager.audio.getPlayPosition();
                    // A position of 0 is sent to the lyric view as 100.
                    if (position == 0) {
                        position = 100;
                    }
                    // Reads the field once into a local, since release may null it between the
                    // check and the use.
                    LyricView view = lyricView;
                    if (view != null) {
                        view.updateTime(position);
                        view.postInvalidate();
                    }
                }
            };
            // First tick after one second, then every second until cancelled.
            timer.schedule(timerTask, 1000, 1000);

        }
    }

    /**
     * Stops the timer before dropping the lyric view; a tick already running afterwards sees a
     * null view and skips it.
     */
    public void release() {
        stopTimer();
        viewPager = null;
        webView = null;
        if (lyricView != null) {
            lyricView.release();
            lyricView = null;
        }
    }

    /**
     * Can be called repeatedly; fields already null are skipped.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

}
