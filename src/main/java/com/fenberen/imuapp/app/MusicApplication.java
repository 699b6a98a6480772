/*
 * Holds the SDK's process-wide state as static fields: the Context handed over by SDK calls,
 * server configuration, session and user data, cached device details and three int switches.
 * Server address and secret come from the asset config through queryConfig, which falls back to
 * the host application's Context when no SDK call has set one. The network queries all go through
 * getActiveNetworkInfo, so they report no network or an unknown type until setContext has been
 * called. The settings methods read and write the private SharedPreferences file "imusic_settings"
 * through the stored Context, so setContext must run first or they throw NullPointerException.
 * Nothing here is synchronized; each value is simply the last one written.
 */
package com.fenberen.imuapp.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.fenberen.imuapp.model.SystemProperties;
import com.fenberen.imuapp.model.User;
import com.fenberen.imuapp.sdk.SystemUtil;
import com.obvanex.appcloud.app_imusicapp6091.WacoApplication;
import com.obvanex.appcloud.util.AssetConfig;

/**
 * SDK全局数据：配置、会话、登录用户、设备信息缓存及manifest开关（-1表示尚未读取）
 * 宿主应用仍是WacoApplication，SDK各接口把收到的Context交给这里
 */
public final class MusicApplication {

	private static final String SETTINGS_NAME = "imusic_settings";

	/** UAC登录页返回的Cookie */
	public static String UAC_COOKIE = null;
	/** 媒体服务进程的uid（AID_MEDIA） */
	public static final int UID_MEDIA_PLAYER = 1013;

	public static boolean hasGetTabletDevice = false;
	public static boolean isTabletDevice = false;
	public static String serialNumber = null;
	public static String deviceMd5 = null;

	private static Context context;
	private static SystemProperties properties;
	private static User user;
	private static String productType;
	private static String account;
	private static String accountType;
	private static String imsi;
	private static String source;
	private static String version;
	private static String sessionId;
	private static String appVersionNum;
	private static String portType;
	private static String subPortType;
	private static String channel;
	private static long mediaFlux;
	private static int connectTestEnvironment = -1;
	private static int isDebugLogMode = -1;
	private static int isDialogDisplayCancel = -1;

	/**
	 * SDK接口地址，取自assets/config的music_server，以/结尾
	 */
	public static String getServer() {
		return queryConfig("music_server");
	}

	/**
	 * 重新登录时的签名密钥，取自assets/config的music_secret
	 */
	public static String getSecret() {
		return queryConfig("music_secret");
	}

	/**
	 * Returns null when neither Context exists or when the key is absent from the config map, so
	 * callers of getServer and getSecret must handle null.
	 */
	private static String queryConfig(String key) {
		Context c = context != null ? context : WacoApplication.getContext();   // 尚无SDK接口交来Context时取宿主应用
		return c == null ? null : AssetConfig.getInstance(c).getConfig().get(key);
	}

	public static String getFbUrl() {
		// Null until setProperties has been called with a non-null object.
		return properties == null ? null : properties.getFbUrl();
	}

	/**
	 * 当前网络状态
	 * @return SystemUtil.NETWORK_STATUS_*
	 */
	public static short getNetworkStatus() {
		NetworkInfo info = getActiveNetworkInfo();
		// A network that is present but not connected counts the same as having no active network.
		if (info == null || !info.isConnected()) {
			return SystemUtil.NETWORK_STATUS_NONETWORK;
		}
		// Any connected type other than Wi-Fi, not only mobile data, is reported as mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI
				? SystemUtil.NETWORK_STATUS_WIFI
				: SystemUtil.NETWORK_STATUS_MOBILE;
	}

