/*
 * Steps back to the previous playlist item, wrapping from the first item to the last, after
 * stopping the progress timer.
 */
package com.obvanex.appcloud.activity;

import android.view.View;

final class VideoPreviousClickListener implements View.OnClickListener {
    private final VideoPlayerActivity activity;

    VideoPreviousClickListener(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final void onClick(View v) {
        if (activity.progressTimer != null) {
            activity.progressTimer.cancel();
            activity.progressTimer = null;
            activity.prepared = false;
        }
        // At index 0 with four items, the index is set to 4 and the decrement gives 3, the last
        // item.
        if (activity.currentIndex == 0) {
            activity.currentIndex = activity.playList.size();
        }
        activity.currentIndex--;
        activity.savedPosition = -1;
        activity.gallery.setSelection(activity.currentIndex);
        activity.adapter.notifyDataSetChanged();
        activity.playItem(activity.currentIndex);
    }
}
