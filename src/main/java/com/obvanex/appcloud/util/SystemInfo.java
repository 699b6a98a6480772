/*
 * Gathers telephony IDs, screen metrics, memory class, manifest metadata and package details into
 * static fields, then appends them to the WebView default user agent. buildUserAgent drives this
 * and loads the IDs first, because its device-ID segment and getDeviceIdentity read them. Until
 * buildUserAgent runs, userAgent stays "unKnown". getUserAgentInfo then adds a value from shared
 * preferences on each call. The remaining methods answer one-off questions about external storage
 * and Wi-Fi.
 */
package com.obvanex.appcloud.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.WacoApplication;
import com.obvanex.appcloud.core.appui.api.LocalPreference_API;

import java.io.File;
import java.lang.reflect.Field;

/**
 * 系统信息，用于构建客户端userAgent等参数信息
 */
public final class SystemInfo {
	/**
	 * 客户端userAgent信息
	 */
	public static String userAgent = "unKnown";
	/**
	 * Filled by loadTelephonyIds. Any of these may be null, for instance on a device without a
	 * SIM.
	 */
	public static String simSerialNumber;
	public static String subscriberId;
	public static String deviceId;

	// 图片最大缓存控制
	static int maxCacheSize = 4 * 1024 * 1024;

	/**
	 * 构建userAgent信息，context需为AppcloudActivity
	 */
	public static void buildUserAgent(Context context) {
		// Must run before the identity segment below, which reads these fields both directly and
		// through getDeviceIdentity.
		loadTelephonyIds(context);
		ScreenUtils.initScreen(context);

		// 图片最大缓存控制
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Keeps about 90% of one eighth of the per-app heap: a memory class of 64 MB gives roughly
		// 7,549,747 bytes.
		maxCacheSize = (int) (0.9f * activityManager.getMemoryClass() * 1024 * 1024 / 8);

		WebView webView = new WebView(context);
		WebSettings webSettings = webView.getSettings();
		String webkit = webSettings.getUserAgentString();

		// If WebView reports no user agent, the whole block is skipped and userAgent keeps its
		// previous value.
		if (webkit != null) {
			userAgent = webkit;

			String platformName = getMetaDataString(context, "platform_name");
			// Joins the version name and version code from manifest metadata, so name "2.1" and
			// code 5 give "2.1.5". The code is read raw because it is stored as an Integer.
			String platformVersion = getMetaDataString(context, "platform_versionName") + "."
					+ ((Integer) getMetaData(context, "platform_versionCode")).intValue();
			String language = context.getResources().getConfiguration().locale.getLanguage();
			String country = context.getResources().getConfiguration().locale.getCountry();
			String resolution = ScreenUtils.screenWidth + "*" + ScreenUtils.screenHeight + "*"
					+ ScreenUtils.density;
			// Null IDs become empty, so the segment always has four slash-separated parts. When
			// only the device ID is known, it reads "//<deviceId>/<identity>".
			String deviceIds = (simSerialNumber == null ? "" : simSerialNumber) + "/"
					+ (subscriberId == null ? "" : subscriberId) + "/" + (deviceId == null ? "" : deviceId)
					+ "/" + getDeviceIdentity();

			// Both casts require the context to be an AppcloudActivity.
			String appName = AssetConfig.getInstance((AppcloudActivity) context)
					.getConfig().get("app_name");
			appName = appName == null ? "" : appName;
			String appVersion = "";
			// The app version is versionName and versionCode joined by a dot, so "1.2" and 12 give
			// "1.2.12".
			appVersion = getVersionName(context) + "." + getVersionCode(context);
			appVersion = appVersion == null ? "" : appVersion;
			String appId = AssetConfig.getInstance((AppcloudActivity) context).getAppId();
			appId = appId == null ? "" : appId;
			String appInfoDate = "";
			long curTime = 0;

			try {
				PackageInfo pkg = context.getPackageManager().
						getPackageInfo(context.getPackageName(), 0);
				ApplicationInfo app = pkg.applicationInfo;
				// Before Gingerbread the APK file's modification time is used; later releases read
				// PackageInfo.lastUpdateTime through reflection. On any caught failure curTime
				// stays 0, so the date shows the epoch.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					String filePath = app.publicSourceDir;
					File file = new File(filePath);
					curTime = file.lastModified();
				} else {
					Field field = pkg.getClass().getField("lastUpdateTime");
					long lastUpdateTime = (Long) field.get(pkg);
					curTime = lastUpdateTime;
				}
				if (curTime < 0)
					curTime = 0;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
			appInfoDate = DateFormat.format("yyyy-MM-dd kk:mm:ss", curTime).toString();
			String channelId = getMetaDataString(context, "channel_id");
			channelId = channelId == null ? "" : channelId;

			// Appends " platform/version (lang-country;resolution;ids) appName/version
			// (Id:…,Date:…,Channel:…,Appversion:…)". The version after the app name is the
			// platform version name, not the app's own.
			userAgent += " " + platformName + "/" + platformVersion + " (" + language + "-" + country
					+ ";" + resolution + ";" + deviceIds + ") " + appName + "/"
					+ getMetaDataString(context, "platform_versionName") + " (Id:" + appId + ",Date:"
					+ appInfoDate + ",Channel:" + channelId + ",Appversion:" + appVersion + ")";
		}
	}

