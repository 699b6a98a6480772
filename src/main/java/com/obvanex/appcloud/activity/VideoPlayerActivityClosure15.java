package com.obvanex.appcloud.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

final class VideoPlayerActivityClosure15 implements AdapterView.OnItemClickListener {
    private final VideoPlayerActivity activity;

    VideoPlayerActivityClosure15(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (activity.progressTimer != null) {
            activity.progressTimer.cancel();
            VideoPlayerActivity.access$4500(activity);
            VideoPlayerActivity.access$4600(activity);
        }
        activity.currentIndex = position;
        VideoPlayerActivity.access$4700(activity);
        ((ImageView) view).setBackgroundColor(0xFFA0D137);
        activity.adapter.notifyDataSetChanged();
        VideoPlayerActivity.access$3200(activity, position);
    }
}
