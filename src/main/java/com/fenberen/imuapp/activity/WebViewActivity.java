/*
 * Hosts a web page in a full-screen WebView for a payment or login flow, and turns what the page
 * reports through a JavaScript bridge into this activity's result code. onCreate reads the url and
 * an optional PayRequest from the starting intent and builds the layout. init then wires the
 * bridge and clients and loads the page. The page reads order fields and the cookie through bridge
 * getters, then calls processPay, processPaySimple, processLogin or closeSuccess to finish, send
 * an SMS, start a plug-in activity answered in onActivityResult, or call back into its own
 * forwardSuccess function. The cookie is held in the static MusicApplication.UAC_COOKIE, which
 * several bridge methods read or replace.
 */
package com.fenberen.imuapp.activity;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.a.a.a.a_2;
import com.a.a.a.b;
import com.fenberen.imuapp.app.MusicApplication;
import com.fenberen.imuapp.model.PayRequest;
import com.fenberen.imuapp.utils.ParseUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class WebViewActivity extends Activity {

	private WebView webView;
	private ProgressBar progressBar;
	private Activity mActivity;
	private PayRequest payRequest;
	/**
	 * Resource id handed to the plug-in intent builder; it defaults to 0 when the extra is absent,
	 * and then a result-2 payment ends with code 4.
	 */
	private int payLiteResId;
	private SmsManager sManager;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * bridge threads run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Filled by processPay when the page supplies a number; closeSuccess returns it to the caller
	 * as the MobileNumber extra.
	 */
	private String mMobileNumber = "";

	private String url;

	/**
	 * True only when a payRequest extra came with a url; it routes the back key and cancelThis
	 * through the confirm dialog.
	 */
	private boolean isPayRequest = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		RelativeLayout rootLayout = new RelativeLayout(this);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		webView = new WebView(this);
		progressBar = new ProgressBar(this);

		rootLayout.addView(webView, lp);
		// Added after the WebView so it draws on top, centred; it stays visible until
		// onPageFinished or onReceivedError hides it.
		rootLayout.addView(progressBar, lp2);

		this.setContentView(rootLayout);
		mActivity = this;

		Intent intent = getIntent();
		if (null != intent) {
			// Payment extras are read only when a url is present, so without a url isPayRequest
			// stays false.
			if (intent.hasExtra("url")) {
				url = intent.getStringExtra("url");
				payLiteResId = intent.getIntExtra("payLiteResId", 0);
				Serializable obj = intent.getSerializableExtra("payRequest");
				if (null != obj) {
					payRequest = (PayRequest) obj;
					isPayRequest = true;
				}
			}
		}

		init();
	}

	private void init() {

		sManager = SmsManager.getDefault();

		WebSettings webSetting = webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setSupportZoom(true);

		webView.clearCache(true);
		webView.clearView();

		String interfaceName = "partner4java";
		// Registered before loadUrl so the first page already sees the partner4java object.
		webView.addJavascriptInterface(new JavascriptInterface(), interfaceName);

		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());

		webView.loadUrl(url);
	}

	private void sendSMS(String destination, String scAddress, String content) {
		Log.d(getClass().toString(), "[sent msg] destination:" + destination + " content:" + content);
		if (null == sManager) {
			sManager = SmsManager.getDefault();
		}
		// Empty intent with request code 0 and flags 0; no delivery-report intent is passed below.
		PendingIntent sentIntent = PendingIntent.getActivity(mActivity, 0, new Intent(), 0);
		// A null service-centre address makes SmsManager use the device default.
		sManager.sendTextMessage(destination, scAddress, content, sentIntent, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isPayRequest) {
				cancelPayConfirm();
				return true;   // the dialog decides; the default back handling would close unpaid as result 0 (paid)
			} else {
				if (null != webView) {
					webView.destroy();
					webView = null;
				}
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (null != webView) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the plug-in request (199) is handled: plug-in result 0 maps to 0, results 1 and 2
		// map to 5, and any other value maps to 4.
		if (requestCode == 199) {
			switch (resultCode) {
			case 0:
				setResult(0, new Intent());
				finish();
				break;
			case 1:
				setResult(5, new Intent());
				finish();
				break;
			case 2:
				setResult(5, new Intent());
				finish();
				break;
			default:
				setResult(4, new Intent());
				finish();
				break;
			}
		}
	}

	/**
	 * Methods called by page script through the bridge; WebView runs them off the UI thread, which
	 * is why WebView calls are posted through mHandler.
	 */
	private final class JavascriptInterface {

		public final String getUacCookie() {
			return MusicApplication.UAC_COOKIE;
		}

		public final void cancelThis() {
			if (isPayRequest) {
				cancelPayConfirm();
			} else {
				if (null != webView) {
					webView.destroy();
					webView = null;
				}
				finish();
			}
		}

		public final void processPaySimple(String paramJson) {
			try {
				JSONObject all = new JSONObject(paramJson);

				// A non-null Cookie replaces the shared cookie before the result is read.
				if (!all.isNull("Cookie")) {
					MusicApplication.UAC_COOKIE = all.getString("Cookie");
				}

				String extra = null;
				int result = -1;
				// Result and Extra share one try: for {"Result":"abc","Extra":"x"} the parse
				// throws first, so result stays -1 and extra stays null. A missing Extra leaves an
				// already parsed result in place.
				try {
					if (!all.isNull("Result")) {
						result = Integer.valueOf(all.getString("Result"));
					}
					extra = all.getString("Extra");
				} catch (Exception e) {
					e.printStackTrace();
				}

				Intent resultIntent = new Intent();
				if (null != extra) {
					resultIntent.putExtra("Extra", extra);
				}

				setResult(result, resultIntent);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public final void processLogin(String paramJson) {
			try {
				JSONObject all = new JSONObject(paramJson);

				// The cookie is stored before Ticket is read, so a missing Ticket still updates
				// the cookie. The exception is then caught and the activity stays open with no
				// result set.
				String cookie = all.getString("Cookie");
				MusicApplication.UAC_COOKIE = cookie;

				String ticketId = all.getString("Ticket");

				Intent resultIntent = new Intent();
				resultIntent.putExtra("Ticket", ticketId);

				setResult(200, resultIntent);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public final void processPay(String resuInformation) {
			try {
				JSONObject all = new JSONObject(resuInformation);

				int result = -1;
				String note = "";
				String mobileNumber = "";
				try {
					if (!all.isNull("Result")) {
						result = Integer.valueOf(all.getString("Result"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!all.isNull("Note")) {
					note = all.getString("Note");
				}
				if (!all.isNull("MobileNumber")) {
					mobileNumber = all.getString("MobileNumber");
				}
				if (!all.isNull("Cookie")) {
					MusicApplication.UAC_COOKIE = all.getString("Cookie");
				}

				if (null != note && note.length() > 0) {
					Toast.makeText(mActivity, note, Toast.LENGTH_LONG).show();
				}
				if (null != mobileNumber && mobileNumber.length() > 0) {
					mMobileNumber = mobileNumber;
				}
				// 0 tells the page about success directly, 1 sends an SMS first, 2 hands off to
				// the payment plug-in, and any other value reports the page's exId and exDesc back
				// to it.
				if (result == 0) {
					mHandler.post(new Runnable() {

						public void run() {
							if (null != webView) {
								webView.loadUrl("javascript:forwardSuccess(0,'')");
							}
						}
					});
				} else if (result == 1) {
					// These keys are read outside the inner try, so a missing one throws to the
					// outer catch, which finishes with code 4.
					String smsDestination = all.getString("SmsDestination");
					String smsContent = all.getString("SmsContent");
					try {
						// sendTextMessage throws on an empty destination or content, which reports
						// 4 to the page instead of 1.
						sendSMS(smsDestination, null, smsContent);
						mHandler.post(new Runnable() {

							public void run() {
								if (null != webView) {
									webView.loadUrl("javascript:forwardSuccess(1,'')");
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.post(new Runnable() {

							public void run() {
								if (null != webView) {
									webView.loadUrl("javascript:forwardSuccess(4,'')");
								}
							}
						});
					}
				} else if (result == 2) {
					// A null order from ParseUtil, or no plug-in resource id, ends the activity
					// with code 4. Otherwise the plug-in's answer arrives in onActivityResult
					// under request 199.
					a_2 orderInfo = ParseUtil.parseOrderInfo(all);

					if (null != orderInfo) {

						b payLite = new b();

						if (payLiteResId <= 0) {
							Toast.makeText(mActivity, "未导入翼支付插件apk，无法使用翼支付功能。", Toast.LENGTH_SHORT).show();
							Intent resultIntent = new Intent();
							setResult(4, resultIntent);
							finish();
						} else {
							Intent callLiteIntent = payLite.a(orderInfo, payLiteResId, mActivity);
							// If the builder returns null, nothing further happens and the page
							// stays open.
							if (null != callLiteIntent) {
								startActivityForResult(callLiteIntent, 199);
							}
						}
					} else {
						Toast.makeText(mActivity, "数据解析有误，支付失败！", Toast.LENGTH_SHORT).show();
						Intent resultIntent = new Intent();
						setResult(4, resultIntent);
						finish();
					}

				} else {
					int exId = 0;
					String exDesc = "";
					if (!all.isNull("exId")) {
						// A non-numeric exId throws to the outer catch, finishing with 4 instead
						// of informing the page.
						exId = Integer.valueOf(all.getString("exId"));
					}
					if (!all.isNull("exDesc")) {
						exDesc = all.getString("exDesc");
					}

					// escape the description so it stays inside the JS string literal
					String safeDesc = exDesc.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
							.replace("\r", "\\r");
					// Example: exId 7 and exDesc it's produce the call forwardSuccess(7,'it\'s').
					if (null != webView) {
						webView.loadUrl("javascript:forwardSuccess(" + exId + ",'" + safeDesc + "')");
					}
				}

			} catch (Exception e) {
				// Any JSON or parsing failure outside the inner catches ends the payment with code
				// 4.
				e.printStackTrace();
				setResult(4);
				finish();
			}
		}

		/**
		 * The page picks the result code itself; a non-empty param also replaces the shared
		 * cookie.
		 */
		public final void closeSuccess(int result, String param) {
			Intent resultIntent = new Intent();
			if (null != mMobileNumber && mMobileNumber.length() > 0) {
				resultIntent.putExtra("MobileNumber", mMobileNumber);
			}
			if (null != param && param.length() > 0) {
				MusicApplication.UAC_COOKIE = param;
			}
			setResult(result, resultIntent);
			finish();
		}

		public final void closeSuccess(int result) {
			Intent resultIntent = new Intent();
			if (null != mMobileNumber && mMobileNumber.length() > 0) {
				resultIntent.putExtra("MobileNumber", mMobileNumber);
			}
			setResult(result, resultIntent);
			finish();
		}

		public final void webPrint(String message) {
			try {
				Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public final String getImsi() {
			String result = null;

			try {
				if (null != payRequest) {
					// Any exception, such as getIdentifiedData returning null, is caught and
					// yields null.
					result = payRequest.getIdentifiedData().getData();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		public final String getImsiType() {
			String result = null;

			try {
				if (null != payRequest) {
					// String concatenation turns the data type into text, for example 1 becomes
					// "1".
					result = payRequest.getIdentifiedData().getDataType() + "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		public final String getMobileNum() {
			// Each getter returns null when no PayRequest was passed in.
			return null != payRequest ? payRequest.getMobileNum() : null;
		}

		public final String getSongId() {
			return null != payRequest ? payRequest.getSongId() : null;
		}

		public final String getSongDescription() {
			return null != payRequest ? payRequest.getSongDescription() : null;
		}

		public final String getProductId() {
			return null != payRequest ? payRequest.getProductId() : null;
		}

		public final String getCpId() {
			return null != payRequest ? payRequest.getCpId() : null;
		}

		public final String getOrderId() {
			return null != payRequest ? payRequest.getOrderId() : null;
		}

		public final String getOperate() {
			return null != payRequest ? payRequest.getOperate() : null;
		}

		public final String getTimestamp() {
			return null != payRequest ? payRequest.getTimestamp() : null;
		}

		public final String getSig() {
			return null != payRequest ? payRequest.getSig() : null;
		}

		public final String getProductQuantity() {
			return null != payRequest ? payRequest.getProductQuantity() : null;
		}

		/**
		 * 已花费金额
		 */
		public final String getConsumedAmount() {
			return null != payRequest ? payRequest.getConsumedAmount() : null;
		}

		public final String getSubProduct() {
			return null != payRequest ? payRequest.getSubProduct() : null;
		}

		public final String getPortType() {
			return null != payRequest ? payRequest.getPortType() : null;
		}

		public final String getSubPortType() {
			return null != payRequest ? payRequest.getSubPortType() : null;
		}

		public final void showProgressBar() {
			// The extra thread only posts to mHandler, so the visibility change itself happens on
			// the UI thread.
			new Thread() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {

						public void run() {
							if (progressBar != null) {
								progressBar.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			}.start();
		}

		public final void hideProgressBar() {
			new Thread() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {

						public void run() {
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
						}
					});
				}
			}.start();
		}

	}

	/**
	 * Confirming returns code 3 and destroys the WebView before finishing; declining only closes
	 * the dialog and leaves the payment page open.
	 */
	private void cancelPayConfirm() {
		Builder builder = new Builder(mActivity);
		builder.setTitle("提示");
		builder.setMessage("确定放弃本次支付？");
		builder.setPositiveButton("确定", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setResult(3);

				if (null != webView) {
					webView.destroy();
					webView = null;
				}

				finish();
			}
		});
		builder.setNegativeButton("取消", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Not cancelable, so the user must pick one of the two buttons.
		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	class MyWebViewClient extends WebViewClient {
		/**
		 * Every link opens inside this same WebView rather than an external browser.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			progressBar.setVisibility(View.GONE);
			Toast.makeText(mActivity, "网页加载出错！" + failingUrl, Toast.LENGTH_LONG).show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			try {
				handler.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Builder builder = new Builder(mActivity);
			builder.setTitle("提示");
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			builder.setCancelable(false);
			builder.create();
			builder.show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

			Builder builder = new Builder(mActivity);
			builder.setTitle("提示");
			// message确定按钮|取消按钮|message
			String positive = "确认";
			String nagative = "取消";
			if (null != message) {
				// The message "Pay|Back|Continue?" yields buttons Pay and Back with text
				// Continue?. With fewer than three parts the defaults and the whole message are
				// used, and parts beyond the third are ignored.
				String split[] = message.split("\\|");
				if (split.length > 2) {
					positive = split[0];
					nagative = split[1];
					message = split[2];
				}
			}
			builder.setMessage(message);
			builder.setPositiveButton(positive, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			// The cancel choice sits on the neutral button but still calls cancel, so script sees
			// false.
			builder.setNeutralButton(nagative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			builder.setCancelable(false);
			builder.create();
			builder.show();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			// Prompts keep WebView's default handling.
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

	}
}
