/*
 * Runs downloads of songs (type 1) and videos (type 2) in the background and shows their progress
 * in the status bar. The item lists and the task list are static, so the static helpers and every
 * bound caller share them. Each DownloadTask reports progress to taskHandler, which redraws that
 * item's notification and forwards the row index to an optional UI handler. Unfinished items are
 * saved to cache files by cleanUp and restarted by onCreate.
 */
package com.obvanex.appcloud.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obvanex.appcloud.app_imusicapp6091.AppMain;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.beans.PlayListItem;
import com.obvanex.appcloud.core.appui.beans.PlayableItem;
import com.obvanex.appcloud.core.appui.clazz.lyric.SongItem;
import com.obvanex.appcloud.network.DownloadTask;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.AssetConfig;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 负责开线程下载项目，管理线程集合，以及接口，通过activity或主业务逻辑来转发或操作 下载任务。
 */
public class DownloadMgrService extends Service{

    private NotificationManager notificationManager = null;
    /**
     * Song and video lists start out empty and are replaced in onCreate by any lists saved
     * earlier. New items go in at the front.
     */
    private static List<SongItem> downloadSongs = new ArrayList<SongItem>();
    private static List<PlayListItem> downloadVideos = new ArrayList<PlayListItem>();
    /**
     * Holds the running tasks. startDownload adds to it, and a task is removed when it completes,
     * is cancelled, or cleanUp runs.
     */
    private static List<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
    /**
     * Only taskHandler reads this flag. While it is true, progress messages are dropped without
     * updating anything.
     */
    private boolean cancelled = false;
    private Context context = this;
    private Handler uiHandler = null;
    /**
     * Gets progress messages from DownloadTask: what 0, arg1 is the type, obj is the item. The
     * item is looked up by equals in its list, and an index of -1 skips the update.
     */
    private Handler taskHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 0:

