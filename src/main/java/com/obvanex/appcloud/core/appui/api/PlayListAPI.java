/*
 * Builds one PlaylistPanel the first time its view is requested and returns that view to the
 * caller, which places it. updateDisplay refreshes the panel on the UI thread once it exists.
 */
package com.obvanex.appcloud.core.appui.api;

import android.view.View;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.PlaylistPanel;
import com.obvanex.appcloud.core.appui.clazz.JsApi;

public class PlayListAPI extends BaseApi {

    public static final String INTERFACE_NAME = "playlist";
    public static final String TAG = PlayListAPI.class.getSimpleName();

    public PlayListAPI(AppcloudActivity activity) {
        super(activity);
    }

    public JsApi getInheritInterface(WebView webview) {
        return null;
    }

    public JsApi getNewInterface(WebView webview) {
        return null;
    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    private PlaylistPanel mPlayListPanel;

    /**
     * The panel is created on the first call and the same view is returned afterwards.
     * Construction happens on the calling thread and is not posted.
     */
    public View getPlaylistView() {
        if (mPlayListPanel == null) {
            mPlayListPanel = new PlaylistPanel(mActivity);
        }
        return mPlayListPanel.getPanelView();
    }

    public void updateDisplay() {
        // Before getPlaylistView has been called there is no panel, so the refresh is skipped
        // rather than queued.
        if (mPlayListPanel != null)
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPlayListPanel.refresh();
                }
            });
    }
}
