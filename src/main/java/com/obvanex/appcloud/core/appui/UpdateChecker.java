/*
 * Asks the update server at startup what the app should load and whether a newer version exists,
 * then acts on the JSON reply. checkUpdate builds the request URL from config, device identity and
 * the installed version code, and its async callback parses the reply into fields that the dialog
 * listeners read later. Status 0 and 1 store the home URL as the custom URL, status 2 stores the
 * redirect URL, and status 1 also compares version codes and offers either an already downloaded
 * package or a new download, forced or optional. Outcomes that show no dialog end in
 * showMessage(2), which notifies the caller's handler or shows a toast.
 */
package com.obvanex.appcloud.core.appui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.DownloadDialog;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.core.appui.clazz.AppClazzBase;
import com.obvanex.appcloud.network.AsyncCallbacks;
import com.obvanex.appcloud.network.UpdateDownloadTask;
import com.obvanex.appcloud.network.NetworkUtils;
import com.obvanex.appcloud.network.StreamToStringTask;
import com.obvanex.appcloud.util.AssetConfig;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.Statistics;
import com.obvanex.appcloud.util.SystemInfo;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * 检查应用程序更新
 */

public final class UpdateChecker extends AppClazzBase {
    public static String updateTag = "UpdateSoftware";

    // 升级模式，1 为强制升级
    int upgradeMode = 0;
    // 服务器返回的状态：0 使用 homeurl，1 检查升级，2 使用 redrecturl
    private int status = -1;
    // 处理消息相关
    private Handler handler;
    private String homeUrl; // 自定义url
    // 新版本信息
    // 自定义url
    private String redirectUrl;
    // 版本名字
    private String version;
    // 版本号
    private String versionCode;
    // 更新的内容
    private String feature;
    // 跟新的时间
    private String updateTime;
    // 安装包大小
    String appSize;
    // 安装包文件名
    String appFileName;
    // 安装文件存储路径
    String installPath;

    /**
     * 构造器
     * 
     * @param activity
     */
    public UpdateChecker(AppcloudActivity activity) {
        super(activity);
    }

    /**
     * 检查更新
     * 
     * @param handler
     */
    public void checkUpdate(final Handler handler) {
        // Stored so showMessage can notify the caller instead of showing a toast.
        this.handler = handler;
        AssetConfig appConfig = AssetConfig.getInstance(activity);
        // The query carries the app id, device identity and installed versionCode so the server
        // can choose the status and upgrade data.
        String checkUrl = appConfig.getConfig().get("root_path") + "preindex?appid="
                + appConfig.getAppId() + "&IMSI=" + SystemInfo.getDeviceIdentity();
        checkUrl += "&versioncode=" + getVersionCode();

        if (checkUrl == null || checkUrl.length() == 0) {
            showMessage(1);
            return;
        }

        // Without a network the request is not sent and the network-error message goes out.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            showMessage(1);
            return;
        }

