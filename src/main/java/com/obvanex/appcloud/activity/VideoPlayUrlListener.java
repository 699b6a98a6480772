/*
 * Receives the resolved media URL and hands it to the activity's MediaPlayer, arming a 30-second
 * handler message before asynchronous preparation starts. An empty URL, or any exception during
 * setup, posts message 13 at once. The handler's case 13 shows a data error and queues the next
 * item.
 */
package com.obvanex.appcloud.activity;

import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import com.obvanex.appcloud.util.UrlResolveTask;

final class VideoPlayUrlListener implements UrlResolveTask.UrlResolveListener {
    private final VideoPlayerActivity activity;

    VideoPlayUrlListener(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final void onUrlResolved(String playUrl) {
        try {
            Log.v("MVPlayActivity", "xxxplay url:" + playUrl);
            if (playUrl.equals("") || playUrl == null) {
                // 获取资源失败
                activity.sendDelayedMessage(13, 0);
            } else {
                Uri uri = Uri.parse(playUrl.trim());
                // 设置30秒超时
                activity.handler.removeMessages(13);
                activity.sendDelayedMessage(12, 30000);

                // 设置数据源，开始异步播放
                activity.mediaPlayer.setDataSource(activity, uri);
                activity.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                activity.mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.sendDelayedMessage(13, 0);
        }
    }
}
