/*
 * Holds process-wide settings and string and int constants as mutable public statics, plus a few
 * helpers for hashing, hex color parsing, URL resolution and package checks. Scheme and target
 * strings come in pairs: a bare name and a form ending in a colon. Class loading fills statsKeys
 * through buildDailyToken, so it reflects the clock when the class loads, not when it is used. The
 * activity field is read by other code, such as SystemInfo.getDeviceIdentity, and must be assigned
 * before those paths run.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * 系统参数与常量，以及若干工具方法
 */
public final class AppConfig {

	/**
	 * Shared reference to the running activity. It stays null until some caller assigns it, and
	 * SystemInfo.getDeviceIdentity passes it on without checking it.
	 */
	public static AppcloudActivity activity;
	
	//是否是调试模式
	public static boolean debugMode = false;
	//控制是否缓存在本地开发
	public static boolean enableCache = true;
	public static String configName = "config";
	//网络错误重试次数
	public static int retryCount = 0;
	public static String appCloudTag = "AppCloud";
	public static String javascriptScheme = "javascript:";// 执行js方法
	public static String browserScheme = "browser:";// 外站,  自带浏览器打开
	public static String externalScheme = "external:";// 外站,  外部浏览器打开
	public static String internalScheme = "internal:";// 本站
	/**
	 * Bare target names. Each has a matching form below ending in a colon, which is the form that
	 * can sit at the front of another string.
	 */
	public static String windowTarget = "window";
	public static String blankTarget = "blank";
	public static String selfTarget = "self";
	public static String nodeTarget = "node";
	public static String autoTarget = "auto";
	public static String windowTargetPrefix = "window:";
	public static String blankTargetPrefix = "blank:";
	public static String selfTargetPrefix = "self:";
	public static String nodeTargetPrefix = "node:";
	public static String autoTargetPrefix = "auto:";
	public static String mailtoScheme = "mailto:";
	public static String telScheme = "tel:";
	public static String smsScheme = "sms:";
	//满屏海报跳转key
	public static String singlePicKey="single_pic";
	/**
	 * Ends with "=", so it forms a query parameter only once a value is appended.
	 */
	public static String cidParam = "cid=";
	
	public static String homeUrlKey="home_url";
	
	public static String picIndexKey="pic_index";
	
	public static String localScheme="local:";//本地地址
	
	//返回键关闭所有对话框ACTION
	public static String actionCloseAll = "action_close_all";
	//视频播放广播
	public static String actionVideoClosed = "action_vedio_closed";
	public static String actionVideoCreate = "action_vedio_create";
	//语音广播播放主页
	public static String actionWhisperPlay = "action_whisper_play";
	public static String actionWhisperStop = "action_whisper_stop";
	
	//APPLOADING下载和安装广播名称
	public static String downloadAppAction="download_app_action";
	public static String installAppAction="install_app_action";
		
	//typeCode调用
	public static int typeCode0 = 0;// JS回掉
	public static int typeCode1 = 1;// 浏览器打开
	public static int typeCode2 = 2;// WEBVIEW打开
	public static int typeCode3 = 3;// 回退
	public static int typeCode4 = 4;// 重新加载
	public static int typeCode5 = 5;// 分享
	public static int typeCode6 = 6;// 网络回调
	public static int typeCode7 = 7;// 发短信
	public static int typeCode8 = 8;// 发邮件
	public static int typeCode9 = 9;// 呼电话
	public static int typeCode10 = 10;// copy
	public static int typeCode11 = 11;// 保存本地
	public static int typeCode12 = 12;// 调用证书
	public static int typeCode13 = 13;// 调用图片
	public static int typeCode14 = 14;// 旋转
	public static int typeCode15 = 15;// 开启服务
	
	//数据传递，KEY为uri_type，判定调用方法总接口
	public static String uriTypeKey = "uri_type";
	//数据传递，KEY为uri_data，各个方法需要用到的相应数据
	public static String uriDataKey = "uri_data";
	
