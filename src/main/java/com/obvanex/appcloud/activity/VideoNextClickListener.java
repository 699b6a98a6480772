/*
 * Advances to the next playlist item, wrapping from the last item to the first, after stopping the
 * progress timer.
 */
package com.obvanex.appcloud.activity;

import android.view.View;

final class VideoNextClickListener implements View.OnClickListener {
    private final VideoPlayerActivity activity;

    VideoNextClickListener(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final void onClick(View v) {
        if (activity.progressTimer != null) {
            activity.progressTimer.cancel();
            activity.progressTimer = null;
            activity.prepared = false;
        }
        // With three items and index 2, the index becomes -1 and the increment below yields 0, so
        // pressing next at the end wraps to the start.
        if (activity.currentIndex == activity.playList.size() - 1) {
            activity.currentIndex = -1;
        }
        activity.currentIndex++;
        activity.gallery.setSelection(activity.currentIndex);
        activity.savedPosition = -1;
        activity.adapter.notifyDataSetChanged();
        activity.playItem(activity.currentIndex);
    }
}
