package com.obvanex.appcloud.activity;

import android.view.View;

final class VideoPlayerActivityClosure3 implements View.OnClickListener {
    private final VideoPlayerActivity activity;

    VideoPlayerActivityClosure3(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final void onClick(View v) {
        activity.savedPosition = -1;
        activity.playItem(activity.currentIndex);
    }
}
