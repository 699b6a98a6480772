/*
 * Static helpers that report device, network, identity and manifest-configuration values to the
 * rest of the SDK. Most methods first store the given Context in MusicApplication, then either
 * delegate to it or read from TelephonyManager, PackageManager or Build. Many results are cached
 * in MusicApplication fields or settings, so a value is worked out once and then returned from the
 * cache, while failures are caught, printed and turned into a fallback value. The location is the
 * one value cached in this class's own static field.
 */
package com.fenberen.imuapp.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.TrafficStats;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import com.fenberen.imuapp.app.MusicApplication;
import com.fenberen.imuapp.app.MusicException;
import com.fenberen.imuapp.model.IdentifiedData;
import com.fenberen.imuapp.model.Location;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Random;

/**
 * SDK功能类
 */
public class SystemUtil {
	/**
	 * Network type codes, 0 through 10, that callers compare against the short returned by
	 * getNetworkType.
	 */
	public static final short NETWORK_TYPE_UNKNOW = 0;
	public static final short NETWORK_TYPE_GPRS = 1;
	public static final short NETWORK_TYPE_EDGE = 2;
	public static final short NETWORK_TYPE_UMTS = 3;
	public static final short NETWORK_TYPE_CDMA = 4;
	public static final short NETWORK_TYPE_EVDO_0 = 5;
	public static final short NETWORK_TYPE_EVDO_A = 6;
	public static final short NETWORK_TYPE_1xRTT = 7;
	public static final short NETWORK_TYPE_HSDPA = 8;
	public static final short NETWORK_TYPE_HSUPA = 9;
	public static final short NETWORK_TYPE_HSPA = 10;
	/**
	 * Network status codes for getNetworkStatus: 0 no network, 1 mobile, 2 WiFi.
	 */
	public static final short NETWORK_STATUS_NONETWORK = 0;
	public static final short NETWORK_STATUS_MOBILE = 1;
	public static final short NETWORK_STATUS_WIFI = 2;

	/**
	 * Shared by every getLocation call; once it holds a non-zero coordinate it is returned without
	 * querying the cell again.
	 */
	private static Location mLocation = null;// 所在地位

	/**
	 * 判断网络状态
	 * 
	 * @param context
	 * @return 返回当前网络状态
	 * @throws MusicException
	 */
	public static short getNetworkStatus(Context context) throws MusicException {
		// Each delegating method stores the caller's context first, so that MusicApplication reads
		// from the current context.
		MusicApplication.setContext(context);
		return MusicApplication.getNetworkStatus();
	}

	/**
	 * 判断网络类型
	 * 
	 * @param context
	 * @return 返回当前网络状态类型
	 * @throws MusicException
	 */
	public static short getNetworkType(Context context) throws MusicException {
		MusicApplication.setContext(context);
		return MusicApplication.getNetworkType();
	}

	/**
	 * 获取APN
	 * 
	 * @param context
	 * @return 返回APN值
	 * @throws MusicException
	 */
	public static String getAPN(Context context) throws MusicException {
		MusicApplication.setContext(context);
		return MusicApplication.getAPN();
	}

	/**
	 * 获取当前使用的WiFi或无线的ID
	 * 
	 * @param context
	 * @return 返回当前使用的WiFi或无线的ID
	 * @throws MusicException
	 */
	public static String getAccount(Context context) throws MusicException {
		MusicApplication.setContext(context);
		return MusicApplication.getAccount();
	}

	/**
	 * 获取当前使用的账号类型
	 * 
	 * @param context
	 * @return 返回当前使用的账号类型
	 * @throws MusicException
	 */
	public static String getAccountType(Context context) throws MusicException {
		MusicApplication.setContext(context);
		return MusicApplication.getAccountType();
	}

	/**
	 * 获取网站引擎版本号
	 * 
	 * @param context
	 * @return 返回网站引擎版本号
	 * @throws MusicException
	 */
	public static String getVersion(Context context) throws MusicException {
		MusicApplication.setContext(context);
		return MusicApplication.getVersion();
	}

