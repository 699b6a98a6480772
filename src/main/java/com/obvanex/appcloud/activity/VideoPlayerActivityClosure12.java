package com.obvanex.appcloud.activity;

import android.widget.SeekBar;

import com.obvanex.appcloud.multimedia.MediaPlayerController;

final class VideoPlayerActivityClosure12 implements SeekBar.OnSeekBarChangeListener {
    private final VideoPlayerActivity activity;

    VideoPlayerActivityClosure12(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // NOP
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        activity.paused = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        MediaPlayerController.seekTo(seekBar.getProgress());
        activity.paused = false;
    }
}