	/**
	 * 当前移动网络类型
	 * @return SystemUtil.NETWORK_TYPE_*（与TelephonyManager.NETWORK_TYPE_GPRS~HSPA取值相同）
	 */
	public static short getNetworkType() {
		NetworkInfo info = getActiveNetworkInfo();
		// Wi-Fi and other non-mobile connections also report an unknown type, not only missing
		// networks.
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return SystemUtil.NETWORK_TYPE_UNKNOW;
		}
		int subtype = info.getSubtype();
		// Only subtypes from GPRS (1) to HSPA (10) pass through unchanged; for example LTE (13) is
		// above the range and is reported as unknown.
		return (subtype >= TelephonyManager.NETWORK_TYPE_GPRS && subtype <= TelephonyManager.NETWORK_TYPE_HSPA)
				? (short) subtype
				: SystemUtil.NETWORK_TYPE_UNKNOW;
	}

	/**
	 * 当前移动网络的APN
	 * cmwap不报出：其网关代理由系统按APN设置，SDK服务器取自配置文件直接连接
	 * （HttpRequest遇到cmwap会把全局代理设为网关地址）
	 */
	public static String getAPN() {
		NetworkInfo info = getActiveNetworkInfo();
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return null;
		}
		String apn = info.getExtraInfo();
		// The match ignores case, so "CMWAP" is also hidden. A null extra info returns null
		// through the same expression.
		return "cmwap".equalsIgnoreCase(apn) ? null : apn;
	}

	/**
	 * Shared by all three network queries; returns null both before setContext and when the
	 * connectivity service is unavailable.
	 */
	private static NetworkInfo getActiveNetworkInfo() {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static String getMobileUserAgent() {
		// Reads the platform's default http.agent system property, which may be null.
		return System.getProperty("http.agent");
	}

	/**
	 * 读取持久化设置
	 */
	public static String queryStringSetting(String key) {
		// Returns null when the key has never been saved.
		return context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).getString(key, null);
	}

	/**
	 * 保存持久化设置
	 */
	public static void addSetting(String key, String value) {
		// commit() writes to disk on the calling thread before returning, and its boolean result
		// is ignored.
		context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static SystemProperties getProperties() {
		return properties;
	}

	public static void setProperties(SystemProperties systemProperties) {
		properties = systemProperties;
	}

	public static User getUser() {
		return user;
	}

	public static void setUser(User aUser) {
		user = aUser;
	}

	public static String getProductType() {
		return productType;
	}

	public static void setProductType(String aProductType) {
		productType = aProductType;
	}

	public static String getAccount() {
		return account;
	}

	public static void setAccount(String aAccount) {
		account = aAccount;
	}

	public static String getAccountType() {
		return accountType;
	}

	public static void setAccountType(String aAccountType) {
		accountType = aAccountType;
	}

	public static String getImsi() {
		return imsi;
	}

	public static void setImsi(String aImsi) {
		imsi = aImsi;
	}

	public static String getSource() {
		return source;
	}

	public static void setSource(String aSource) {
		source = aSource;
	}

	public static String getVersion() {
		return version;
	}

	public static void setVersion(String aVersion) {
		version = aVersion;
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static void setSessionId(String aSessionId) {
		sessionId = aSessionId;
	}

	public static String getAppVersionNum() {
		return appVersionNum;
	}

	public static void setAppVersionNum(String aAppVersionNum) {
		appVersionNum = aAppVersionNum;
	}

	public static String getPortType() {
		return portType;
	}

	public static String getSubPortType() {
		return subPortType;
	}

	public static String getChannel() {
		return channel;
	}

	public static long getMediaFlux() {
		return mediaFlux;
	}

	public static void setMediaFlux(long aMediaFlux) {
		mediaFlux = aMediaFlux;
	}

	public static int getConnectTestEnvironment() {
		return connectTestEnvironment;
	}

	public static void setConnectTestEnvironment(int value) {
		connectTestEnvironment = value;
	}

	public static int getIsDebugLogMode() {
		return isDebugLogMode;
	}

	public static void setIsDebugLogMode(int value) {
		isDebugLogMode = value;
	}

	public static int getIsDialogDisplayCancel() {
		return isDialogDisplayCancel;
	}

	public static void setIsDialogDisplayCancel(int value) {
		isDialogDisplayCancel = value;
	}
}
