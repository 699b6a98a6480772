package com.obvanex.appcloud.activity;

import android.view.View;

final class VideoPlayerActivityClosure17 implements View.OnClickListener {
    private final VideoPlayerActivity activity;

    VideoPlayerActivityClosure17(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final void onClick(View v) {
        if (activity.progressTimer != null) {
            activity.progressTimer.cancel();
            VideoPlayerActivity.access$4500(activity);
            VideoPlayerActivity.access$4600(activity);
        }
        if (activity.currentIndex == 0) {
            activity.currentIndex = activity.playList.size();
        }
        activity.currentIndex--;
        VideoPlayerActivity.access$4700(activity);
        activity.gallery.setSelection(activity.currentIndex);
        activity.adapter.notifyDataSetChanged();
        VideoPlayerActivity.access$3200(activity, activity.currentIndex);
    }
}
