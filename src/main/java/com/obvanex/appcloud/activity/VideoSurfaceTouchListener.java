/*
 * Toggles the control panel when the video surface is pressed while media is prepared, hiding a
 * visible panel at once or showing a hidden one.
 */
package com.obvanex.appcloud.activity;

import android.view.MotionEvent;
import android.view.View;

final class VideoSurfaceTouchListener implements View.OnTouchListener {
    private final VideoPlayerActivity activity;

    VideoSurfaceTouchListener(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (!activity.prepared || event.getAction() == MotionEvent.ACTION_UP) {
            return false;
        } else if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        if (activity.controlPanel.getVisibility() == View.VISIBLE) {
            activity.scheduleHideControls(0);
        } else {
            activity.showControls();
        }

        // Consuming the down event lets the view keep receiving the later events of the same
        // gesture; every other case returns false.
        return true;
    }
}
