/*
 * Shows Android alert dialogs on behalf of page script and reports button presses back to it by
 * function name. Each show method builds an AlertDialog.Builder on the activity last passed to
 * getInstance. It sets the title and message only when they are non-null, wires each button to
 * callJs with a script function name, and shows the dialog at once. The activity is a static field
 * shared by the singleton and the static methods, so getInstance must have been called before any
 * dialog or callJs is used.
 */
package com.obvanex.appcloud.core.popup;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.app_imusicapp6091.R;

import org.json.JSONObject;

/**
 * MessageBox 便捷的对话框形式提示消息的工具类
 */
public final class DialogHelper {
	/**
	 * The single shared helper, created lazily and never replaced.
	 */
	private static DialogHelper instance;
	/**
	 * Replaced on every getInstance call, so every dialog opens on the most recently supplied
	 * activity, including dialogs from the static methods.
	 */
	private static AppcloudActivity activity;

	public static DialogHelper getInstance(AppcloudActivity activityTemp) {
		if (instance == null) {
			instance = new DialogHelper();
		}
		activity = activityTemp;
		return instance;
	}

	/**
	 * 只带确定按钮的提示框 点击确定后执行相应callback
	 * 
	 * @param title
	 *            标题
	 * @param message
	 *            消息内容
	 * @param callbackName
	 *            点击确定后执行的回调函数名
	 */
	public void showAlert(String title, String message,
			final String callbackName) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		if (title != null) {
			alertDialog.setTitle(title);
		}
		if (message != null) {
			alertDialog.setMessage(message);
		}

		// R.string.sure labels the only button. A null callbackName makes the click just close the
		// dialog, since callJs ignores null.
		alertDialog.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callJs(callbackName);
					}
				});
		alertDialog.create().show();
	}

	/**
	 * 带确定跟取消的提示框 点击取消或确定后分别执行相应callback
	 * 
	 * @param title
	 *            标题
	 * @param message
	 *            消息内容
	 * @param okCallback
	 *            点击确定后执行的回调函数名
	 * @param cancelCallback
	 *            点击取消后执行的回调函数名
	 */
	public void showConfirm(String title, String message,
			final String okCallback, final String cancelCallback) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		if (title != null) {
			alertDialog.setTitle(title);
		}
		if (message != null) {
			alertDialog.setMessage(message);
		}
		alertDialog.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callJs(okCallback);
					}
				});
		// Cancel runs its own callback, so the page can tell the two buttons apart by the function
		// that gets called.
		alertDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callJs(cancelCallback);
					}
				});
		alertDialog.create().show();
	}

	/**
	 * 自定义按钮的确认按钮,当按钮为空时使用默认值（确认，取消两个按钮）
	 * 
	 * @param title
	 *            标题
	 * @param message
	 *            消息内容
	 * @param positiveButtonText
	 *            确定按钮的文字
	 * @param negativeButtonText
	 *            取消按钮的文字
	 * @param cancelCallback
	 *            点击取消后执行的回调函数名
	 * @param okCallback
	 *            点击确定后执行的回调函数名
	 */
	public void showCustomConfirm(String title, String message,
			String positiveButtonText, String negativeButtonText,
			final String okCallback, final String cancelCallback) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		if (title != null) {
			alertDialog.setTitle(title);
		}
		if (message != null) {
			alertDialog.setMessage(message);
		}
		// Null button texts fall back to the localized sure and cancel strings, read from the
		// current activity.
		if (positiveButtonText == null) {
			positiveButtonText = activity.getString(R.string.sure);
		}
		if (negativeButtonText == null) {
			negativeButtonText = activity.getString(R.string.cancel);
		}
		alertDialog.setPositiveButton(positiveButtonText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callJs(okCallback);
					}
				});
		alertDialog.setNegativeButton(negativeButtonText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callJs(cancelCallback);
					}
				});
		alertDialog.create().show();
	}

	/**
	 * 不带按钮的提示框
	 * 
	 * @param title
	 *            对话框标题
	 * @param message
	 *            对话框内容
	 */
	public static void showMessage(final String title, final String message) {
		// No buttons are set, so this dialog calls back to no script and is left for the user to
		// dismiss, for example with the back key.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		if (title != null) {
			alertDialog.setTitle(title);
		}
		if (message != null) {
			alertDialog.setMessage(message);
		}
		alertDialog.create().show();
	}

	/**
	 * 不带按钮的提示框，显示前执行callback
	 * 
	 * @param title
	 *            对话框标题
	 * @param message
	 *            对话框内容
	 * @param callbackName
	 *            要执行的回调函数名
	 */
	public static void showMessageAndRun(final String title,
			final String message, String callbackName) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		if (title != null) {
			alertDialog.setTitle(title);
		}
		if (message != null) {
			alertDialog.setMessage(message);
		}
		// The callback runs as the dialog is built, not on a user action, because the dialog has
		// no buttons.
		callJs(callbackName);
		alertDialog.create().show();
	}

	/**
	 * 自定义确认按钮的提示框，点击确定后执行回调函数
	 * 
	 * @param title
	 *            标题
	 * @param message
	 *            消息内容
	 * @param okButtonText
	 *            确定按钮上的文字,传入null时使用默认值（确定）
	 * @param okCallback
	 *            点击确定后执行的回调函数名
	 */
	public void showAlertWithOk(String title, String message,
			String okButtonText, final String okCallback) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		if (title != null) {
			alertDialog.setTitle(title);
		}
		if (message != null) {
			alertDialog.setMessage(message);
		}
		// This is the same fallback as in showCustomConfirm, applied to the single button.
		if (okButtonText == null) {
			okButtonText = activity.getString(R.string.sure);
		}
		alertDialog.setPositiveButton(okButtonText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callJs(okCallback);

					}
				});
		alertDialog.create().show();
	}

	/**
	 * Turns a script function name into a javascript: link and hands it to the activity's
	 * util.open as JSON. For example, "onOk" gives {"href":"javascript:onOk()","target":""}. The
	 * function is always called with no arguments. A null name does nothing, and any exception
	 * from building or opening the link is only printed.
	 */
	public static void callJs(String callback) {
		if (callback != null) {
			String href = "javascript:" + callback + "()";
			JSONObject temp = new JSONObject();
			try {
				temp.put("href", href);
				temp.put("target", "");
				activity.apiManager.util.open(temp.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