	public static int kindCode0=0;//类型未知状态
	public static int kindCode1=1;//正常单个类型普通app和包含下载条的两个状态
	public static int kindCode2=2;//一个类型中又分正常状态和包含下载条的两个状态
	
	public static int stateCode0=0;//循环赋值用
	public static int stateCode1=1;//正常状态
	public static int stateCode2=2;//下载状态
	
	 //manifest本地缓存key
	public static String manifestUrlPath="app.cache.manifest?appid=";
	
	//全局ui布局
	public static String globalLayoutPath = "layout.global.json?appid=";
	//节点ui布局
	public static String nodeLayoutPath = "layout.node.json?";
	
	public static String confirmSuffix = "_CONFIRM";
	public static String alertSuffix = "_ALERT";
	
	//满屏海报跳转key
	public static String singlePicParam="&singlePic";
	
	public static int defaultIntA = 0;
	public static int defaultIntB = 0;
	
	public static float defaultScale = 1F;
	
	public static String popupType = "popup";
	public static String slideType = "slide";
	
	public static String uiItemKey = "ui_item_key";
	
	public static String returnDataKey = "return_data";
	//待调用的js方法名称
	public static String onCallbackName = "onCallback";
	
	/**
	 * Builds a two-part token. Index 0 is the lowercase hex MD5 of a fixed prefix followed by the
	 * current UTC+8 time formatted as ddHHyyyyMM. Index 1 is the current epoch time in whole
	 * seconds, as a decimal string. Because the pattern includes the hour, the hash changes every
	 * hour. Returns null if MD5 or UTF-8 is unavailable.
	 */
	public static String[] buildDailyToken() {  
		String[] token_time = new String[3];
		long beijing = System.currentTimeMillis();
		SimpleDateFormat df = new SimpleDateFormat("ddHHyyyyMM");
		// A device zone whose raw offset is already +8h is used as it is. Any other zone is
		// replaced by a fixed GMT+08:00, so the formatted digits are the same wherever the device
		// is.
		if (TimeZone.getDefault().getRawOffset() != 8 * 60 * 60 * 1000) {//如果时区不是东八区，则通过TimeZone.getTimeZone("GMT+08:00") 强制再设置一下
			df.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));//必须获取北京时间  
		} else {
			df.setTimeZone(TimeZone.getDefault());
		}
		String token = "STATS_SALT_PLACEHOLDER" + df.format(new Date(beijing));//将时间和时区都转换为北京时间  
		
		byte[] b;
		try {
			b = MessageDigest.getInstance("MD5").digest(token.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte tmp : b) {
			// Pads bytes below 0x10 so each byte gives exactly two hex digits, keeping the string
			// at 32 characters. For example, 0x0a becomes "0a" rather than "a".
			if ((0xFF & tmp) < 16) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(0xFF & tmp));// 转变为16进制  
		}
		long hashTime = Long.parseLong(beijing + "");

		// The millisecond count has 13 digits, so its first 10 digits are whole seconds:
		// 1234567890123 becomes "1234567890".
		String timestamp = ("" + hashTime).substring(0, 10);//求时间戳，并截取前10位。  
		token_time[0] = sb.toString();
		token_time[1] = "" + timestamp;

		return token_time;
	}
	/**
	 * Computed once during class initialisation and never refreshed by this class. Code that needs
	 * a current token must call buildDailyToken again.
	 */
	public static String[] statsKeys = buildDailyToken();
	public static long lastTimestamp = 0L;
	/**
	 * 获取Stats路径
	 */
	public static String getStatsPath(Context context, int resId) {
		// The configured statsPath value is the base, and the string resource supplies the tail.
		return AssetConfig.getInstance(context).getConfig().get("statsPath") + context.getString(resId);
	}

	/**
	 * Strips an optional 0x or 0X prefix, then an optional #, and reads digits from the rightmost
	 * one, weighting each by 16 to the power of its position. Returns -2 for null or empty input.
	 */
	public static int parseHexColor(String s) {
		if (s == null || s.length() == 0) {
			return -2;
		}
		if (s.startsWith("0x") || s.startsWith("0X")) {
			s = s.substring(2);
		}
		if (s.startsWith("#")) {
			s = s.substring(1);
		}
		int result = 0;
		int length = s.length();
		// Int arithmetic wraps, which yields the signed ARGB value for eight digits. "#FF000000"
		// gives 0xFF000000, which is -16777216, and "#FF0000" gives 16711680.
		for (int i = 0; i < length; ++i) {
			result += Character.digit(s.charAt(length - 1 - i), 16) * (1 << (i * 4));
		}
		return result;
	}

	/**
	 * 字符串MD5加密
	 *
	 * @param str 需要加密的字符串
	 * @return 加密后的字符串，加密过程出现异常时为空字符串
	 */
	public static String md5Hex(String str) {
		// Null is hashed as the empty string, so null and "" give the same digest.
		if (str == null){
			str = "";
		}
		MessageDigest messageDigest = null;
		StringBuffer md5StrBuff = new StringBuffer("");
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			// getBytes() here uses the platform default charset instead of naming one, unlike the
			// UTF-8 used in buildDailyToken.
			messageDigest.update(str.getBytes());
			byte[] byteArray = messageDigest.digest();
			for (int i = 0; i < byteArray.length; i++) {
				int value = byteArray[i];
				// Maps the signed byte into 0..255, so -1 becomes 255 and is written "ff". Values
				// under 16 get a leading zero.
				if (value < 0){
					value = (256 + value);
				}
				if (value < 16){
					md5StrBuff.append("0");
				}
				md5StrBuff.append(Integer.toHexString(value));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5StrBuff.toString();
	}

	/**
	 * Opens a GET connection and, when the response is 200, returns the URL the connection ended
	 * at. After redirects followed by HttpURLConnection, that is the final address. Null input,
	 * input shorter than four characters after trimming, and rtsp links come back unchanged. Every
	 * failure and every non-200 code gives an empty string.
	 */
	public static String resolveRedirectUrl(String url) {
		//设置关闭长连接
		System.setProperty("http.keepAlive", "false");
		
		if(url == null || url.trim().length() < 4 || url.startsWith("rtsp://") || url.startsWith("RTSP://")) return url;
		
		String realUrl = url;
		
		URL u = null;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "";
		}
		
		HttpURLConnection hc = null;
		
		try {
		    hc = (HttpURLConnection) u.openConnection();
		    // Only the connect step gets the 5 second limit; no read timeout is set here.
		    hc.setConnectTimeout(5000);
		    hc.setRequestMethod("GET");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	
		// If reading the response code throws, code stays 0 and the result is empty.
		int code = 0;
		try {
			code = hc.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	
		// A redirect that is not followed, such as one that switches protocol, leaves a 3xx code
		// and so also yields empty.
		realUrl = (code != HttpURLConnection.HTTP_OK) ? "" : hc.getURL().toString();//如果code==301presUrl已经是realUrl
		hc.disconnect();
		return realUrl;
	}
	
	/**
	 * True only for a non-empty string in which every char passes Character.isDigit, which also
	 * accepts non-ASCII digits. The empty string gives false.
	 */
	public static boolean isAllDigits(String s) {
		boolean flag = false;
		int length = s.length();
		if (length != 0) {
			for (int i = 0; i< length; i++) {
				if (!Character.isDigit(s.charAt(i))) {
					return flag;
				}
			}
			flag = true;
		}
		return flag;
	}
	

	/**
	 * 检测应用程序是否已经安装
	 * @param packageName    通过AndroidMainfest中<manifest>下的package属性可取包名
	 */
	public static boolean isPackageInstalled(Context mContext, String packageName) {
		
		// Presence is decided by the lookup succeeding. Any exception, including
		// NameNotFoundException, leaves the result false.
		boolean result = false;
	    try {
	        PackageInfo packageInfo =  mContext.getPackageManager().getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
	        if(packageInfo!= null){
	        	result = true;
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		return result;
	}
	
	/**
	 * A single process-wide list shared by every caller; this class only creates it.
	 */
	public static List<String> pendingUrls = new ArrayList<String>();
	
	public static String extraInfo = "";
}
