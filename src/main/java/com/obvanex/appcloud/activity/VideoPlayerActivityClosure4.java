package com.obvanex.appcloud.activity;

import android.content.DialogInterface;

final class VideoPlayerActivityClosure4 implements DialogInterface.OnDismissListener {
    private final VideoPlayerActivity activity;

    VideoPlayerActivityClosure4(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (activity.urlTask != null && !activity.urlTask.isCancelled()) {
            activity.urlTask.cancel(true);
            VideoPlayerActivity.access$5300(activity);
        }

        dialog.cancel();
        VideoPlayerActivity.access$5400(activity);

        if (!activity.playbackStarted) {
            VideoPlayerActivity.access$3300(activity);
            VideoPlayerActivity.access$5600(activity);
        }
    }
}
