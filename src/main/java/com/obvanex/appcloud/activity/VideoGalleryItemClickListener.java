/*
 * Switches playback to a tapped gallery item. It stops the progress timer and marks the player
 * unprepared, records the new index, discards any saved resume position, highlights the tapped
 * view, refreshes the adapter, and then starts playing that item.
 */
package com.obvanex.appcloud.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

final class VideoGalleryItemClickListener implements AdapterView.OnItemClickListener {
    private final VideoPlayerActivity activity;

    VideoGalleryItemClickListener(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (activity.progressTimer != null) {
            activity.progressTimer.cancel();
            activity.progressTimer = null;
            activity.prepared = false;
        }
        activity.currentIndex = position;
        activity.savedPosition = -1;
        ((ImageView) view).setBackgroundColor(0xFFA0D137);
        activity.adapter.notifyDataSetChanged();
        activity.playItem(position);
    }
}
