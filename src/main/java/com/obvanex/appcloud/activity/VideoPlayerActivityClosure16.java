package com.obvanex.appcloud.activity;

import android.media.MediaPlayer;

final class VideoPlayerActivityClosure16 implements MediaPlayer.OnBufferingUpdateListener {
    private final VideoPlayerActivity activity;

    VideoPlayerActivityClosure16(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (!activity.localData) {
            int secondaryProgress = Math.round((float) activity.seekBar.getMax() * percent / 100f);
            activity.seekBar.setSecondaryProgress(secondaryProgress);
        }
    }
}
