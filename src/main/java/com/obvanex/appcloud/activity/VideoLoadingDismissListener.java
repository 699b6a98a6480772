/*
 * Runs when the loading dialog closes. It cancels a still-running URL resolve task and clears the
 * activity's dialog reference. If playback never started, it resets the play button and sets
 * stoppedByUser, so the handler cases that check that flag skip their work.
 */
package com.obvanex.appcloud.activity;

import android.content.DialogInterface;

final class VideoLoadingDismissListener implements DialogInterface.OnDismissListener {
    private final VideoPlayerActivity activity;

    VideoLoadingDismissListener(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (activity.urlTask != null && !activity.urlTask.isCancelled()) {
            activity.urlTask.cancel(true);
            activity.urlTask = null;
        }

        dialog.cancel();
        activity.progressDialog = null;

        if (!activity.playbackStarted) {
            activity.updatePlayButton(false);
            activity.stoppedByUser = true;
        }
    }
}