	/**
	 * These TelephonyManager calls need the phone-state permission. The results are kept for
	 * buildUserAgent and getDeviceIdentity.
	 */
	public static void loadTelephonyIds(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		subscriberId = tm.getSubscriberId();
		simSerialNumber = tm.getSimSerialNumber();
		deviceId = tm.getDeviceId();
	}

	/**
	 * Reads the preferences file named "localpreferece_" plus the package name on every call. The
	 * " SpecialInfo:" suffix is added even when the stored value is empty.
	 */
	public static String getUserAgentInfo() {
		String sharePreferencesName = "localpreferece_"
				+ WacoApplication.getContext().getPackageName(); ;
		final SharedPreferences localPreferences = WacoApplication.getContext()
				.getSharedPreferences(sharePreferencesName,
						Context.MODE_PRIVATE);
		String specialInfo = localPreferences.getString(
				LocalPreference_API.SPECIALKEY, "");
		Log.i("useragent_waco", "SpecialInfo:" + specialInfo);
		return SystemInfo.userAgent + " SpecialInfo:" + specialInfo;
	}

	/**
	 * 优先使用IMSI，其次IMEI，再次SIM卡序列号，都没有的话取安装ID
	 * 
	 * @return 设备安装ID
	 */
	public static String getDeviceIdentity() {
		// Each later source is tried only when the previous one is absent or too short. Because ""
		// + null yields "null" (four characters), a missing device ID or SIM serial always fails
		// its length test. With no subscriber ID and a 15-digit device ID, that device ID is
		// returned. With all three null, the installation ID is used.
		String id = subscriberId;
		if (id == null || id.length() == 0) {
			id = "" + deviceId;
			if (id == null || id.length() <= 5) {
				id = "" + simSerialNumber;
				if (id == null || id.length() <= 6) {
					// Relies on AppConfig.activity having been assigned.
					id = "" + InstallationId.getInstallationId(AppConfig.activity);
				}
			}
		}
		return id;
	}

	/**
	 * Manifest文件中添加的标签
	 */
	private static Object getMetaData(Context context, String key) {
		// Returns null when the package lookup fails. Otherwise the value comes back in whatever
		// type the manifest metadata holds.
		Object value = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			value = ai.metaData.get(key);
		} catch (PackageManager.NameNotFoundException e) {
			// 识别不到则忽略
		}
		return value;
	}

	/**
	 * Manifest文件中添加的标签
	 */
	public static String getMetaDataString(Context context, String key) {
		// Works only for keys whose metadata is a string. Numeric values arrive as Integer and
		// would fail this cast, which is why platform_versionCode goes through getMetaData.
		return (String) SystemInfo.getMetaData(context, key);
	}

	/**
	 * 获取当前程序的版本名
	 */
	private static String getVersionName(Context context) {
		// Empty when the package lookup throws or no version name is set.
		String version = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
			if (version == null || version.length() <= 0) {
				version = "";
			}
		} catch (Exception e) {
			Log.v("VersionInfo", "Exception", e);
		}
		return version;
	}
	
	/**
	 * 获取当前程序的版本号
	 */
	private static String getVersionCode(Context context) {
		// Empty only when the package lookup throws.
		String version = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int code = info.versionCode;
			version = String.valueOf(code);
			if (version == null || version.length() <= 0) {
				version = "";
			}
		} catch (Exception e) {
			Log.v("VersionInfo", "Exception", e);
		}
		return version;
	}
	
	public static boolean isSdCardMounted() {
		// A read-only mount reports a different state, so it gives false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static boolean isWifiConnected(Context context) {  
		boolean result = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network, the call below throws on the null result, and the empty
			// catch turns that into false. Any other type name, such as a mobile one, also gives
			// false.
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();  
			result = networkInfo.getTypeName().toLowerCase().equals("wifi");
		} catch (Exception e) {}
		return result;
	}
}
