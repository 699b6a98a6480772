/*
 * Holds at most one PlayerPager, and whether it exists is what isShowing reports. showPlayerPage
 * creates it; the lyric, song and status setters forward to it only while it exists; onDestroy
 * releases it and clears the field. Page switching and playlist toggling are posted to the UI
 * thread, while the other forwarding methods call the pager on the calling thread.
 */
package com.obvanex.appcloud.core.appui.api;

import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.PlayerPager;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;

import java.io.File;

public class PlayerPageAPI extends BaseApi {
    public static final String INTERFACE_NAME = "playerpage";
    public static final String TAG = PlayerPageAPI.class.getSimpleName();

    public JsApi getInheritInterface(WebView webview) {
        return null;
    }

    public JsApi getNewInterface(WebView webview) {
        return null;
    }

    public PlayerPageAPI(AppcloudActivity activity) {
        super(activity);
    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    private PlayerPager mPlayerPage;

    public void showPlayerPage() {
        // Repeated calls keep the existing pager. Creation runs on the caller's thread.
        if (mPlayerPage == null) {
            mPlayerPage = new PlayerPager(mActivity);
        }
    }

    public boolean isShowing() {
        // This class has no separate hide, so once showPlayerPage has run this stays true until
        // onDestroy.
        return mPlayerPage != null;
    }

    public void onGetLyricFile(File lyricFile, SongItem item) {
        // The update is dropped silently if no pager exists, for example when a lyric file arrives
        // before showPlayerPage.
        if (mPlayerPage != null)
            mPlayerPage.updateLyric(lyricFile, item);
    }

    public void setPlayItem(SongItem item) {
        if (mPlayerPage != null)
            mPlayerPage.setSong(item);
    }

    public void setStatus(int statusID) {
        if (mPlayerPage != null)
            mPlayerPage.onPlayStateChanged(statusID);
    }

    @Override
    public void onDestroy(AppcloudActivity activity) {
        super.onDestroy(activity);

        if (mPlayerPage != null) {
            // release runs before the field is cleared so the pager can free its resources.
            // Afterwards isShowing returns false and the forwarding methods do nothing.
            mPlayerPage.release();
            mPlayerPage = null;
        }
    }

    /**
     * 切换到指定页面
     *
     * @param page
     */
    public void switchToPos(final int page) {
        // page is passed unchanged to setPage, and PlayerPager decides which values are valid.
        if (mPlayerPage != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayerPage.setPage(page);
                }
            });
        }
    }

    public void showOrHidePlaylist() {
        if (mPlayerPage != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayerPage.togglePage();
                }
            });
        }
    }
}
