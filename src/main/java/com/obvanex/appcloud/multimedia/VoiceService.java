/*
 * Plays one voice clip at a time on a static, lazily created MediaPlayer shared by every instance
 * of the service, which clients reach through the binder. play() resets the player, loads the URL
 * asynchronously and starts it in onPrepared. Completion, errors and exceptions all end in stop(),
 * which releases the player so the next getPlayer() builds a fresh one. Starting a clip broadcasts
 * actionWhisperPlay, and pausing or stopping broadcasts actionWhisperStop; AudioControlReceiver
 * uses these to pause background music and later restore it.
 */
package com.obvanex.appcloud.multimedia;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.obvanex.appcloud.util.AppConfig;

/**
 * 语音播放服务
 * 
 * 
 */
public class VoiceService extends Service {
    public final IBinder binder = new LocalBinder();
    private final String logTag = "VoiceService";
    private static MediaPlayer player = null;
    /**
     * STATUS_IDLE is only the initial value. After stop() the status is PREPARING, which resume()
     * treats as a request to replay the last url from the start.
     */
    private int STATUS_IDLE = 0;
    private int STATUS_PLAYING = 1;
    private int STATUS_PAUSED = 2;
    private int STATUS_PREPARING = 3;

    private String url;
    /**
     * Holds -1 before preparation and after a stop or error, the full length once prepared, 0
     * after normal completion, and the remaining time after getRemainingTime runs.
     */
    private int duration = -1;
    /**
     * 播放器当前状态
     */
    private int status = STATUS_IDLE;

    public final class LocalBinder extends Binder {
        public final VoiceService getService() {
            return VoiceService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(logTag, "oncreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(logTag, "return binder");
        return binder;
    }

    /**
     * Synchronized on the class, so concurrent callers receive the same player.
     */
    private static synchronized MediaPlayer getPlayer() {
        if (player == null) {
            player = new MediaPlayer();
        }
        return player;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "onDestroy");
        Log.d(logTag, "exit system stop music 10");
        stop();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(logTag, "onStart");
        super.onStart(intent, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(logTag, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * 获取当前播放语音的URL
     * 
     * @return
     */
    public final String getCurrentUrl() {
        // Returns the URL only while a clip is playing or paused; otherwise returns an empty
        // string.
        if (player != null && status != STATUS_IDLE && status != STATUS_PREPARING
                && url != null) {
            return url;
        }
        return "";
    }

    /**
     * 开始播放语音
     * 
     * @param url
     */
    public final void play(String url) {
        this.url = url;
        try {
            player = getPlayer();
            player.reset();
            status = STATUS_PREPARING;
            player.setDataSource(url);
            // The listeners are attached right after prepareAsync. onPrepared starts playback and
            // then records the full duration.
            player.prepareAsync();
            Log.i(logTag, "play url:" + url);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public final void onPrepared(MediaPlayer arg0) {
                    startPlayback();
                    Log.i(logTag, "onPrepared");
                    duration = player.getDuration();
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public final void onCompletion(MediaPlayer arg0) {
                    // stop() sets the duration to -1, and it is then set to 0, so a completed clip
                    // reports no remaining time, unlike an error, which leaves -1.
                    stop();
                    duration = 0;
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public final boolean onError(MediaPlayer arg0, int what,
                        int extra) {
                    Log.i(logTag, "onError. what:" + what + " extra:" + extra);
                    stop();
                    return true;
                }
            });

            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                @Override
                public final boolean onInfo(MediaPlayer arg0, int what,
                        int extra) {
                    Log.i(logTag, "onInfo. what:" + what + " extra:" + extra);
                    return false;
                }
            });
        } catch (Exception e) {
            // A bad URL or an invalid player state ends here: the player is released and the stop
            // broadcast goes out.
            Log.i(logTag, "onException");
            stop();
        }
    }

    private void startPlayback() {
        getPlayer().start();
        status = STATUS_PLAYING;
        Log.i(logTag, "play");
        sendBroadcast(new Intent(AppConfig.actionWhisperPlay));
    }

    /**
     * 恢复播放
     */
    public final void resume() {
        if (url != null) {
            // PREPARING means the clip never started or was stopped, so it is loaded again from
            // the beginning. PLAYING and IDLE are left as they are.
            if (status == STATUS_PREPARING) {
                play(url);
            } else if (status == STATUS_PAUSED) {
                startPlayback();
            }
        }
    }

    /**
     * 停止播放
     */
    public final void stop() {
        Log.i(logTag, "player stop");
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            // After release the static reference is unusable, so it is cleared. The stop broadcast
            // is sent only when a player existed.
            player.release();
            player = null;
            duration = -1;
            status = STATUS_PREPARING;
            broadcastStopped();
            Log.d(logTag, "exit system stop music");
        }
    }

    /**
     * 暂停播放
     */
    public final void pause() {
        if (player != null) {
            // Only a playing clip is paused, so a pause sends the stop broadcast once and leaves
            // the status PAUSED for resume().
            if (isPlaying()) {
                player.pause();
                Log.i(logTag, "paused");
                status = STATUS_PAUSED;
                broadcastStopped();
            }
        }
    }

    /**
     * 发送语音停止或暂停的广播
     */
    private void broadcastStopped() {
        sendBroadcast(new Intent(AppConfig.actionWhisperStop));
    }

    /**
     * 返回剩余播放时间
     * 
     * @return
     */
    public final int getRemainingTime() {
        if (player != null && status != STATUS_IDLE && status != STATUS_PREPARING) {
            // Overwrites the duration field with the time left, e.g. 30000 total at position 12000
            // gives 18000. Negative results are clamped to 0.
            duration = player.getDuration() - player.getCurrentPosition();
            if (duration < 0) {
                duration = 0;
            }
        }
        return duration;
    }

    /**
     * 检查是否处于播放状态
     * 
     * @return
     */
    public final boolean isPlaying() {
        return status == STATUS_PLAYING;
    }
}
