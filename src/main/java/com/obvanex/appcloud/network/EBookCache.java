/*
 * Chooses a directory for e-book files and downloads single files into it. The constructor picks
 * the "eBook" subdirectory from CacheDirs when an SD card is mounted, otherwise an "eBook" folder
 * under the internal files directory. It stores the choice in a static field that the static
 * methods read, so an instance must be built before downloadToCache is used.
 */
package com.obvanex.appcloud.network;

import android.content.Context;
import android.os.Handler;

import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.FileUtil;
import com.obvanex.appcloud.util.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class EBookCache {
    private static String cacheDirName = "eBook";
    private static String cacheDirPath = "";
    private Context context;

    public EBookCache(Context context) {
        this.context = context;
        if (SystemInfo.isSdCardMounted()) {
            File file = new File(CacheDirs.getCacheDir(this.context, cacheDirName));
            if (!file.exists()) {
                file.mkdirs();
            }
            cacheDirPath = file.getPath();
            // File.delete removes a directory only when it is empty, so this clears the internal
            // folder only if it holds no files.
            new File(this.context.getFilesDir() + File.separator + cacheDirName).delete();
            return;
        }
        File internalDir = new File(this.context.getFilesDir() + File.separator + cacheDirName);
        if (!internalDir.exists()) {
            internalDir.mkdirs();
        }
        cacheDirPath = internalDir.getPath();
    }

    public static String getCacheDirPath() {
        return cacheDirPath;
    }

    /**
     * Returns 1 when the file already exists, 0 after a fresh download, and -1 when the write
     * returns null or anything throws; the handler gets message 1 on both success paths.
     */
    public static int downloadToCache(String url, String fileName, Handler handler) {
        int result = 1;
        try {
            if (new File(String.valueOf(cacheDirPath) + File.separator + fileName).exists()) {
                handler.sendEmptyMessage(1);
            } else if (FileUtil.writeStreamToFile(cacheDirPath, fileName, openUrlStream(url)) == null) {
                result = -1;
            } else {
                handler.sendEmptyMessage(1);
                result = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return result;
    }

    /**
     * Returns null, after printing the error, when the URL is malformed or opening the connection
     * or its response fails.
     */
    private static InputStream openUrlStream(String url) {
        InputStream inputStream;
        try {
            inputStream = ((HttpURLConnection) new URL(url).openConnection()).getInputStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            inputStream = null;
        } catch (IOException e) {
            e.printStackTrace();
            inputStream = null;
        }
        return inputStream;
    }
}
