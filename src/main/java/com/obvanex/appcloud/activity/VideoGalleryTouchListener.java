/*
 * Toggles the playback controls when the gallery is pressed while media is prepared: a press hides
 * a visible panel at once through scheduleHideControls(0) or shows a hidden one. Returning false
 * leaves the event unconsumed, so the gallery's own touch handling still runs.
 */
package com.obvanex.appcloud.activity;

import android.view.MotionEvent;
import android.view.View;

final class VideoGalleryTouchListener implements View.OnTouchListener {
    private final VideoPlayerActivity activity;

    VideoGalleryTouchListener(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && activity.prepared) {
            // Nothing to do.
        } else if (event.getAction() == MotionEvent.ACTION_DOWN && activity.prepared) {
            if (activity.controlPanel.getVisibility() == View.VISIBLE) {
                activity.scheduleHideControls(0);
            } else {
                activity.showControls();
            }
        }
        return false;
    }
}
