/*
 * Exposes page-layout operations to JavaScript under the name "layout", taking JSON strings as
 * input. Toolbar and button calls accept either one JSON object or an array of them, normalize to
 * an array and pass it to the activity's nodeProcessor.layoutStyle. Background and dialog calls
 * build helper objects and run them on the activity's UI thread. The navigation methods delegate
 * to the activity or start AppMain. The cached helpers are dropped on onGotNewStyle and onDestroy.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.AppMain;
import com.obvanex.appcloud.core.appui.BackgroundStyler;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.popup.ShowDialogHandler;
import com.obvanex.appcloud.core.popup.TipToast;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * js调用window.layout.*的接口，用于管理应用窗口的界面样式和小对话框
 */
public class UI_API extends BaseApi {

	public static String TAG = UI_API.class.getSimpleName();
	public static String INTERFACE_NAME = "layout";
	private ShowDialogHandler mShowDialog;
	private TipToast mTipDialog;

	public UI_API(AppcloudActivity activity) {
		super(activity);
	}

	/**
	 * 设置HTML5 app页面的导航栏按钮信息
	 * @param json
	 *            描述按钮所在的位置、文字内容、语义功能、对应的js脚本
	 */
	public void setToolbar(final String json) {
		/* 转成json对象 */
		JSONArray buttonDatas = null;
		// The array parse is tried first; a single object such as {"viewId":3} fails here and is
		// wrapped into a one-element array below. Input that parses as neither returns silently.
		try {
			buttonDatas = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (buttonDatas == null) {
			JSONObject buttonData = null;
			try {
				buttonData = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (buttonData == null) {
				return;
			}

			buttonDatas = new JSONArray();
			buttonDatas.put(buttonData);
		}

		mActivity.nodeProcessor.layoutStyle.loadNodeLayoutAsync(buttonDatas);
	}

	/**
	 * 修改页面按钮的对应操作方法
	 * 
	 * @param json
	 */
	public void setButton(final String json) {
		Log.i(TAG, "setButton:" + json);
		JSONArray buttonDatas = null;// 数组
		try {
			buttonDatas = new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (buttonDatas == null) {
				JSONObject buttonData = null;
				try {
					buttonData = new JSONObject(json);
					buttonDatas = new JSONArray();
					buttonDatas.put(buttonData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (buttonDatas != null) {
			mActivity.nodeProcessor.layoutStyle.updateButtons(buttonDatas);
		}
	}
	
	/**
	 * 读取页面按钮的信息
	 * 
	 * @param json
	 */
	public String getButton(String json) {
		JSONObject btnData = null;
		try {
			btnData = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Input that is not a JSON object returns an empty string to the caller.
		if(btnData == null){
			return "";
		}
		return mActivity.nodeProcessor.layoutStyle.collectProps(btnData);
	}
	
	private BackgroundStyler mAppBackground = null;
	/**
	 * 设置应用HTML5 app页面背景图片、背景颜色
	 * @param json
	 */
	public void setBackground(final String json){
		// The styler is created lazily on the calling thread and reused by later calls. onDestroy
		// nulls it, so a later call would create a new one.
		if(mAppBackground == null){
			mAppBackground = new BackgroundStyler(mActivity);
		}
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAppBackground.applyJson(json);
			}
		});
	}

	/**
	 * 触发ui提示框
	 * @param json
	 */
	public void setDialog(final String json) {
		JSONObject info = null;
		try {
			info = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (info != null) {
			// A missing "type" falls back to alertSuffix, so such JSON shows the toast. A type
			// matching neither suffix shows nothing.
			String type = JsonUtil.getString(info, "type", AppConfig.alertSuffix);
			if (type.equals(AppConfig.confirmSuffix)) {
				mShowDialog = new ShowDialogHandler(mActivity);
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mShowDialog.handle(json);
					}
				});
			} else if (type.equals(AppConfig.alertSuffix)) {
				mTipDialog = new TipToast(mActivity);
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						mTipDialog.show(json);
					}
				});
			}
		}
	}

	/**
	 * 返回键调用
	 */
	public void goBack() {
		// Simulates a back-key press by calling the activity's key handler with a null KeyEvent.
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}
	
	/**
	 * 返回到窗口
	 */
	public void goBackToWindow() {
		mActivity.returnToWindow();
	}

	/**
	 * 返回到主窗口
	 */
	public void goBackToMain() {
		Intent intent = new Intent();
		intent.setClass(mActivity, AppMain.class);
		// With CLEAR_TOP and SINGLE_TOP, an AppMain already in the task has the activities above
		// it closed and is reused, not recreated.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	/**
	 * Both factory methods return null, so this API provides no extra JsApi object per WebView.
	 */
	public JsApi getInheritInterface(WebView webView) {
		return null;
	}

	public JsApi getNewInterface(WebView webView) {
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void onGotNewStyle() {
		super.onGotNewStyle();
		if(mTipDialog != null){
			mTipDialog = null;
		}
		if(mShowDialog != null){
			mShowDialog = null;
		}
	}
	
	/**
	 * Reuses setButton for the title text. For example, setTitle("Home") sends
	 * [{"context":typeCode1,"viewId":3,"text":"Home"}], and a null title becomes "".
	 */
	public void setTitle(final String title){
		String newTitle = title;
		if(newTitle == null){
			newTitle = "";
		}
		JSONArray jsons = null;
		JSONObject item = new JSONObject();
		try {
			item.put("context", AppConfig.typeCode1);
			// 3 为标题栏文字的 viewId
			item.put("viewId", 3);
			item.put("text", newTitle);
			jsons = new JSONArray();
			jsons.put(item);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(jsons != null){
			setButton(jsons.toString());
		}
	}
	
	@Override
	public void onDestroy(AppcloudActivity activity) {
		super.onDestroy(activity);
		// Releases the dialog and background helpers so they do not keep references to the
		// destroyed activity.
		mTipDialog = null;
		mShowDialog = null;
		mAppBackground = null;
	}
}
