package com.obvanex.appcloud.activity;

import android.view.View;

final class VideoPlayerActivityClosure3 implements View.OnClickListener {
    private final VideoPlayerActivity activity;

    VideoPlayerActivityClosure3(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final void onClick(View v) {
        VideoPlayerActivity.access$4700(activity);
        VideoPlayerActivity.access$3200(activity, activity.currentIndex);
    }
}
