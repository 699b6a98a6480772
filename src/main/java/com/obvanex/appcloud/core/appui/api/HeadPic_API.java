/*
 * Lets a page pick or take a photo, crop and upload it, and then reports the result to a script
 * callback. getInfo reads the callback name and upload path and shows a popup. The gallery choice
 * starts request 7, and the camera choice captures into a timestamped temp file as request 8.
 * onActivityResult turns either result into a Uri and sends it through mHandler to startPhotoZoom,
 * which launches CropPictureActivity as request 9. The path returned from that activity is passed
 * to the callback. mCallback, mRequestUrl and localTempImageFile carry state between these steps.
 */
package com.obvanex.appcloud.core.appui.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.Toast;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.activity.CropPictureActivity;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.CacheDirs;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.layout.PhotoPickerPopup;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadPic_API extends BaseApi {

	public static String TAG = "HeadPic_API";
	public static String INTERFACE_NAME = "headpic";

	/**
	 * This is the directory for camera captures. onTakePhoto creates it if missing, and request 8
	 * rebuilds the same path from it.
	 */
	public String tempFilePath = CacheDirs.getCacheDir(mActivity,
			CacheDirs.tempDir);
	public String localTempImageFile = "";
	private String mCallback;
	private String mRequestUrl;

	/**
	 * The crop start is delivered as a message, so startPhotoZoom runs later on the looper of the
	 * thread that created this handler, not inside onActivityResult.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Uri photoUri = (Uri) msg.obj;
			startPhotoZoom(photoUri);
		}
	};

	public HeadPic_API(AppcloudActivity appcloudActivity) {
		super(appcloudActivity);
	}

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public JsApi getInheritInterface(WebView wv) {
		return null;
	}

	public JsApi getNewInterface(WebView wv) {
		return null;
	}

	public void getInfo(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			// Missing keys default to "".
			mCallback = JsonUtil.getString(jsonObject, "callback", "");
			mRequestUrl = JsonUtil.getString(jsonObject, "upload_path", "");
			PhotoPickerPopup dialog = new PhotoPickerPopup(mActivity) {
				@Override
				public void onPickPhoto() {
					dismiss();
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					mActivity.startActivityForResult(intent, 7);
				}

				@Override
				public void onTakePhoto() {
					dismiss();
					String status = Environment.getExternalStorageState();
					if (status.equals(Environment.MEDIA_MOUNTED)) {
						try {
							// The name is kept in a field because the capture result is read back
							// by path. Request 8 rebuilds the file from tempFilePath and this
							// name, for example "<millis>.jpg".
							localTempImageFile = new Date().getTime() + ".jpg";
							File file = new File(tempFilePath);
							if (!file.exists()) {
								file.mkdirs();
							}
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							Uri photoUri = Uri.fromFile(new File(file,
									localTempImageFile));
							intent.putExtra("orientation", 0);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
							mActivity
									.startActivityForResult(
											intent,
											8);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(mActivity, "请插入内存卡", Toast.LENGTH_SHORT)
								.show();
					}
				}

			};
			// The picker is shown at the bottom centre of mLayout.
			dialog.showAtLocation(mLayout, Gravity.BOTTOM | Gravity.CENTER, 0,
					0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK are ignored for all three request codes.
		if (resultCode == Activity.RESULT_OK) {
			Message msg = new Message();
			switch (requestCode) {
			case 7:
				Uri originalUri = data.getData();
				msg.obj = originalUri;
				mHandler.sendMessage(msg);
				break;
			case 8:
				msg.obj = Uri.fromFile(new File(tempFilePath,
						localTempImageFile));
				mHandler.sendMessage(msg);
				break;
			case 9:
				// The crop activity returns a "result" string. If it is JSON, its "path" field is
				// used; otherwise the raw string is passed on. For example, {"path":"a.jpg"}
				// becomes callback('a.jpg').
				String filepath = data.getStringExtra("result");
				if (!filepath.equals(null) && !filepath.equals("")) {
					try {
						JSONObject json = new JSONObject(filepath);
						filepath = json.getString("path");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Runs the callback with the path in single quotes, then returns so the
					// failure toast is skipped.
					mBrowserDiv.runScript(AppConfig.javascriptScheme + mCallback
							+ "('" + filepath + "')");
					return;
				}
				// Reached only when the returned string is empty.
				Toast.makeText(mActivity, "上传失败", 5000).show();
			}
		}
	}

	/**
	 * The crop activity receives the image Uri typed as JPEG along with the upload URL. Its result
	 * comes back as request 9.
	 */
	public void startPhotoZoom(Uri uri) {
		// 调用剪图功能
		Intent intent = new Intent(mActivity, CropPictureActivity.class);
		intent.setDataAndType(uri, "image/jpeg");
		intent.putExtra("requesturl", mRequestUrl);
		mActivity.startActivityForResult(intent,
				9);
	}
}
