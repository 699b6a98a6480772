package com.obvanex.appcloud.activity;

import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.popup.TipToast;

final class VideoPlayerActivity$1 implements Runnable {

    final VideoPlayerActivity activity;

    VideoPlayerActivity$1(VideoPlayerActivity videoplayeractivity) {
        activity = videoplayeractivity;
    }

    @Override
    public final void run() {
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.dismissProgressDialog();
            activity.updatePlayButton(false);
            activity.showControls();
            activity.playing = false;
        }
        (new TipToast(activity)).showWithIcon(activity.getString(R.string.play_net_err),
                R.drawable.err_datasource_net, 1000);
    }
}
