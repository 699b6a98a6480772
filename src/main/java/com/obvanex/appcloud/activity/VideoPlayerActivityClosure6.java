package com.obvanex.appcloud.activity;

import java.util.TimerTask;

final class VideoPlayerActivityClosure6 extends TimerTask {
    private final VideoPlayerActivity activity;

    VideoPlayerActivityClosure6(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final void run() {
        if (!activity.paused) {
            activity.sendDelayedMessage(2, 0);
        }
    }
}
