/*
 * Wraps a single shared MediaPlayer behind static methods, and getPlayer creates it on first use.
 * reset, pause and seekTo each run their player call on a new thread and use the static idle flag
 * as a busy gate. While one of these background calls is running, another such call is dropped
 * rather than queued, and start is skipped. stop detaches the player so the next getPlayer builds
 * a fresh one, then stops and releases the old one off the caller's thread. An optional Handler
 * receives what-codes 10 and 11 from reset.
 */
package com.obvanex.appcloud.multimedia;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 实际用来在后台播放音乐和视频文件的类
 */
public final class MediaPlayerController {
    /** 播放器状态 */
    private static boolean idle = true;
    /** 播放器 */
    private static MediaPlayer player;
    /** handler */
    private static Handler handler = null;

    /**
     * 设置接收播放器状态消息的handler
     * @param handler 可以为null
     */
    public static void setHandler(Handler handler) {
        MediaPlayerController.handler = handler;
    }

    /**
     * @return 播放器是否空闲
     */
    public static boolean isIdle() {
        return idle;
    }

    /**
     * @return 播放器
     */
    public static MediaPlayer getPlayer() {
        // Creating a new player sets idle to true, even if stop's release thread has not yet
        // finished with the old instance.
        if (player == null) {
            player = new MediaPlayer();
            idle = true;
        }
        return player;
    }

    /**
     * 重置播放器
     */
    public static void reset() {
        final MediaPlayer mp = player;
        // idle is false while an earlier background call runs, so this reset is skipped, not
        // deferred.
        if (idle && mp != null) {
            idle = false;
            new Thread(new Runnable() {
                public void run() {
                    Log.v("MVPlayer", "start reset");
                    mp.reset();
                    Log.v("MVPlayer", "reset end");
                    // Message 10 is sent only after reset returns; message 11 below is posted
                    // after a fixed 5000 ms, whether or not reset has finished.
                    idle = true;
                    if (handler != null) {
                        Message m = handler.obtainMessage();
                        m.what = 10;
                        handler.sendMessage(m);
                    }
                }
            }).start();
            if (handler != null) {
                Message m = handler.obtainMessage();
                m.what = 11;
                handler.sendMessageDelayed(m, 5000);
            }
            
        }
    }

    /**
     * 暂停播放器
     */
    public static void pause() {
        final MediaPlayer mp = player;
        if (idle && mp != null) {
            idle = false;
            new Thread(new Runnable() {
                public void run() {
                    mp.pause();
                    idle = true;
                }
            }).start();
        }
    }

    /**
     * seek到指定位置
     * 
     * @param pos 目标位置
     */
    public static void seekTo(final int pos) {
        final MediaPlayer mp = player;
        if (idle && mp != null) {
            idle = false;
            new Thread(new Runnable() {
                public void run() {
                    mp.seekTo(pos);
                    idle = true;
                }
            }).start();
        }
    }

    /**
     * 启动播放器
     */
    public static void start() {
        if (idle) {
            if (player != null) {
                player.start();
            }
        }
    }

    /**
     * 停止播放器
     */
    public static void stop() {
        idle = false;
        final MediaPlayer mp = player;
        // The field is cleared before the release, so later calls never reach the instance being
        // released; they see null or get a new player from getPlayer.
        player = null;
        new Thread(new Runnable() {
            public void run() {
                if (mp != null) {
                    mp.stop();
                    mp.release();
                }
                idle = true;
            }
        }).start();
    }
}
