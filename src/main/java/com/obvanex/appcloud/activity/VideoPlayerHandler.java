/*
 * Runs the video activity's delayed events on one Handler, choosing each by msg.what and reading
 * or writing the activity's shared playback fields. Most cases do nothing when stoppedByUser is
 * set, and both VideoLoadingDismissListener and case 12 set it, so a user stop or a timeout
 * suppresses later errors, hiding and autoplay. Failure cases dismiss the progress dialog, reset
 * the play button, show the controls and a toast, and clear playing. Case 13 also queues case 15
 * after 5 seconds, which advances to the next item with wrap-around.
 */
package com.obvanex.appcloud.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.popup.TipToast;
import com.obvanex.appcloud.multimedia.MediaPlayerController;
import com.obvanex.appcloud.network.NetworkUtils;

final class VideoPlayerHandler extends Handler {
    private final VideoPlayerActivity activity;

    VideoPlayerHandler(VideoPlayerActivity videoPlayerActivity) {
        activity = videoPlayerActivity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 10:
                if (!activity.stoppedByUser) {
                    Log.v("handler", "MVPlayer.PREPARED");
                    // Removes a pending 11, so the slow-speed handling in case 11 cannot run after
                    // this point.
                    activity.handler.removeMessages(11);
                    VideoPlayerActivity.loadCurrentItem(activity);
                }
                return;

            case 11:
                // Skips the slow-speed warning when the user stopped playback, when
                // MediaPlayerController reports idle, or when local data is playing.
                if (activity.stoppedByUser || MediaPlayerController.isIdle() || activity.localData) {
                    return;
                }
                Log.v("handler", "MVPlayer.SPEED_LOW");
                activity.dismissProgressDialog();
                new TipToast(activity).showFor(activity.getString(R.string.play_reset_err), 2000);
                activity.playing = false;
                activity.showControls();
                activity.updatePlayButton(false);
                return;

            case 12:
                if (!activity.stoppedByUser) {
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.dismissProgressDialog();
                        activity.updatePlayButton(false);

                        // Chooses the toast by connectivity: with a connection the slow source is
                        // reported as a timeout, and without one as a network error.
                        if (NetworkUtils.isNetworkConnected(activity.context)) {
                            new TipToast(activity).showWithIcon(activity.getString(R.string.play_time_out), R.drawable.net_not_cool, 1000);
                        } else {
                            new TipToast(activity).showWithIcon(activity.getString(R.string.play_net_err),
                                    R.drawable.err_datasource_net, 1000);
                        }

                        activity.showControls();
                        activity.playing = false;
                    }
                    // Set even when no dialog was showing, so after this message the cases guarded
                    // by stoppedByUser stop acting.
                    activity.stoppedByUser = true;
                }
                return;

            case 14:
                // Unlike cases 12 and 13, this case ignores stoppedByUser and shows the
                // network-error toast even when no dialog is open.
                if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                    activity.dismissProgressDialog();
                    activity.updatePlayButton(false);
                    activity.showControls();
                    activity.playing = false;
                }
                new TipToast(activity).showWithIcon(activity.getString(R.string.play_net_err), R.drawable.err_datasource_net, 1000);
                return;

            case 13:
                if (!activity.stoppedByUser) {
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.dismissProgressDialog();
                        activity.updatePlayButton(false);

                        new TipToast(activity).showWithIcon(activity.getString(R.string.data_error), R.drawable.err_datasource_net, 1000);
                        activity.showControls();
                        activity.playing = false;
                    }
                    // 自动播放下一个
                    activity.sendDelayedMessage(15, 5000);
                }
                return;

            case 2:
                // Moves the seek bar to the player's current position in milliseconds; the
                // prepared check avoids querying a player that is not ready.
                if (activity.mediaPlayer != null && activity.prepared) {
                    int position = activity.mediaPlayer.getCurrentPosition();
                    activity.seekBar.setProgress(position);
                }
                return;

            case 15:
                if (activity.progressTimer != null) {
                    activity.progressTimer.cancel();
                    activity.progressTimer = null;
                    activity.prepared = false;
                }
                // 自动播放下一个
                if (activity.currentIndex == activity.playList.size() - 1) {
                    // Same wrap as the next button: at the last index the index resets to -1, so
                    // the increment below lands on 0.
                    activity.currentIndex = -1;
                }
                activity.currentIndex++;
                activity.gallery.setSelection(activity.currentIndex);
                activity.savedPosition = -1;
                activity.adapter.notifyDataSetChanged();
                activity.playItem(activity.currentIndex);
                return;

            case 3:
                if (!activity.stoppedByUser) {
                    // Hides the control panel with a two-second fade, unless the user stopped
                    // playback.
                    Animation alphaAnim = new AlphaAnimation(1.0f, 0.0f); // 动画透明度由1至0
                    alphaAnim.setDuration(2000); // 动画时间2秒
                    activity.controlPanel.setAnimation(alphaAnim); // 设置动画
                    activity.controlPanel.setVisibility(View.INVISIBLE);
                }
                return;

            default:
                // nop
                return;
        }
    }
}