                if (!isCancelled()) {
                    int type = msg.arg1;
                    int index = -1;
                    if (type == 1) {
                        SongItem item = (SongItem) msg.obj;
                        index = downloadSongs.indexOf(item);
                    } else if (type == 2) {
                        PlayListItem item = (PlayListItem) msg.obj;
                        index = downloadVideos.indexOf(item);
                    }
                    if (index >= 0) {
                        updateNotification(DownloadMgrService.this, index, type);
                        if (uiHandler != null) {
                            // Tells the UI that the row at this index changed. This is what 1;
                            // addDownload sends what 0 when the list grows.
                            Message m = uiHandler.obtainMessage(1, index, 0);
                            uiHandler.sendMessage(m);
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    private IBinder binder = new DownloadBinder();
    /**
     * Lets a bound component get the service instance, to call addDownload, removeItem or
     * setUiHandler.
     */
    public final class DownloadBinder extends Binder {
        public final DownloadMgrService getService(){
            return DownloadMgrService.this;
        }
    }


    @SuppressWarnings("deprecation")
    private static void updateNotification(DownloadMgrService service, int index, int type) {

        PlayableItem item = null;
        if (type == 1) {
            if (downloadSongs.isEmpty()) {
                return;
            }

            item = downloadSongs.get(index);
        } else if (type == 2) {
            if (downloadVideos.isEmpty()) {
                return;
            }

            item = downloadVideos.get(index);
        }

        Notification notification = new Notification();
        RemoteViews contentView = new RemoteViews(service.context.getPackageName(), R.layout.download_notification_layout);
        contentView.setTextViewText(R.id.download_notification_item_name, item.getTitle() + "-" + item.getArtist());

        if (item.getExpectedSize() != 0) {
            // Integer percent. For example, 512 of 2048 bytes gives 51200 / 2048 = 25%. An
            // expected size of 0 would divide by zero, so that case shows 0%.
            contentView.setTextViewText(R.id.download_notification_item_tv, (item.getFileSize() * 100 / item.getExpectedSize()) + "%");
        } else {
            contentView.setTextViewText(R.id.download_notification_item_tv, "0%");
        }

        contentView.setProgressBar(R.id.download_notification_progressBar1, (int) item.getExpectedSize(), (int) item.getFileSize(), false);

        // 0.下载完成 1.暂停 2.下载中 3.下载失败
        switch (item.getState()) {
        case 2:
            // 下载中
            contentView.setTextViewText(R.id.download_notification_btn_control, "下载中");
            break;
        case 0:
            // 下载完成
            contentView.setTextViewText(R.id.download_notification_btn_control, "下载完成");
            break;
        case 3:
            // 下载失败
            contentView.setTextViewText(R.id.download_notification_btn_control, "下载失败");
            break;
        case 1:
            // 暂停
            contentView.setTextViewText(R.id.download_notification_btn_control, "暂停中");
            break;
        default:

            break;
        }

        Intent intent = new Intent();
        // Targets the activity named by the package plus AppMain's simple name. The extras open
        // the download manager page for this app id.
        intent.setComponent(new ComponentName(service.context.getPackageName(), service.context.getPackageName() + "." + AppMain.class.getSimpleName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("target", AppConfig.blankTarget);
        String homeUrlKey = AppConfig.homeUrlKey;
        AssetConfig assetConfig = AssetConfig.getInstance(service.context);
        String rootUrl = assetConfig.getConfig().get("root_path");
        String homeUrlStr = rootUrl + "downloadmgr?appid=" + assetConfig.getAppId();

        intent.putExtra(homeUrlKey, homeUrlStr);
        // Request code 0 with FLAG_UPDATE_CURRENT gives every download notification the same
        // PendingIntent, with its extras replaced each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(service.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;
        notification.contentView = contentView;
        notification.icon = R.drawable.icon; // 设置该图标一定是通过R形式
        notification.when = 0;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // 以类型和下载地址区分通知，列表前插新项或歌曲视频同时下载时不会互相覆盖
        service.notificationManager.notify((type + item.getFileName()).hashCode(), notification);
    }

    @Override
    public void onCreate() {
        Log.i("DownloadMgrService", "onCreate");
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Restores the lists that cleanUp saved. A null result keeps the current list.
        List<SongItem> temp = (List<SongItem>) FileUtil.readObjectFromFile(CacheDirs.getCacheDir(context, CacheDirs.dataDir), "download_song_list");

        if (temp != null) {
            downloadSongs = temp;
        }

        List<PlayListItem> temp2 = (List<PlayListItem>) FileUtil.readObjectFromFile(CacheDirs.getCacheDir(context, CacheDirs.dataDir), "download_video_list");

        if (temp2 != null) {
            downloadVideos = temp2;
        }

        Log.i("DownloadMgrService", "items:" + downloadSongs.size() + " video: " + downloadVideos.size());

        // The saved state is checked against the files on disk first. Any item not in state 0
        // (finished) is restarted.
        for (SongItem item : downloadSongs) {
            item.refreshFileState(context);
            if (item.getState() != 0) {
                startDownload(item, 1);
            }
        }

        for (PlayListItem item : downloadVideos) {
            item.refreshFileState(context);
            if (item.getState() != 0) {
                Log.i("DownloadMgrService", "video url : " + item.getFileName());
                startDownload(item, 2);
            }
        }
        super.onCreate();
    }

    private void startDownload(PlayableItem item, int type) {
        // The completion callback removes the task from the shared list, so findTask no longer
        // sees it.
        DownloadTask downloadTask = new DownloadTask(item, context, taskHandler, type, new DownloadTask.OnCompleteCallback() {
            @Override
            public void onComplete(DownloadTask task) {
                downloadTasks.remove(task);
                Log.i("DownloadMgrService", "OnCompleteCallback remove:" + task.getItem().getSafeFileName());
            }
        });
        // The task is added before it starts, so findTask can see it as soon as it is running.
        downloadTasks.add(downloadTask);
        downloadTask.execute(new Void[0]);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("DownloadMgrService", "onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("DownloadMgrService", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i("DownloadMgrService", "onStart");
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("DownloadMgrService", "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i("DownloadMgrService", "onDestroy");
        cleanUp();
        super.onDestroy();
    }

    /**
     * Static so it can be called without the service instance. It uses AppConfig.activity as the
     * context to find the cache folder.
     */
    public static void cleanUp() {

        // Each task is marked cancelled before the list is cleared, because clearing the list does
        // not stop a task.
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i) != null) {
                downloadTasks.get(i).setCancelled(true);
            }
        }
        downloadTasks.clear();

        // Only non-empty lists are written and then set to null. onCreate reads these same file
        // names to restore them.
        if (downloadSongs != null && downloadSongs.size() > 0) {
            FileUtil.writeObjectToFile(downloadSongs, CacheDirs.getCacheDir(AppConfig.activity, CacheDirs.dataDir), "download_song_list");
            downloadSongs = null;
        }

        if (downloadVideos != null && downloadVideos.size() > 0) {
            FileUtil.writeObjectToFile(downloadVideos, CacheDirs.getCacheDir(AppConfig.activity, CacheDirs.dataDir), "download_video_list");
            downloadVideos = null;
        }
        Log.i("DownloadMgrService", "cleanUp");
    }

    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Adds a download, or restarts one already in the list. An item that is already finished gets
     * a toast and is skipped. An item that has a task and is in state 2 (downloading) is skipped
     * too. Any other item that is already in the list, such as a paused or failed one, gets a new
     * task. batchmode only hides the toasts for "in list" and "added". The "already finished"
     * toast always shows.
     */
    public final void addDownload(PlayableItem download, boolean batchmode, int type) {
        if (download != null) {
            Log.i("DownloadMgrService", "all download song : " + downloadSongs.toString());
            Log.i("DownloadMgrService", "download song : " + download.toString());
            // findItem returns the stored instance rather than the argument, so the state checks
            // read the tracked object.
            PlayableItem existing = findItem(download, type);
            if (existing != null) {
                if (existing.getState() == 0) {
                    // 已经下载完成
                    Toast.makeText(context, R.string.already_loaded, Toast.LENGTH_SHORT).show();
                    return;
                } else {

                    DownloadTask task = findTask(existing);
                    if (task != null && existing.getState() == 2) {
                        // 正在下载
                        if (!batchmode)
                            Toast.makeText(context, R.string.in_downloading_list, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

            }

            if (existing == null) {

                // The item is put at index 0. This shifts the index of every older row, and the UI
                // is told to reload with message 0.
                startDownload(download, type);

                if (type == 1) {
                    downloadSongs.add(0, (SongItem) download);
                } else if (type == 2) {
                    downloadVideos.add(0, (PlayListItem) download);
                }

                if (uiHandler != null) {
                    Message m = uiHandler.obtainMessage(0, null);
                    uiHandler.sendMessage(m);
                }
            } else {
                startDownload(existing, type);
            }

            if (!batchmode)
                Toast.makeText(context, R.string.add_downloading_list, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * A linear search that matches items by equals. It returns the first matching task, or null if
     * no task is running for that item.
     */
    public static DownloadTask findTask(PlayableItem item) {
        for (int i = 0; i < downloadTasks.size(); i++) {
            if (downloadTasks.get(i).getItem().equals(item)) {
                return downloadTasks.get(i);
            }
        }
        return null;
    }

    /**
     * Marks the task cancelled and then takes it off the list. Passing null does nothing.
     */
    public static void cancelTask(DownloadTask task) {
        if (task != null) {
            task.setCancelled(true);
            downloadTasks.remove(task);
            Log.i("DownloadMgrService", "cancel Task: " + task.getItem().getSafeFileName());
        }
    }

    /**
     * Deletes the file from storage first, then cancels any running task, then drops the entry
     * from its list. An item that is not in the list is ignored.
     */
    public final void removeItem(PlayableItem item, int type) {
        boolean remove = false;
        PlayableItem existing = findItem(item, type);

        if (existing != null) {
            existing.deleteFile(context);
            DownloadTask task = findTask(existing);
            if (task != null) {
                cancelTask(task);
            }

            if (type == 1) {
                remove = downloadSongs.remove(existing);
            } else if (type == 2) {
                remove = downloadVideos.remove(existing);
            }
            Log.i("DownloadMgrService", "delete, remove item: " + remove);
        }
    }

    // 搜索
    private static PlayableItem findItem(PlayableItem item, int type) {
        PlayableItem ret = null;
        if (type == 1) {
            List<SongItem> items = downloadSongs;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).equals(item)) {
                    ret = items.get(i);
                    break;
                }
            }
        } else if (type == 2) {
            List<PlayListItem> items = downloadVideos;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).equals(item)) {
                    ret = items.get(i);
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * A null handler turns off the UI messages. Progress still updates the notifications.
     */
    public final void setUiHandler(Handler uiHandler) {
        this.uiHandler = uiHandler;
    }

    /**
     * Returns the live shared list and not a copy, so changes to it are seen by the service.
     */
    public static List<SongItem> getDownloadSongs() {
        return downloadSongs;
    }

    public static List<PlayListItem> getDownloadVideos() {
        return downloadVideos;
    }

}