        Log.i(updateTag, "start to check version." + checkUrl);
        new StreamToStringTask(this.activity, new AsyncCallbacks.ResultCallback() {

            @Override
            public void onResult(Object result, Object filter) {
                Log.i(updateTag, "finish check version. result is null:" + (result == null));
                // The splash bar advances by 30 whether or not the check succeeded.
                activity.apiManager.splash.addProgress(30);
                // A null result ends with the check-failed message and leaves all reply fields
                // unchanged.
                if (result == null) {
                    showMessage(0);
                    return;
                }
                String str = (String) result;

                JSONObject jo = JsonUtil.parseObject(str);

                JSONObject list = JsonUtil.getChildJSONObject(jo, "list");
                // A missing status defaults to 0, which only stores the home URL.
                status = JsonUtil.getInt(jo, "status", 0);
                redirectUrl = JsonUtil.getString(list, "redrecturl", null);
                appSize = JsonUtil.getString(list, "appsize", "");
                updateTime = JsonUtil.getString(list, "updatetime", "");
                version = JsonUtil.getString(list, "version", "");
                versionCode = JsonUtil.getString(list, "versioncode", "");
                homeUrl = JsonUtil.getString(list, "homeurl", null);

                appFileName = JsonUtil.getString(list, "appfilename", "");
                feature = URLDecoder.decode(JsonUtil.getString(list, "feature", ""));
                // An absent upgrademode counts as 1, the forced mode, although the field starts at
                // 0.
                upgradeMode = JsonUtil.getInt(list, "upgrademode", 1);

                // Becomes true only when a dialog is shown; every other path ends in the no-update
                // message.
                boolean isHandled = false;
                switch (status) {
                    case 0: {
                        AssetConfig.getInstance(activity).setCustomUrl(homeUrl);
                    }
                        break;
                    case 1: {
                        AssetConfig.getInstance(activity).setCustomUrl(homeUrl);
                        String serverVersionCode = versionCode;
                        boolean needDown = false;

                        // A blank server version code forces the download path; otherwise an
                        // update is needed only when the installed code is lower, so installed 11
                        // against "12" gives true and 12 against "12" gives false.
                        if (serverVersionCode == null || serverVersionCode.trim().length() <= 0) {
                            needDown = true;
                        }
                        else
                            needDown = getVersionCode() < Integer.parseInt(serverVersionCode);

                        if (!needDown) {
                            break;
                        }

                        // Builds the cached package name from server fields: version "2.0",
                        // versionCode "12" and appFileName "app.apk" give "2.0.12_app.apk";
                        // getName keeps only the last path part, and the result replaces
                        // appFileName for the later download.
                        String toDown = new File(version + "." + versionCode + "_" + appFileName).getName();
                        appFileName = toDown;
                        String urlForFile = null;
                        File apkFile = new File(CacheDirs.getCacheDir(activity, "download") + File.separator + toDown);
                        // The local file is used only if its canonical path stays inside the
                        // download cache directory and it already exists.
                        if (isInsideParent(apkFile) && apkFile.exists()) {
                            urlForFile = apkFile.getAbsolutePath();
                        }

                        // 如果本地有安装包
                        if (urlForFile != null) {
                            // 本地已经下载了最新的APK，安装就行
                            installPath = urlForFile;
                            // Shown first so the custom layout set next replaces the alert's own
                            // content and its buttons can be looked up.
                            final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                            dialog.show();
                            dialog.setContentView(R.layout.warn_install_loaded_version);
                            Button sure = (Button) dialog.findViewById(R.id.btn_sure);

                            sure.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    // Hands the local package to the system installer in a new
                                    // task, then finishes this activity.
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setDataAndType(Uri.fromFile(new File(installPath)),
                                            "application/vnd.android.package-archive");
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(android.R.anim.slide_in_left,
                                            android.R.anim.slide_out_right);
                                    activity.finish();
                                }
                            });
                            isHandled = true;
                            break;
                        }
                        else {
                            // In optional mode showMessage(3) runs first; it maps to no text, so
                            // without a handler nothing appears, and with one the handler receives
                            // message 0.
                            if (upgradeMode == 0) {
                                showMessage(3);
                            }
                            final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                            dialog.show();
                            dialog.setContentView(R.layout.warn_new_version);
                            TextView version_code = (TextView) dialog.findViewById(R.id.tv_versioncode);
                            TextView version_update_time = (TextView) dialog.findViewById(R.id.tv_updatetime);
                            TextView version_file_size = (TextView) dialog.findViewById(R.id.tv_filesize);
                            TextView version_update_msg = (TextView) dialog.findViewById(R.id.tv_updatemsg);
                            version_code.setText(version);
                            version_update_time.setText(updateTime);
                            version_file_size.setText(appSize);
                            version_update_msg.setText(feature);
                            Button update = (Button) dialog.findViewById(R.id.btn_update);
                            Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
                            // Back reacts only to the first key-down, not to repeats or key-up; it
                            // dismisses the dialog and, in forced mode, exits the app.
                            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    boolean isHandled = false;
                                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                                        dialog.dismiss();
                                        isHandled = true;
                                        // 强制安装的时候点击了back键直接退出
                                        if (upgradeMode == 1) {
                                            activity.apiManager.webview.exitApp();
                                        }
                                    }
                                    return isHandled;
                                }
                            });
                            // Forced mode hides cancel and makes the dialog non-cancelable,
                            // leaving update, or back through the key listener (which exits), as
                            // the only ways out.
                            if (upgradeMode == 1) {
                                cancel.setVisibility(View.GONE);
                                dialog.setCancelable(false);
                            }
                            else
                                dialog.setCancelable(true);

                            update.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Both modes download from the configured update_url, not from
                                    // any URL in the server reply.
                                    String downUrl = AssetConfig.getInstance(activity).getConfig()
                                            .get("update_url");
                                    if (upgradeMode == 1) {
                                        // 强制更新，开启软件升级对话框
                                        Intent i = new Intent(activity, DownloadDialog.class);
                                        // Forced mode hands the download to the DownloadDialog
                                        // activity with the URL, the versioned file name and the
                                        // size.
                                        i.putExtra("url", downUrl);
                                        i.putExtra("fileName", appFileName);
                                        i.putExtra("fileSize", appSize);
                                        activity.startActivity(i);
                                        dialog.dismiss();
                                    } else {
                                        // Optional mode downloads in the background under the
                                        // versioned appFileName and logs a download event.
                                        new UpdateDownloadTask(activity, appFileName).execute(new String[]{downUrl});
                                        Statistics.logEvent(activity, null, 2, "down_" + appFileName);
                                        dialog.dismiss();
                                    }
                                }
                            });
                            cancel.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    dialog.dismiss();

                                }
                            });

                            isHandled = true;
                        }
                    }
                        break;
                    case 2: {
                        // 升级服务器返回url

                        AssetConfig.getInstance(activity).setCustomUrl(redirectUrl);
                    }
                        break;
                    default:
                        break;
                }

                if (!isHandled) {
                    showMessage(2);
                }

            }
        }, (byte) 0).execute(new String[]{checkUrl});
    }

    /**
     * 消息：显示错误信息
     * 
     * @param what
     */
    private void showMessage(int what) {

        // Maps what to text: 0 check failed, 1 network error, 2 no update; any other value gives
        // null.
        String msgStr = null;
        switch (what) {
            case 0:
                msgStr = activity.getResources().getString(R.string.check_update_check_failed);
                break;
            case 1:
                msgStr = activity.getResources().getString(R.string.check_update_net_err);
                break;
            case 2:
                msgStr = activity.getResources().getString(R.string.check_update_no_update);
                break;
            default:
                break;
        }

        // With a handler set, every call sends message 0 whatever what is, and no toast appears;
        // without one, only non-null text is shown.
        if (handler != null) {
            handler.sendEmptyMessage(0);
        }
        else if (msgStr != null) {
            Toast.makeText(activity, msgStr, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns true only when the file's canonical path starts with its parent directory's
     * canonical path plus a separator; a missing parent or an I/O error gives false.
     */
    private static boolean isInsideParent(File file) {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir == null) {
            return false;
        }
        try {
            String base = dir.getCanonicalPath();
            // The trailing separator keeps a sibling such as "download2" from matching as inside
            // "download".
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // 获取版本号
    private int getVersionCode() {
        // Reads the installed versionCode from the package manager; if the app's own package is
        // not found it returns 0, so any server code above 0 counts as newer.
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo packInfo;
        int versionCode = 0;
        try {
            packInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
