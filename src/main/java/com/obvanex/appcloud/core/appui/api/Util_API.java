/*
 * Exposes utility calls to web page scripts under the interface name "util": opening in-app links,
 * launching and sharing through Android intents, reading package version data, clearing cache
 * folders, and showing date, time and hour-period pickers. Most picker calls take a JSON parameter
 * string that holds a callback name. The user's choice is packed into a JSON object and sent back
 * by dispatching a "javascript:callback(result)" string through mSchemaProcessing. Region
 * selection round-trips through another activity: getRegion stores a listener, and
 * onActivityResult with request code 5 invokes it. Static helpers parse "yyyy-MM-dd" strings into
 * Calendar values for the date checks.
 */
package com.obvanex.appcloud.core.appui.api;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.FileUtil;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.SystemInfo;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.appui.clazz.region.RegionSelectActivity;
import com.obvanex.appcloud.core.appui.UpdateChecker;
import com.obvanex.appcloud.core.callback.OnActivityResultListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Util_API extends BaseApi{
	public static String TAG = "Util_API";
	public static String INTERFACE_NAME = "util";
	/**
	 * Created lazily by the first checkVersion call and reused by later calls.
	 */
	UpdateChecker updateChecker;
	/**
	 * Pending region listener. getRegion sets it, onActivityResult runs it, and it is cleared once
	 * a callback has been dispatched.
	 */
	private OnActivityResultListener mOnActivityResultListener;

	public Util_API(AppcloudActivity activity) {
		super(activity);
		
	}
	
	public void open(final String url) {
		// Posts the work to the UI thread, so link handling runs there whatever thread the script
		// call arrives on.
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				
				openHref(url);
			}});
	}
	
	/**
	 * Expects JSON such as {"href":"..."}. Input that is not JSON is swallowed and nothing is
	 * opened. A missing "href" key passes null on to handleUrl.
	 */
	private void openHref(String url){
		
		JSONObject param = null;
		try {
			param = new JSONObject(url);
		} catch (Exception e) {
		}
		String href = null;
		if(param != null){
			href = JsonUtil.getString(param,"href",null);
			mSchemaProcessing.handleUrl(href);
		}
	}
	
	/**
	 * 打开应用内链接
	 * @param activity
	 * @param url
	 */
	public void open(AppcloudActivity activity,String url){
		// Does the same work as open(url), but runs on the calling thread instead of posting to
		// the UI thread.
		openHref(url);
	}
	
	/**
	 * 下载应用
	 * @param url
	 */
	public void download(String url){
		if (url == null || url.length() <= 0) {
			return;
		}
		
		
        // An ACTION_VIEW intent on the URL lets the system choose which app handles it, for
        // example a browser that performs the download.
        Intent intent = new Intent(); 
        intent.setAction("android.intent.action.VIEW");
        Uri uri = null;
        try {
			uri = Uri.parse(url);
		} catch (Exception e) {
			
		}
        // The activity is started only when parsing produced a Uri.
        if(uri !=null){
        	intent.setData(uri);
	        getCtx().startActivity(intent);
	        getCtx().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	        
        }
	}
	
	/**
	 * 获取IMSI
	 * @return
	 */
	public String getImsi(){
		// Returns whatever SystemInfo reports as the device identity, unchanged.
		return SystemInfo.getDeviceIdentity();
	}
	
	/**
	 * 检测新版本,升级
	 */
	public void checkVersion(){
		checkVersion(null);
	}
	
	/**
	 * The handler is passed straight to checkUpdate. The no-argument overload passes null.
	 */
	public void checkVersion(Handler handler){
		if(updateChecker ==null){
			updateChecker = new UpdateChecker(mActivity);
		}
		updateChecker.checkUpdate(handler);
	}
	
	/**
	 * 分享
	 * @param title 标题
	 * @param message 正文
	 */
	public void showShareDialog(String title, String message) {
		
		// Nulls become empty strings, so the extras and the chooser title are never null.
		if (title == null) title = "";
		if (message == null) message = "";
		
		Intent intent = new Intent(Intent.ACTION_SEND);  
        intent.setType("text/plain");  
        intent.putExtra("android.intent.extra.SUBJECT", title);  
        intent.putExtra(Intent.EXTRA_TEXT, message);  

        getCtx().startActivity(Intent.createChooser(intent, title));
        getCtx().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	/**
	 * 分享
	 * @param title
	 * @param message
	 * @param imgPathUri uri://image.jpg
	 */
	public void showShareDialog(String title, String message, String imgPathUri) {
		
		if (title == null) title = "";
		if (message == null) message = "";
		
		Intent intent = new Intent(Intent.ACTION_SEND);  
        intent.putExtra("android.intent.extra.SUBJECT", title);  
        intent.putExtra(Intent.EXTRA_TEXT, message);  
        // The message is also put under "sms_body" for messaging apps that read the text from that
        // extra.
        intent.putExtra("sms_body", message);
        
        Uri uri = Uri.parse(imgPathUri);
		intent.putExtra(Intent.EXTRA_STREAM, uri); 
		intent.setType("image/*");
		
        getCtx().startActivity(Intent.createChooser(intent, title));
        getCtx().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	/**
	 * 判断App是否安装
	 * @param packageName 例如:com.obvanex.appcloud.test_app
	 * @return
	 */
	public boolean isinstalled(String packageName){
	    PackageManager packageManager = mActivity.getPackageManager();
	    PackageInfo packageInfo = null;
		try {
			// getPackageInfo throws NameNotFoundException when the package is not installed, and
			// that case returns false.
			packageInfo = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		// Queries the launcher activities of the found package. Any non-null list returned counts
		// as installed.
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(packageInfo.packageName);
		List<ResolveInfo> resolveinfoList = packageManager.queryIntentActivities(resolveIntent, 0);
		if (resolveinfoList == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 获取本机版本
	 * @return
	 */
	public String getVersion() {
		PackageManager pm = mActivity.getPackageManager();
		String version = "";
		try {
			// Returns the versionName of this app, or "" if the lookup fails.
			PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        return version;
	}
	
	/**
	 * 获取本机版本号
	 * @return
	 */
	public int getVersionCode() {
		PackageManager pm = mActivity.getPackageManager();
		int versionCode = 0;
		try {
			// Returns the versionCode of this app, or 0 if the lookup fails.
			PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        return versionCode;
	}
	
	public String getPlatformVersion(){
		// Reads the value stored under the key "platform_version" through SystemInfo.
		return SystemInfo.getMetaDataString(mActivity, "platform_version");
	}
	
	/**
	 * 启动一个android应用
	 * @param packageName 例如:com.obvanex.appcloud.test_app
	 */
	public void start(String packageName){
		PackageManager packageManager = mActivity.getPackageManager();
			// getLaunchIntentForPackage returns null when the package has no launch entry, and
			// then nothing is started.
			Intent appStartIntent = packageManager.getLaunchIntentForPackage(packageName);
			if (appStartIntent == null)
				return;
			mActivity.startActivity(appStartIntent);
			mActivity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	/**
	 * 选择地区
	 */
	public void getRegion(final String params){
		
		// The listener captures params and parses them only when the result arrives. The "result"
		// extra is inserted raw into the script call, so it must already be a valid script
		// expression such as JSON. A missing callback shows a toast and leaves the listener in
		// place.
		mOnActivityResultListener = new OnActivityResultListener() {
			@Override
			public void onResult(Intent data) {
				if (data != null) {
					String result = data.getStringExtra("result");
					JSONObject paramsJSONObject =  JsonUtil.parseObject(params);
					String callback = JsonUtil.getString(paramsJSONObject, "callback",null);
					if (callback == null) {
						Toast.makeText(mActivity, "参数错误.", Toast.LENGTH_SHORT).show();
						return;
					}
					String jsStr = "javascript:" + callback + "(" + result + ")";
					mSchemaProcessing.dispatch(jsStr, "");
					// Cleared so that later results with request code 5 are ignored.
					mOnActivityResultListener = null;
				}
			}
		};
		
		Intent intent = new Intent(mActivity, RegionSelectActivity.class);
		// Request code 5 must match the check in onActivityResult.
		mActivity.startActivityForResult(intent, 5);
	}
	
	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public JsApi getInheritInterface(WebView webview) {
		return null;
	}

	public JsApi getNewInterface(WebView webview) {
		return null;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards any result with code 5 whatever its resultCode. A null data intent is ignored
		// by the listener.
		if (5 == requestCode && mOnActivityResultListener != null) {
			mOnActivityResultListener.onResult(data);
		}
	}
	
	public void clearCache(String params) {
		// Every flag defaults to false. For example {"images":true,"cookies":true} deletes only
		// the image cache folder and the two webview databases.
		JSONObject paramsJSONObject =  JsonUtil.parseObject(params);
		final boolean includeImagesCache = JsonUtil.getBoolean(paramsJSONObject, "images", false);
		final boolean includeCookie = JsonUtil.getBoolean(paramsJSONObject, "cookies", false);
		final boolean includeNodeCache = JsonUtil.getBoolean(paramsJSONObject, "nodes", false);
		final boolean includeVideos = JsonUtil.getBoolean(paramsJSONObject, "player", false);
		final boolean includeDownloads = JsonUtil.getBoolean(paramsJSONObject, "download", false);
		final boolean includeOther = JsonUtil.getBoolean(paramsJSONObject, "others", false);
		// Deletion runs on a background thread. The finish toast is posted back to the UI thread
		// because toasts must be shown there.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (includeImagesCache) {
					// 清除图片缓存
					FileUtil.deleteFileOrDir(CacheDirs.getCacheDir(mActivity, CacheDirs.imagesDir));
				}
				if(includeVideos){
					FileUtil.deleteFileOrDir(CacheDirs.getCacheDir(mActivity, CacheDirs.playerDir));
				}
				if (includeNodeCache) {
					// 清除节点缓存
					FileUtil.deleteFileOrDir(CacheDirs.getCacheDir(mActivity, CacheDirs.dataDir));
				}
				if(includeDownloads){
					FileUtil.deleteFileOrDir(CacheDirs.getCacheDir(mActivity, CacheDirs.downloadDir));
				}
				if (includeCookie) {
					// 清除cookies
					mActivity.deleteDatabase("webview.db");
					mActivity.deleteDatabase("webviewCache.db");
				}
				// 其他, 暂时不用
				if (includeOther) {
					
				}
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mActivity, R.string.clear_cache_finish, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
	
	public void getDate(String params) {
		JSONObject paramsJSONObject =  JsonUtil.parseObject(params);
		final String callback = JsonUtil.getString(paramsJSONObject, "callback",null);
		if (callback == null) {
			Toast.makeText(mActivity, "调用参数有误。", Toast.LENGTH_SHORT).show();
			return ;
		}
		// workdays is a string of weekday digits that getWeekday's number is looked up in. With
		// "135", a Tuesday (2) is rejected.
		final String workdays = JsonUtil.getString(paramsJSONObject, "workdays", "");
		final String startDate = JsonUtil.getString(paramsJSONObject, "startDate", "");
		final String endDate = JsonUtil.getString(paramsJSONObject, "endDate", "");
		final String initialDate = JsonUtil.getString(paramsJSONObject, "initialDate", null);
		
		// parseDate falls back to the current time when initialDate is missing or cannot be
		// parsed.
		Calendar c = parseDate(initialDate);
		if (c == null) {
			c = Calendar.getInstance();
		}
		
		DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {  
			@Override  
		     public void onDateSet(DatePicker view, int year, int monthOfYear,  
		                 int dayOfMonth) {
				JSONObject result = new JSONObject();
				
				boolean dateSelectLegal = true;
				// 判断选择的日期是否是今天以前的日期
				Calendar currentDate = Calendar.getInstance();
				// Today is rebuilt from its date parts and parsed again, so it sits at midnight
				// like dateSelected. Comparing against the raw current time would also reject
				// today.
				Calendar today = parseDate(currentDate.get(Calendar.YEAR) + "-" + 
						(currentDate.get(Calendar.MONTH) + 1) + "-" + 
						currentDate.get(Calendar.DAY_OF_MONTH));
				// monthOfYear from the picker is 0-based, hence the +1.
				Calendar dateSelected = parseDate(year + "-" + (monthOfYear + 1) + "-" +  dayOfMonth);
				if (dateSelected.compareTo(today) < 0) {
					dateSelectLegal = false;
				}

				// 判断星期是否在可选范围内
				if (workdays.length() > 0 && !workdays.contains(getWeekday(year + "-" + (monthOfYear + 1) + "-" +  dayOfMonth) + "")) {
					dateSelectLegal = false;
				}
				
				// 判断当前日期是否在有效期内
				if (startDate.length() > 0 && endDate.length() > 0 && !inPeriod(startDate, endDate, year + "-" + (monthOfYear + 1) + "-" +  dayOfMonth)) {
					dateSelectLegal = false;
				}
				
				// An invalid date sends only status 0 plus a toast. A valid date sends status 1
				// with year, a 1-based month and the day.
				if (!dateSelectLegal) {
					try {
						result.putOpt("status", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Toast.makeText(mActivity, "日期超出范围", Toast.LENGTH_SHORT).show();
				} else {
					try {
						result.putOpt("status", 1);
						result.putOpt("year", year);
						result.putOpt("month", monthOfYear + 1);
						result.putOpt("dayOfMonth", dayOfMonth);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				final String jsCallBack = "javascript:" + callback + "("+ result +")";
				
				mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						mSchemaProcessing.dispatch(jsCallBack, "");
					}});
		     }  
		 };
		
		 // Calendar.MONTH is 0-based, matching what DatePickerDialog expects.
		 DatePickerDialog dateDialog = new DatePickerDialog(mActivity, callBack, c.get(
                 Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));  
		 dateDialog.setTitle(R.string.alert_dialog_pick_date);
		 // The cancel button reports status 0 to the same callback.
		 dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					JSONObject result = new JSONObject();
					try {
						result.putOpt("status", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					final String jsCallBack = "javascript:" + callback + "("+ result +")";
					mSchemaProcessing.dispatch(jsCallBack, "");
				}
			}
		 });
		 
		 dateDialog.show();
	}
	
	 public void getTime(String params) {
		 JSONObject paramsJSONObject =  JsonUtil.parseObject(params);
		 final String callback = JsonUtil.getString(paramsJSONObject, "callback",null);
		 if (callback == null) {
				Toast.makeText(mActivity, "调用参数有误。", Toast.LENGTH_SHORT).show();
				return ;
		 }
		 
		 // The picker starts at the current time. The false argument below selects the 12-hour
		 // view.
		 Calendar c = Calendar.getInstance();  
		 
		 TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					JSONObject result = new JSONObject();
					try {
						result.putOpt("status", 1);
						result.putOpt("minute", minute);
						result.putOpt("hourOfDay", hourOfDay);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String response = "javascript:" + callback + "(" + result + ")";
					mSchemaProcessing.dispatch(response, "");
				}
			};
			
			final TimePickerDialog timeDialog = new TimePickerDialog(mActivity, callBack, c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE), false);
			timeDialog.setTitle(R.string.alert_dialog_pick_time);
			timeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_NEGATIVE) {
						JSONObject result = new JSONObject();
						try {
							result.putOpt("status", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String response = "javascript:" + callback + "(" + result + ")";
						mSchemaProcessing.dispatch(response, "");
					}
				}
			 });
			timeDialog.show();
	 }
	 
	 public void getPeriod(String params) {
		 // 从params中解析时间起止数据的配置
		 final JSONObject paramsJSONObject =  JsonUtil.parseObject(params);
		 final String callback = JsonUtil.getString(paramsJSONObject, "callback", null);
		 // Hours of the day offered, from startDayPart up to but not including endDayPart. The
		 // defaults 0 and 24 offer the whole day.
		 final int startDayPart = JsonUtil.getInt(paramsJSONObject, "startDayPart", 0);
		 final int endDayPart = JsonUtil.getInt(paramsJSONObject, "endDayPart", 24);
		 
		 if (callback == null) {
				Toast.makeText(mActivity, "调用参数有误。", Toast.LENGTH_SHORT).show();
				return ;
		 }
		 
		 // One result object is shared by all three listeners. It is pre-filled with the first
		 // string of the time_period_list array, so pressing confirm without choosing sends that
		 // string with no status key.
		 final JSONObject result = new JSONObject();
		 try {
			result.put("period", Arrays.asList((mActivity.getResources().getStringArray(R.array.time_period_list))).get(0));
		} catch (Resources.NotFoundException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 new AlertDialog.Builder(mActivity).setTitle(R.string.alert_dialog_pick_period)
		    .setSingleChoiceItems(buildPeriodItems(startDayPart, endDayPart), -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						result.put("status", 1);
						// The index is offset by startDayPart. With startDayPart 8 and which 2,
						// the period is "10:00-11:00".
						result.put("period", startDayPart + which + ":00-" + (startDayPart + which + 1) + ":00");
					} catch (Resources.NotFoundException e1) {
						e1.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			})
			.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String jsCallBack = "javascript:" + callback + "(" + result + ")";
					mSchemaProcessing.dispatch(jsCallBack, "");
				}
			})
		 	.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Cancel sets status 0 but keeps any period already chosen.
						result.put("status", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					final String jsCallBack = "javascript:" + callback + "(" + result + ")";
					mSchemaProcessing.dispatch(jsCallBack, "");
				}
			}).create().show();
	 }
	 
	/**
	 * Builds one label per hour. For 8 and 11 it returns "8:00-9:00", "9:00-10:00" and
	 * "10:00-11:00". Equal bounds give an empty array, and end before start gives null.
	 */
	private static String[] buildPeriodItems(int startDayPart, int endDayPart) {
		if (endDayPart < startDayPart) {
			return null;
		}
		String[] items = new String[endDayPart - startDayPart];
		for (int i = 0; startDayPart < endDayPart; startDayPart++) {
			StringBuffer item = new StringBuffer();
			item.append(startDayPart + ":00-" + (startDayPart + 1) + ":00");
			items[i++] = item.toString();
		}
		return items;
	}
	 
	/**
	 * 
	 * @param date yyyy-MM-dd
	 * @return 1-周一,2-周二,以此类推,7-周日
	 */
	public static int getWeekday(String date) {
		Calendar c = parseDate(date);
		// DAY_OF_WEEK counts Sunday as 1 through Saturday as 7. Subtracting 1 gives Monday 1
		// through Saturday 6, and Sunday is mapped to 7.
		return c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY ? c.get(Calendar.DAY_OF_WEEK) - 1 : 7; 
	}
	
	private static Calendar parseDate(String date) {
		// When parsing, the digit count of MM and dd is not enforced, so the unpadded strings
		// built from picker values parse correctly.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); 
		
		// If parsing fails, for null or malformed input, the Calendar keeps the current date and
		// time.
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(sdf.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return c;
	}
	
	public static boolean inPeriod(String start, String end, String date) {
		Calendar cStart = parseDate(start);
		Calendar cEnd = parseDate(end);
		
		Calendar cMid = parseDate(date);
		
		// Returns true when date lies within start and end, with both ends included.
		return !(cMid.compareTo(cStart) < 0 || cMid.compareTo(cEnd) > 0);
	}
}
