/*
 * Bridges page-script audio commands to an AudioPanel, which owns playback and its control UI, and
 * to the PlayListManager singleton. Most commands are wrapped in runnables posted to the
 * activity's UI thread, so they run after the call returns and in posting order. Several UI
 * updates are dropped unless the panel is already shown. A phone-call listener pauses playback
 * during calls and resumes it afterwards. After onDestroy the panel reference is null, and the
 * query methods fall back to false, -1, null or AudioPlayer.STATUS_INVALID instead of failing.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.AppMain;
import com.obvanex.appcloud.core.appui.AudioPanel;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;
import com.obvanex.appcloud.core.event.ActivityLifecycle;
import com.obvanex.appcloud.multimedia.AudioPlayer;
import com.obvanex.appcloud.multimedia.PlayListManager;
import com.obvanex.appcloud.util.FileUtil;
import com.obvanex.appcloud.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音频容器API
 * 
 * 
 */
public class Audio_API extends BaseApi {

    public static String TAG = Audio_API.class.getSimpleName();

    public static String INTERFACE_NAME = "audio";

    TelephonyManager telephonyManager;

    /**
     * 音频控制界面主体
     */
    AudioPanel audioController;

    public Audio_API(AppcloudActivity context) {
        super(context);
        audioController = new AudioPanel(context);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // From here on, call state changes are delivered to CallStateListener, which drives
        // forePause and play below.
        telephonyManager.listen(new CallStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
        // The exit callback only writes a log line. Panel cleanup happens in onDestroy.
        context.appLayout.browserView.activityLifecycle.addCallback(new ActivityLifecycle.ActivityLifecycleCallback() {

            @Override
            public void onExit(AppcloudActivity appCloudActivity) {
                Log.d(TAG, "exit system stop muisc 1");
            }
        });
    }

    public JsApi getInheritInterface(WebView webview) {
        return null;
    }

    public JsApi getNewInterface(WebView webview) {
        return null;
    }

    @Override
    public String getInterfaceName() {
        return INTERFACE_NAME;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void setDuration(final int duration) {
        // isShown gates the update: a duration sent before the panel has been shown is discarded,
        // not queued for later.
        if (audioController.isShown()) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    audioController.setProgressMax(duration);
                }
            });
        }
    }

    public void expand() {
        // Like setDuration, setStatus and setSongInfo, expand and pucker do nothing until the
        // panel has been shown.
        if (audioController.isShown()) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    audioController.expandPanel();
                }
            });
        }
    }

    public void pucker() {
        if (audioController.isShown()) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    audioController.collapsePanel();
                }
            });
        }
    }

    /**
     * The state value is passed through unchanged to onPlayStateChanged. Interpreting it is left
     * to the panel.
     */
    public void setStatus(final int state) {
        if (audioController.isShown()) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    audioController.onPlayStateChanged(state);
                }
            });
        }
    }

    public void setSongInfo(final String title, final String ext1, final String ext2, final String imageUrl,
            final String href) {
        // All five strings go to showSongInfo as given, with no checks here.
        if (audioController.isShown()) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    audioController.showSongInfo(title, ext1, ext2, imageUrl, href);
                }
            });
        }
    }

    public void setStyle(final JSONObject jso) {
        // A null object is ignored. This also covers the string overload below when its parse
        // yields null.
        if (jso != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    audioController.parseConfig(jso);
                }
            });
        }
    }

    public void setStyle(String stylesJson) {
        JSONObject jso = JsonUtil.parseObject(stylesJson);
        setStyle(jso);
    }

    /**
     * Removal goes straight to the PlayListManager singleton, not through the panel. It still runs
     * after onDestroy has cleared audioController.
     */
    public void removePlaylist(final String jsonParam) {
        final JSONArray array = JsonUtil.parseArray(jsonParam);
        if (array != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    PlayListManager.getInstance().removeSongs(array, true);
                }
            });
        }
    }

    public void addPlaylist(final String jsonParam) {
        Log.i("temp", "add playlist =" + jsonParam.toString());
        final JSONArray array = JsonUtil.parseArray(jsonParam);
        // Songs are appended through the panel with the flag true. Unlike play(String), the item
        // the panel returns is not used.
        if (array != null && audioController != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    audioController.addSongsFromJson(array, true);
                }
            });
        }
    }

    public void playPos(final int position) {
        if (audioController != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    audioController.positon(position);
                }
            });
        }
    }

    /**
     * Adds the songs as addPlaylist does. If the panel returns an item, it is then handed to the
     * player page held by apiManager.
     */
    public void play(String jsonParam) {
        final JSONArray array = JsonUtil.parseArray(jsonParam);
        if (array != null && audioController != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    SongItem item = audioController.addSongsFromJson(array, true);
                    if (item != null) {
                        mActivity.apiManager.playerPage.setPlayItem(item);
                    }
                }
            });
        }
    }

    public void download(String jsonParam) {
        Log.i("temp", "download music = " + jsonParam);
        Log.i("temp", "FileUtils.getSDavailSize(mActivity) =" + FileUtil.getSdCardAvailableMb());
        // getSdCardAvailableMb is in megabytes. With 9 MB free, the not-enough-space toast shows
        // and nothing is downloaded; with 10 MB or more, the songs are parsed and handed to the
        // panel.
        if (FileUtil.getSdCardAvailableMb() < 10)// 小于10M，不存到本地
        {
            Toast toast = Toast.makeText(mActivity, "空间不足", 1200);
            toast.show();
        } else {
            final JSONArray songs = JsonUtil.parseArray(jsonParam);

            if (songs != null && audioController != null) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        audioController.downLoadSongFromJson(songs);
                    }
                });
            }
        }

    }

    /**
     * The auto variant loads the list with doPlay false, while setPlaylist passes true. Both end
     * in loadFilelist on the UI thread.
     */
    public void setPlaylistAuto(final JSONArray array) {

        setPlaylistInternal(array, false);

    }

    public void setPlaylist(final JSONArray array) {

        setPlaylistInternal(array, true);

    }

    private void setPlaylistInternal(final JSONArray songs, final boolean doPlay) {

        // Both overload families meet here. A null array, such as a string for which parseArray
        // returned null, is ignored, as is a call after onDestroy.
        if (songs != null && audioController != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    audioController.loadFilelist(songs, doPlay);
                }
            });
        }

    }

    public void setPlaylistAuto(String jsonParam) {
        setPlaylistInternal(jsonParam, false);
    }

    public void setPlaylist(String jsonParam) {
        setPlaylistInternal(jsonParam, true);
    }

    private void setPlaylistInternal(String jsonParam, boolean doPlay) {
        // String input is parsed first, then passed to the array form above.
        JSONArray array = JsonUtil.parseArray(jsonParam);
        setPlaylistInternal(array, doPlay);
    }

    /**
     * Removes no entries itself. It only sets AudioPanel's static global flag to true on the UI
     * thread.
     */
    public void clearPlaylist() {
        if (audioController != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AudioPanel.setGlobal(true);
                }
            });
        }
    }

    public void play() {
        if (audioController != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    audioController.play();
                }
            });
        }

    }

    /**
     * Calls the panel's pause, and checks for null inside the runnable. The check happens at run
     * time, so a pause posted by the call listener after onDestroy does nothing.
     */
    public void forePause() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (audioController != null) audioController.pause();
            }
        });
    }

    /**
     * This maps to the panel's stop, the same call that stop() makes, not to the panel's pause.
     */
    public void pause() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                audioController.stop();
            }
        });

    }

    public void stop() {
        if (audioController != null) {

            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    audioController.stop();
                }
            });
        }

    }

    /**
     * Asks the panel to play from the start through playfromstart.
     */
    public void restart() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                audioController.playfromstart();
            }
        });

    }

    public void next() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                audioController.next();

            }
        });
    }

    /**
     * Reports isShown, the same condition that gates setDuration and the other display updates.
     * Returns false once the panel is gone.
     */
    public boolean isAttributeSetOnce() {
        return audioController == null ? false : audioController.isShown();
    }

    /**
     * Uses isVisible, which is a different panel query from the isShown behind isAttributeSetOnce.
     */
    public boolean isShowing() {
        return audioController == null ? false : audioController.isVisible();
    }

    /**
     * Reads the singleton directly, so it still answers after onDestroy.
     */
    public int getPlaylistSize() {
        return PlayListManager.getInstance().getPlaylist().size();
    }

    /**
     * The panel is told about the exit first, then dropped. The null-guarded methods and getters
     * rely on this null to detect teardown.
     */
    @Override
    public void onDestroy(AppcloudActivity activity) {
        super.onDestroy(activity);
        if (audioController != null) audioController.onActivityExit(activity);
        audioController = null;
    }

    public boolean isPlaying() {
        return audioController == null ? false : audioController.isPlaying();
    }

    public int getPlayPosition() {
        // -1 signals that there is no panel, since getPosition is not consulted then.
        return audioController == null ? -1 : audioController.getPosition();
    }

    public SongItem getCurrentItem() {
        return audioController == null ? null : audioController.getCurrentSong();
    }

    public int getCurrentId() {
        // As with getPlayPosition, -1 stands for no panel.
        return audioController == null ? -1 : audioController.getCurrentIndex();
    }

    public int getPlayState() {
        return audioController == null ? AudioPlayer.STATUS_INVALID : audioController.getPlayState();
    }

    /**
     * Whisper playback goes to the voice API on apiManager, not to the audio panel.
     */
    public void playWhisper(String whisperUrl, String cacheDir) {
        Log.i("whisper", "call playWhisper:" + whisperUrl);
        mActivity.apiManager.voice.play(whisperUrl);
    }

    public void stopWhisper() {
        Log.i("whisper", "call stopWhisper:");
        mActivity.apiManager.voice.pause();
    }

    public void onViewPagerSwitchPos(final int pos) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                audioController.setPlaylistSelected(pos);
            }
        });
    }

    public void reDisplay() {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                audioController.redisplay();
            }
        });
    }

    /**
     * Reacts only when the hosting activity is AppMain. Ringing and off-hook both pause through
     * forePause. On idle, play() resumes playback only if the static AudioPlayer.status reads
     * playing or whisper.
     */
    final class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (mActivity instanceof AppMain) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        Log.i(TAG, "CALL_STATE_RINGING");
                        forePause();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // 接起电话时要停止播放
                        Log.i(TAG, "CALL_STATE_OFFHOOK");
                        forePause();
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.i(TAG, "CALL_STATE_IDLE");
                        // Resumption depends on AudioPlayer.status, a static shared with the
                        // player, not on any field of this class.
                        if ((mActivity instanceof AppMain)
                                && (AudioPlayer.status == AudioPlayer.STATUS_PLAYING || AudioPlayer.status == AudioPlayer.STATUS_WHISPER)) {
                            play();
                        }
                        break;
                }
            }
            // The base handler runs after the switch for every state, whether or not the activity
            // is AppMain.
            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
