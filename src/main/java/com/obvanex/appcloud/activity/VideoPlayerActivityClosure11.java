package com.obvanex.appcloud.activity;

import android.view.View;

final class VideoPlayerActivityClosure11 implements View.OnClickListener {
    private final VideoPlayerActivity activity;

    VideoPlayerActivityClosure11(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final void onClick(View v) {
        VideoPlayerActivity.togglePlayPause(activity);
    }
}
