package com.obvanex.appcloud.activity;

import android.view.View;

final class VideoPlayerActivity$10 implements View.OnClickListener {

    final VideoPlayerActivity activity;

    VideoPlayerActivity$10(VideoPlayerActivity videoplayeractivity) {
        activity = videoplayeractivity;
    }

    @Override
    public final void onClick(View view) {
        int videoIndex = activity.playList.indexOf(view.getTag());
        activity.currentIndex = videoIndex;
        activity.gallery.setSelection(activity.currentIndex);
        activity.adapter.notifyDataSetChanged();
        activity.playItem(videoIndex);
    }
}