	/**
	 * 获取唯一标识符
	 * 
	 * @param context
	 * @return 返回唯一标识符
	 * @throws MusicException
	 */
	public static String getImsi(Context context) throws MusicException {
		MusicApplication.setContext(context);
		TelephonyManager telmgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = "";
		try {
			// A subscriber ID is kept only if it is longer than 10 characters; a shorter or null
			// one leaves imsi empty and falls through to the device ID below.
			if (telmgr.getSubscriberId() != null
					&& telmgr.getSubscriberId().length() > 10)
				imsi = telmgr.getSubscriberId();
			if (imsi == null || imsi.length() == 0
					|| imsi.compareToIgnoreCase("null") == 0) {
				imsi = telmgr.getDeviceId();
			}
		} catch (Exception e) {
			// Any failure returns whatever imsi held at that point, which is "" if the first
			// lookup threw.
			e.printStackTrace();
		}
		return imsi;
	}

	/**
	 * 获取IMSI唯一标识符
	 * 
	 * @param context
	 * @return 返回IMSI唯一标识符
	 * @throws MusicException
	 */
	public static IdentifiedData getIdentifiedData(Context context)
			throws MusicException {
		MusicApplication.setContext(context);
		IdentifiedData data = new IdentifiedData();
		TelephonyManager telmgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = "";
		try {
			if (telmgr.getSubscriberId() != null
					&& telmgr.getSubscriberId().length() > 10) {
				imsi = telmgr.getSubscriberId();
				// Type 2 marks a subscriber ID and type 3 a device ID; if both lookups fail, the
				// IdentifiedData is returned as freshly constructed.
				data.setData(imsi);
				data.setDataType(2);
			}
			if (imsi == null || imsi.length() == 0
					|| imsi.compareToIgnoreCase("null") == 0) {
				data.setData(telmgr.getDeviceId());
				data.setDataType(3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 获取唯一标识符
	 * 
	 * @param context
	 * @return 返回唯一标识符
	 * @throws MusicException
	 */
	public static String getExactImsi(Context context) throws MusicException {
		MusicApplication.setContext(context);
		TelephonyManager telmgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telmgr.getSubscriberId();
	}

	/**
	 * 获取IMEI信息,就是手机的硬件编码
	 * 
	 * @param context
	 * @return 返回IMEI信息
	 * @throws MusicException
	 */
	public static String getExactImei(Context context) throws MusicException {
		MusicApplication.setContext(context);
		TelephonyManager telmgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telmgr.getDeviceId();
	}

	/**
	 * 获取用户ID
	 * 
	 * @param context
	 * @return 返回用户ID
	 */
	public static int getUserId(Context context) {
		MusicApplication.setContext(context);
		int userId = 0;
		try {
			// If getUser() or getUserId() throws, including a NullPointerException when no user
			// object is returned, the result stays 0.
			userId = MusicApplication.getUser().getUserId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userId;

	}

	/**
	 * 获取所在地位
	 * 
	 * @param context
	 * @return 返回所在地位
	 */
	public static Location getLocation(Context context) {
		// Unlike the other methods, this does not call MusicApplication.setContext.
		if (mLocation == null) {
			mLocation = new Location();
		}
		try {
			// A location of exactly 0.0, 0.0 counts as not yet found, so a failed lookup is
			// retried on the next call.
			if (mLocation.getLatitude() != 0.0d
					|| mLocation.getLongitude() != 0.0d)
				return mLocation;
			// SCH机型不查询基站位置
			if (Build.MODEL.contains("SCH"))
				return mLocation;
			TelephonyManager telmgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// On a phone whose cell location is not a CdmaCellLocation the cast throws, the catch
			// prints it, and the zeroed location is returned.
			CdmaCellLocation cellLocation = (CdmaCellLocation) telmgr
					.getCellLocation();

			double gpsx = 0.0d;
			double gpsy = 0.0d;

			// The range checks use integer division and the stored value uses double division, for
			// example a raw 1658880 gives 1658880 / 14400.0 = 115.2.
			gpsx = ((cellLocation.getBaseStationLongitude() / 14400 > 180 || cellLocation
					.getBaseStationLatitude() / 14400 < -180) ? 0
					: cellLocation.getBaseStationLongitude() / 14400.0d);
			gpsy = (cellLocation.getBaseStationLatitude() / 14400 > 180 || cellLocation
					.getBaseStationLatitude() / 14400 < -180) ? 0
					: cellLocation.getBaseStationLatitude() / 14400.0d;

			mLocation.setLongitude(gpsx);
			mLocation.setLatitude(gpsy);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mLocation;
	}

	/**
	 * 获取加密密钥
	 * 
	 * @param context
	 * @return 返回加密密钥
	 * @throws MusicException
	 */
	public static String getSecret(Context context) throws MusicException {
		MusicApplication.setContext(context);
		return MusicApplication.getSecret();
	}

	/**
	 * 获取APP版本号
	 * 
	 * @param context
	 * @return 返回APP版本号
	 */
	public static String getAppVersionNum(Context context) {
		MusicApplication.setContext(context);
		String result = null;
		try {
			if (MusicApplication.getAppVersionNum() == null
					|| MusicApplication.getAppVersionNum().length() == 0) {
				// On first use the package versionName is read and written back to
				// MusicApplication, so later calls return the cached string.
				result = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionName;
				MusicApplication.setAppVersionNum(result);
			} else
				result = MusicApplication.getAppVersionNum();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * 获取动态信息所需的必要参数 - 终端类型的
	 * 
	 * @param context
	 * @return 返回动态信息所需的必要参数 - 终端类型的
	 */
	public static String getPortType(Context context) {
		MusicApplication.setContext(context);
		String result = null;
		try {
			if (MusicApplication.getPortType() == null
					|| MusicApplication.getPortType().length() == 0) {
				ApplicationInfo appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
				// UNIQUEKEY holds fields joined by "||"; for "A||B||C" this method returns "A",
				// getSubPortType "B" and getChannel "C".
				String uniquekey = (appInfo.metaData.get("UNIQUEKEY") == null ? ""
						: appInfo.metaData.get("UNIQUEKEY").toString());
				// A missing key gives [""], so this returns "" while the sub-type and channel
				// lookups go out of range and return null.
				String[] uniquekeys = uniquekey.split("\\|\\|");
				// The result is not stored in MusicApplication here, so while the cached value is
				// empty the metadata is read again on each call.
				result = uniquekeys[0];
			} else
				result = MusicApplication.getPortType();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * 获取动态信息所需的必要参数 - 终端子类型的
	 * 
	 * @param context
	 * @return 返回动态信息所需的必要参数 - 终端子类型的
	 */
	public static String getSubPortType(Context context) {
		MusicApplication.setContext(context);
		String result = null;
		try {
			if (MusicApplication.getSubPortType() == null
					|| MusicApplication.getSubPortType().length() == 0) {
				ApplicationInfo appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
				String uniquekey = (appInfo.metaData.get("UNIQUEKEY") == null ? ""
						: appInfo.metaData.get("UNIQUEKEY").toString());
				String[] uniquekeys = uniquekey.split("\\|\\|");
				// Index 1 needs at least one "||" in UNIQUEKEY; otherwise the exception is caught
				// and null is returned.
				result = uniquekeys[1];
			} else
				result = MusicApplication.getSubPortType();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * 获取动态信息所需的必要参数 - 渠道号
	 * 
	 * @param context
	 * @return 返回动态信息所需的必要参数 - 渠道号
	 */
	public static String getChannel(Context context) {
		MusicApplication.setContext(context);
		String result = null;
		try {
			if (MusicApplication.getChannel() == null
					|| MusicApplication.getChannel().length() == 0) {
				ApplicationInfo appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
				String uniquekey = (appInfo.metaData.get("UNIQUEKEY") == null ? ""
						: appInfo.metaData.get("UNIQUEKEY").toString());
				String[] uniquekeys = uniquekey.split("\\|\\|");
				// Index 2 needs at least two "||" separators; otherwise null is returned.
				result = uniquekeys[2];
			} else
				result = MusicApplication.getChannel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 是否Tablet设备
	 * 
	 * @param context
	 * @return 返回是否Tablet设备
	 */
	public static boolean isTabletDevice(Context context) {
		// hasGetTabletDevice marks isTabletDevice as settled; both flags live in MusicApplication
		// and are shared across callers.
		if (MusicApplication.hasGetTabletDevice)
			return MusicApplication.isTabletDevice;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Configuration configuration = context.getResources()
						.getConfiguration();
				// The method is looked up by reflection and asked whether the layout is at least
				// the extra-large size.
				Method method = configuration.getClass().getMethod(
						"isLayoutSizeAtLeast", int.class);
				boolean result = (Boolean) method.invoke(configuration, Configuration.SCREENLAYOUT_SIZE_XLARGE);
				MusicApplication.isTabletDevice = result;
				MusicApplication.hasGetTabletDevice = true;
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				// A failure sets false but leaves hasGetTabletDevice unset, so the reflection is
				// tried again on the next call.
				MusicApplication.isTabletDevice = false;
			}
		} else {
			// 3.0以下的版本视为手机
			MusicApplication.isTabletDevice = false;
			MusicApplication.hasGetTabletDevice = true;
			return false;
		}
		return false;
	}
	
	/**
	 * 获取硬件序列号
	 * 
	 * @param context
	 * @return SerialNumber
	 */
	public static String getSerialNumber(Context context) {
		MusicApplication.setContext(context);
		String result = "";
		try {
			// An empty cached serial counts as unset, so it is looked up again.
			if (MusicApplication.serialNumber != null
					&& MusicApplication.serialNumber.length() > 0) {
				result = MusicApplication.serialNumber;
			} else {
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {// 2.3及以上才有SERIAL

					// Build.SERIAL is read by reflection; for a static field the argument passed
					// to get is ignored. Below Gingerbread the result stays "".
					Field field = Build.class.getDeclaredField("SERIAL");
					result = (String) field.get(field.getName());
					MusicApplication.serialNumber = result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * 获取设备标识
	 * 
	 * @param context
	 * @return md5
	 */
	public static String getDeviceMD5(Context context) {
		MusicApplication.setContext(context);
		String result = "";
		try {
			// The identifier is looked up in three places in order: the in-memory field, the
			// persisted "DeviceMD5" setting, and, if both are empty or the string "null", a new
			// value.
			if (MusicApplication.deviceMd5 != null
					&& MusicApplication.deviceMd5.length() > 0) {
				result = MusicApplication.deviceMd5;
			} else {
				String key = "DeviceMD5";
				String deviceMD5 = MusicApplication.queryStringSetting(key);
				if (deviceMD5 == null || deviceMD5.length() == 0
						|| deviceMD5.compareToIgnoreCase("null") == 0) {
					// 原始数据自己产生，值为毫秒数和随机长整型的MD5结果
					Random random = new Random();
					// The seed is the millisecond clock followed by a random long, for example
					// "123456789" + "-42" gives "123456789-42", which is then hashed.
					String strOriMD5 = new StringBuilder().append(
							System.currentTimeMillis()).toString();
					strOriMD5 += new StringBuilder()
							.append(random.nextLong()).toString();

					deviceMD5 = getMD5(strOriMD5);
					// The new value is persisted so it survives restarts; a value loaded from the
					// setting is not copied into deviceMd5, so that path reads the setting on
					// every call.
					MusicApplication.addSetting(key, deviceMD5);
					MusicApplication.deviceMd5 = deviceMD5;
				}
				result = deviceMD5;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the input's bytes in the platform default
	 * charset; null input gives "", and a digest failure gives null.
	 */
	public static String getMD5(String input) {
		if (input == null) {
			return "";
		}
		byte[] b = input.getBytes();
		char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		String resultString = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(b);
			byte[] digest = md.digest();
			char[] result = new char[2 * 16];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte n = digest[i];
				// The byte is sign-extended to int, but the & 0xf mask keeps only one nibble; for
				// the byte 0xA3 the two characters are 'a' then '3'.
				result[k++] = hexDigit[n >>> 4 & 0xf];
				result[k++] = hexDigit[n & 0xf];
			}
			resultString = new String(result);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultString;
	}

	/**
	 * 获取总的网络流量
	 * 
	 * @param uid
	 * @return 格式为Bytes
	 */
	public static long getTotalNetworkFlow(int uid) {
		try {
			long TotalTraffic = 0;
			long MobileRXTraffic, MobileTXTraffic;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// A -1 from TrafficStats means no data for that direction and is counted as 0, so
				// rx 500 with tx -1 gives 500.
				MobileRXTraffic = (TrafficStats.getUidRxBytes(uid) == -1 ? 0
						: TrafficStats.getUidRxBytes(uid));
				MobileTXTraffic = (TrafficStats.getUidTxBytes(uid) == -1 ? 0
						: TrafficStats.getUidTxBytes(uid));
				// Only when both directions report -1 is -1 returned, which is the same value
				// returned below Froyo or on any exception.
				if (TrafficStats.getUidRxBytes(uid) == -1
						&& TrafficStats.getUidTxBytes(uid) == -1) {
					return -1;
				}
				TotalTraffic = (MobileRXTraffic + MobileTXTraffic);

				return TotalTraffic;
			} else {
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	// 显示的对话框需要有“取消按钮”?
	// 如果没有则将点击异常执行和后退执行
	// true 有取消按钮 默认 false 无取消按钮
	public static boolean isDialogDisplayCancelButton(Context context) {
		MusicApplication.setContext(context);
		boolean result = false;
		try {
			// The cached value is three-state: -1 not yet read, 1 true, 0 false.
			if (MusicApplication.getIsDialogDisplayCancel() != -1) {
				return (MusicApplication.getIsDialogDisplayCancel() == 1 ? true
						: false);
			}
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			String displayCancel = (appInfo.metaData.get("DIALOGDISPLAYCANCEL") == null ? ""
					: appInfo.metaData.get("DIALOGDISPLAYCANCEL").toString());
			// Only the exact string "1" enables the button; a missing key or any other value
			// caches 0.
			if ("1".equals(displayCancel)) {
				result = true;
				MusicApplication.setIsDialogDisplayCancel(1);
			} else {
				result = false;
				MusicApplication.setIsDialogDisplayCancel(0);
			}
		} catch (Exception e) {
			// On failure, for example when metaData is null, false is returned and the cache stays
			// at -1, so the manifest is read again next time.
			e.printStackTrace();
		}
		return result;
	}

	// 是否输出调试Log
	// 在manifest文件的application下meta-data DEBUGLOG 值为1时表示输出调试Log。值为0表示不输出。默认为不输出。
	public static boolean isDebugLogMode(Context context) {
		boolean result = false;
		// A null context falls back to the one already stored; if there is none, false is returned
		// without touching the cache.
		if (context != null) {
			MusicApplication.setContext(context);
		} else if (MusicApplication.getContext() != null) {
			context = MusicApplication.getContext();
		} else {
			return result;
		}
		try {
			if (MusicApplication.getIsDebugLogMode() != -1) {
				return (MusicApplication.getIsDebugLogMode() == 1 ? true : false);
			}
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			String isDebug = (appInfo.metaData.get("DEBUGLOG") == null ? ""
					: appInfo.metaData.get("DEBUGLOG").toString());
			if ("1".equals(isDebug)) {
				result = true;
				MusicApplication.setIsDebugLogMode(1);
			} else {
				result = false;
				MusicApplication.setIsDebugLogMode(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 是否连接测试服务器
	// 在manifest文件的application下meta-data TESTENV 值为1时表示连接测试服务器。值为0表示不连接。默认为false。
	public static boolean connectTestEnvironment(Context context) {
		boolean result = false;
		try {
			// Here the cache is checked before the context, so a settled value is returned even
			// when context is null and none is stored.
			if (MusicApplication.getConnectTestEnvironment() != -1) {
				return (MusicApplication.getConnectTestEnvironment() == 1 ? true
						: false);
			}
			if (context != null) {
				MusicApplication.setContext(context);
			} else if (MusicApplication.getContext() != null) {
				context = MusicApplication.getContext();
			} else {
				return result;
			}
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			String testEnv = (appInfo.metaData.get("TESTENV") == null ? ""
					: appInfo.metaData.get("TESTENV").toString());
			// As with DEBUGLOG, only the exact string "1" enables the test server, and the answer
			// is cached as 1 or 0.
			if ("1".equals(testEnv)) {
				result = true;
				MusicApplication.setConnectTestEnvironment(1);
			} else {
				result = false;
				MusicApplication.setConnectTestEnvironment(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
