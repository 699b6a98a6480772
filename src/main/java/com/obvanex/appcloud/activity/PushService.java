/*
 * Polls a configured server for push messages and turns each new one into a status-bar
 * notification. A repeating alarm built by setAlarm and createPushIntent starts the service.
 * onStartCommand checks that caching, the stored push flag and the network all allow a poll, then
 * fetches a JSON document with the last seen timestamp. The fetch callback stores a newer
 * timestamp and any new polling interval, then builds one notification per entry published after
 * the stored timestamp. A preferences file named "localpreferece_" plus the package name holds the
 * enable flag, the timestamp and the interval; reportMessageRead posts a receipt for each message
 * shown.
 */
package com.obvanex.appcloud.activity;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.obvanex.appcloud.app_imusicapp6091.AppMain;
import com.obvanex.appcloud.app_imusicapp6091.R;
import com.obvanex.appcloud.network.AsyncCallbacks.ResultCallback;
import com.obvanex.appcloud.network.AsyncImageLoader;
import com.obvanex.appcloud.network.DownloadAppTask;
import com.obvanex.appcloud.network.NetworkUtils;
import com.obvanex.appcloud.network.PostFormTask;
import com.obvanex.appcloud.network.StreamToStringTask;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.AssetConfig;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.SystemInfo;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PushService extends Service {

	final private long interval = 120L;
	final private String PREFERENCE_NAME = "localpreferece_";
	Context context = this;
	/**
	 * Created with no Looper argument, so it binds to the thread that constructs the service. A
	 * message with what 0 carries the notification id in arg1 and the Notification in obj, and is
	 * posted through notificationManager.
	 */
	Handler handler = new Handler() {

		public final void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				int id = msg.arg1;
				Notification content = (Notification) msg.obj;
				notificationManager.notify(id, content);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("PushService", "onCreate: " + getPackageName());
	}

	/**
	 * Assigned only inside the fetch callback, before any notification is built or handed to the
	 * handler; the handler depends on it being set by then.
	 */
	NotificationManager notificationManager;

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		Log.i("PushService", "onStart: " + getPackageName());
		// When any of the three checks fails, the else branch cancels the repeating alarm, so
		// polling stops until updateAlarm or setPushEnabled schedules it again.
		if (AppConfig.enableCache && isPushEnabled(context)
				&& NetworkUtils.isNetworkConnected(context)) {
			final Map<String, String> map = AssetConfig.getInstance(context)
					.getConfig();
			final String push_url = map.get("notification_url");
			// A missing or blank notification_url stops this run but leaves the alarm in place, so
			// the service is started again on the next period.
			if (push_url == null || push_url.trim().length() == 0) {
				Log.i("PushService", "push url is null");
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
			final StreamToStringTask stream_task = new StreamToStringTask(
					context, new ResultCallback() {

						@SuppressWarnings("deprecation")
						@Override
						public void onResult(final Object result,
								final Object args) {

							final String message = (String) result;
							Log.i("PushService", "Message:" + message);
							// An empty response ends the run before any stored timestamp or
							// interval changes.
							if (message == null || message.trim().length() <= 0) {
								stopSelf();
								Log.i("PushService", "result is null");
								return;
							}
							// Holds the stored timestamp until the response's "ts" value replaces
							// it; the loop below compares entries against it.
							String timeStamp = getLastTimestamp();
							String appTime = "";
							DateFormat format = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							long lastTime;
							try {
								// lastTime is taken once, before any save, so every entry in this
								// response is judged against the timestamp from before the run.
								// Example: stored "2020-01-01 00:00:00", entries at 01:00 and
								// 02:00 both pass, even though the first one saves 01:00.
								lastTime = format.parse(getLastTimestamp())
										.getTime();
								JSONObject jsonObject = JsonUtil
										.parseObjectStrict(message);
								if (jsonObject == null
										|| jsonObject.length() <= 0) {
									stopSelf();
									return;
								}
								// The server's "ts" is stored only when it is later than lastTime,
								// so the stored timestamp never moves backwards from this field.
								if (jsonObject.has("ts")) {

									timeStamp = JsonUtil.getString(jsonObject,
											"ts", "1970-1-1 00:00:00");
									if (format.parse(timeStamp).getTime() > lastTime) {
										saveTimestamp(timeStamp);
									}
								}
								// "config" is a polling period in seconds. When it is positive and
								// differs from the stored one, it is saved and the alarm is
								// replaced. Example: config 600 makes the next start 600 s from
								// now and then every 600 s.
								if (jsonObject.has("config")) {
									long rate = JsonUtil.getLong(jsonObject,
											"config");
									if (rate > 0
											&& rate != getPushInterval(context)) {
										SharedPreferences.Editor editor = context
												.getSharedPreferences(
														new String(
																PREFERENCE_NAME
																		+ context
																				.getPackageName()),
														MODE_PRIVATE)
												.edit();
										editor.putLong("push_message_internal",
												rate);
										editor.commit();
										Log.i("PushService", "save rate: "
												+ rate);
										// cancelAlarm matches the old alarm because
										// createPushIntent always builds an equivalent
										// PendingIntent (same package, action and request code 0).
										cancelAlarm(context,
												createPushIntent(context));
										setAlarm(context, rate, rate,
												createPushIntent(context));
									}
								}
								// Each key of "app" names one message object. With no "app" object
								// the run ends after the timestamp and interval updates.
								JSONObject app = JsonUtil
										.getChildJSONObject(jsonObject, "app");
								if (app == null) {
									stopSelf();
									return;
								}

								notificationManager = (NotificationManager) context
										.getSystemService(NOTIFICATION_SERVICE);
								@SuppressWarnings("unchecked")
								Iterator<String> appJSonIt = app.keys();

								while (appJSonIt.hasNext()) {
									JSONObject appJSon = JsonUtil
											.getChildJSONObject(app,
													appJSonIt.next());
									// 服务端返回的订阅时间
									appTime = JsonUtil.getString(appJSon,
											"publictime", "1970-1-1 00:00:00");
									// 消息id
									final String msgID = JsonUtil.getString(
											appJSon, "id", "");
									Log.i("PushService", "msgId--- : " + msgID);
									// 消息更新时间
									final long publishTime = format.parse(
											appTime).getTime();
									// timeStamp is not reassigned in the loop, so each entry newer
									// than it overwrites the stored value, and the last such entry
									// in key order is what remains stored.
									if (format.parse(timeStamp).getTime() < publishTime) {
										saveTimestamp(appTime);
									}
									// Only entries published strictly after lastTime are shown; an
									// entry equal to the stored timestamp counts as already seen.
									if (publishTime > lastTime
											&& appTime.length() > 0) {
										Log.i("PushService", "appTime:"
												+ appTime + "TimeStamp:"
												+ publishTime + "lastTime:"
												+ lastTime + "Timestamp:"
												+ getLastTimestamp());
										// The static counter gives each notification a distinct id
										// and PendingIntent request code. With
										// FLAG_UPDATE_CURRENT, earlier notifications keep their
										// own click intents. It restarts at 0 when the process
										// restarts.
										final int id = notifyCounter++;
										// 推送消息开始接收
										reportMessageRead(context, msgID,
												R.string.msgReceiving);

										String pkgName = context
												.getPackageName();
										final Drawable drawable = context
												.getResources().getDrawable(
														R.drawable.icon);

										String title = context.getString(
												R.string.app_name);
										if (title == null) {
											title = getString(R.string.app_name);
										}
										String subTitle = "";
										// redirectype defaults to 2. Type 1 reads columnurl; every
										// other type reads redirecturl. An empty URL forces type
										// 0. Example: type 3 with a blank redirecturl opens
										// AppMain instead of a browser.
										int pushType = JsonUtil.getInt(
												appJSon, "redirectype", 2);
										String url = "";
										if (pushType == 1) {
											url = JsonUtil.getString(appJSon,
													"columnurl", "");
										} else {
											url = JsonUtil.getString(appJSon,
													"redirecturl", "");
										}
										if (url.trim().length() == 0) {
											pushType = 0;
										}
										subTitle = JsonUtil.getString(appJSon,
												"title", title + ":消息");
										final String text = JsonUtil
												.getString(appJSon, "content",
														"");
										long when = System.currentTimeMillis();
										// Stores this message's posting time by id in
										// DownloadAppTask.startTimes; the same value goes into the
										// download intent's "time" extra in case 4.
										DownloadAppTask.startTimes.put(msgID,
												when);
										final Notification notification = new Notification(
												R.drawable.notification, title,
												when);
										RemoteViews contentView = new RemoteViews(
												getPackageName(),
												R.layout.notification_bar);
										// The cast requires R.drawable.icon to be a bitmap
										// drawable; another drawable type would throw
										// ClassCastException and end the run in the catch.
										if (drawable != null) {
											contentView.setImageViewBitmap(
													R.id.image,
													((BitmapDrawable) drawable)
															.getBitmap());
										} else {
											contentView.setImageViewResource(
													R.id.image,
													R.drawable.notification);
										}
										contentView.setTextViewText(R.id.title,
												subTitle);
										contentView
												.setTextViewText(R.id.text, text);
										notification.contentView = contentView;
										notification.flags = Notification.FLAG_AUTO_CANCEL;

										switch (pushType) {
										case 0:
											// 点击屏幕来源页
											Intent intent = new Intent();
											intent.setComponent(new ComponentName(
													pkgName, pkgName
															+ "."
															+ AppMain.class
																	.getSimpleName()));
											intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
													| Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.putExtra(
													AppConfig.homeUrlKey,
													url);

											intent.putExtra("notify_id", ""
													+ msgID);

											notification.contentIntent = PendingIntent
													.getActivity(
															PushService.this.context,
															id, intent,
															PendingIntent.FLAG_UPDATE_CURRENT);
											break;

										case 1:
											// 点击屏幕栏目消息列表页
											Intent intent2 = new Intent();

											intent2.setComponent(new ComponentName(
													pkgName, pkgName
															+ "."
															+ AppMain.class
																	.getSimpleName()));
											intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
													| Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent2.putExtra(
													AppConfig.homeUrlKey,
													url);

											intent2.putExtra("notify_id", ""
													+ msgID);
											notification.contentIntent = PendingIntent
													.getActivity(
															PushService.this.context,
															id, intent2,
															PendingIntent.FLAG_UPDATE_CURRENT);
											break;

										case 2:
											// 点击屏幕,跳转到单页url
											Intent intent3 = new Intent();
											intent3.setComponent(new ComponentName(
													pkgName, pkgName
															+ "."
															+ AppMain.class
																	.getSimpleName()));
											intent3.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
													| Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TOP);
											// Only type 2 adds the "target" extra set to
											// AppConfig.blankTarget, which sets it apart from
											// types 0 and 1.
											intent3.putExtra("target",
													AppConfig.blankTarget);
											intent3.putExtra(
													AppConfig.homeUrlKey,
													url);
											intent3.putExtra("notify_id", ""
													+ msgID);

											notification.contentIntent = PendingIntent
													.getActivity(
															PushService.this.context,
															id, intent3,
															PendingIntent.FLAG_UPDATE_CURRENT);
											break;

										case 3:
											// 点击后直接跳转第三方浏览器
											Intent redireIntent = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(url));
											redireIntent
													.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											Intent boardCastIntent = new Intent(
													"STATUS_BAR_COVER_CLICK_ACTION");
											boardCastIntent.putExtra(
													"realIntent", redireIntent);
											boardCastIntent.putExtra("msgID",
													msgID);
											final PendingIntent pending = PendingIntent
													.getBroadcast(
															PushService.this.context,
															id,
															boardCastIntent,
															PendingIntent.FLAG_UPDATE_CURRENT);
											notification.contentIntent = pending;

											break;
										case 4:
											// 点击屏幕,自定义图片

											RemoteViews downloadView = new RemoteViews(
													pkgName,
													R.layout.download_app_notification_layout);
											final String down_icon = JsonUtil
													.getString(appJSon, "icon",
															"");
											Log.i("PushService", "imageUrl : "
													+ down_icon);

											if (down_icon != null
													&& !"".equals(down_icon)) {
												// Loads the icon at 30 by 30. When a bitmap arrives,
												// it is set on downloadView and the notification is
												// posted again with the same id, which replaces the
												// one already shown. A null bitmap leaves the
												// default layout icon.
												AsyncImageLoader imageLoader_dow = new AsyncImageLoader(
														PushService.this.context,
														down_icon,
														false,
														30,
														30,
														false,
														new ResultCallback() {
															@Override
															public void onResult(
																	Object result,
																	Object args) {

																final Bitmap customBitmap = (Bitmap) result;
																if (customBitmap != null) {
																	Log.i("PushService",
																			"download icon");
																	downloadView
																			.setImageViewBitmap(
																					R.id.download_app_icon,
																					customBitmap);
																	notificationManager
																			.notify(id,
																					notification);

																}
															}
														});
												imageLoader_dow.execute(new String[] { down_icon });
											}
											downloadView
													.setTextViewText(
															R.id.download_app_name,
															subTitle);
											downloadView
													.setTextViewText(
															R.id.download_app_content,
															text);
											// Clicking the layout's button sends a broadcast to
											// DownloadAppReceiver with the URL, message id,
											// notification id, posting time and title, so the
											// receiver can act on and update this notification.
											Intent download_intent = new Intent(
													PushService.this.context,
													DownloadAppReceiver.class);
											download_intent.putExtra(
													AppConfig.homeUrlKey,
													url);
											download_intent.putExtra(
													"notify_id", "" + msgID);
											download_intent.putExtra("id", id);
											download_intent
													.putExtra("time", when);
											download_intent
													.putExtra("title", subTitle);
											download_intent
													.setAction(AppConfig.downloadAppAction);
											download_intent.setAction(AppConfig.installAppAction);
											PendingIntent pendingIntent = PendingIntent
													.getBroadcast(
															PushService.this.context,
															id,
															download_intent,
															PendingIntent.FLAG_UPDATE_CURRENT);
											downloadView
													.setOnClickPendingIntent(
															R.id.download_app_btn,
															pendingIntent);

											notification.contentView = downloadView;
											notificationManager.notify(id,
													notification);
											// Skips the handler post below, because this
											// notification was already posted directly.
											continue;

										}

										// 添加消息更新栏
										final Message msg = handler
												.obtainMessage(0, id, 0,
														notification);
										handler.sendMessage(msg);
									}
								}
								// Ends the service after all entries are processed. A date or JSON
								// parse error jumps to the catch, which only prints the stack
								// trace.
								stopSelf();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
			// Loads the telephony identifiers before the request is built and sent.
			SystemInfo.loadTelephonyIds(context);
			// The query is appended directly, so notification_url must already end in "?" or "&".
			// The timestamp is form-encoded. Example: "1970-1-1 00:00:00" is sent as
			// "1970-1-1+00%3A00%3A00".
			final String url = push_url + "appid="
					+ AssetConfig.getInstance(context).getAppId() + "&ts="
					+ URLEncoder.encode(getLastTimestamp());
			Log.i("PushService", "do request：" + url);
			stream_task.execute(new String[] { url });

		} else {
			cancelAlarm(context, createPushIntent(context));
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.i("PushService", "onDestroy: " + getPackageName());
		super.onDestroy();
	}

	static int notifyCounter = 0;

	/**
	 * Returns the polling period in seconds. It is 3600 until a server "config" value is stored.
	 */
	static long getPushInterval(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(new String(
				"localpreferece_" + context.getPackageName()),
				MODE_PRIVATE);
		final long ret = prefs.getLong("push_message_internal", 3600L);
		Log.i("PushService", "get rate: " + ret);
		return ret;
	}

	/**
	 * Falls back to the epoch string, so a first run asks for everything and treats every entry as
	 * new.
	 */
	final String getLastTimestamp() {
		final SharedPreferences prefs = context.getSharedPreferences(new String(
				"localpreferece_" + context.getPackageName()),
				MODE_PRIVATE);
		return prefs.getString("push_message_timestamp", "1970-1-1 00:00:00");
	}

	/**
	 * commit writes synchronously, so a later getLastTimestamp in the same run already sees the
	 * new value.
	 */
	private void saveTimestamp(final String val) {
		final SharedPreferences prefs = context.getSharedPreferences(new String(
				"localpreferece_" + context.getPackageName()),
				MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("push_message_timestamp", val);
		editor.commit();
		Log.i("PushService", "save timeStamp: " + val);
	}

	private static void cancelAlarm(final Context context,
			final PendingIntent pintent) {
		final AlarmManager alarm_manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarm_manager.cancel(pintent);
		Log.i("PushService", "cancel alarm");
	}

	/**
	 * start is the delay in seconds before the first run; interval is converted from seconds to
	 * milliseconds. Example: start 10 and interval 3600 fire in 10 s, then hourly. The RTC type
	 * does not wake a sleeping device.
	 */
	static void setAlarm(final Context context, final long start,
			final long interval, final PendingIntent pintent) {
		final AlarmManager alarm_manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, (int) start);
		alarm_manager.setRepeating(AlarmManager.RTC, calendar
				.getTimeInMillis(), interval * 1000L, pintent);
		Log.i("PushService", "set alarm. start:" + start + "s. period:"
				+ interval + "s");
	}

	/**
	 * Request code 0 and a fixed action and package make every call yield an equivalent
	 * PendingIntent. That is what lets cancelAlarm and setAlarm act on the same registered alarm.
	 */
	static PendingIntent createPushIntent(final Context context) {
		final Intent intent = new Intent();
		intent.setPackage(context.getPackageName());
		intent.setAction("com.obvanex.appcloud.app_imusicapp6091.pushservice_action");
		return PendingIntent.getService(context, 0, intent, 0);
	}

	/**
	 * Push is on by default until setPushEnabled stores false.
	 */
	private static Boolean isPushEnabled(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(new String(
				"localpreferece_" + context.getPackageName()),
				MODE_PRIVATE);
		return prefs.getBoolean("push_message", true);
	}

	/**
	 * Reschedules or cancels the alarm only when the stored flag actually changes; writing the
	 * same value leaves the alarm untouched.
	 */
	public static void setPushEnabled(final Context context, final boolean val) {
		final SharedPreferences prefs = context.getSharedPreferences(new String(
				"localpreferece_" + context.getPackageName()),
				MODE_PRIVATE);
		final Boolean old = prefs.getBoolean("push_message", true);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("push_message", val);
		editor.commit();
		Log.i("PushService", "save boolean: " + val);
		if (val != old.booleanValue()) {
			updateAlarm(context);
		}
	}

	/**
	 * On the enabled path, the first poll runs 10 s from now and then at the stored interval.
	 * Otherwise, any pending alarm is cancelled.
	 */
	public static void updateAlarm(final Context context) {
		final Boolean isNetConnected = NetworkUtils.isNetworkConnected(context);
		if (AppConfig.enableCache && isNetConnected && isPushEnabled(context)) {
			PushService.setAlarm(context, 10L, getPushInterval(context),
					PushService.createPushIntent(context));
		} else {
			PushService.cancelAlarm(context, PushService.createPushIntent(context));
		}
	}

	// 报表接口
	public static void reportMessageRead(final Context mcontext,
			final String msgNotifyID, int id) {
		// The string resource id chooses the stats endpoint. buildDailyToken returns the access
		// token at index 0 and its timestamp at index 1, and both are sent with the message id as
		// form fields. The post runs in the background; its result is only logged.
		String url = AppConfig.getStatsPath(mcontext, id);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String[] dailyToken = AppConfig.buildDailyToken();
		params.add(new BasicNameValuePair("access_token", dailyToken[0]));
		params.add(new BasicNameValuePair("timestamp", dailyToken[1]));
		params.add(new BasicNameValuePair("messageid", msgNotifyID));
		PostFormTask postFormTask = new PostFormTask(mcontext, params,
				new ResultCallback() {

					@Override
					public void onResult(Object result, Object args) {
						Log.i("PushService", "post msg result =" + result.toString());
					}

				});
		postFormTask.execute(new String[] { url });
	}
}
