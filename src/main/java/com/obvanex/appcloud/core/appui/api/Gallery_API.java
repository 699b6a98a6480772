/*
 * Serves the "gallery" interface around a GalleryManager. setStyle creates the manager and applies
 * JSON to it on the UI thread; the JSON may be plain text or Base64-encoded. getPictures returns
 * the current selection and can also call a page callback with it. Preview, pause and position
 * calls go to the manager or its pictureGallery. The class also holds single-picture view state
 * (flag, index, cid) that callers set. save reads the flag and writes the selected image as a JPEG
 * into a DCIM folder named after the app label. onGotNewStyle clears and drops the manager, and
 * onDestroy stops it.
 */
package com.obvanex.appcloud.core.appui.api;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.core.appui.GalleryManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Gallery_API extends BaseApi {

	public static String TAG = "Gallery_API";
	public static String INTERFACE_NAME = "gallery";

	/* 是否预览单张图片 */
	private boolean viewSinglePicFlag = false;
	/* 预览单张图片的位置 */
	private int viewPicIndex = -1;
	/* 预览单张图片的CID */
	private int viewPicCid = -1;

	public GalleryManager mGalleryManager = null;

	public Gallery_API(AppcloudActivity appcloudActivity) {
		super(appcloudActivity);
	}

	

	// gallery
	public void setStyle(String text) {
		// The manager is created on first use and reused until onGotNewStyle sets it to null.
		if (mGalleryManager == null)
			mGalleryManager = new GalleryManager(mActivity);
		// Text that cannot be parsed in either form returns silently and leaves the manager
		// unchanged.
		final JSONObject json = parseJsonObject(text);
		if (json == null)
			return;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The JSON is turned back into text because applyJson takes a string.
				mGalleryManager.applyJson(json.toString());
			}
		});
	}

	/**
	 * 先直接解析为JSON,失败则按Base64解码后再解析.
	 * 如果都失败了,返回null
	 */
	private static JSONObject parseJsonObject(String text) {
		// Errors from Base64 decoding are caught, so the only sign that neither form parsed is a
		// null return.
		JSONObject json = JsonUtil.parseObject(text);
		if (json == null) {
			try {
				byte[] decode = Base64.decode(text, Base64.DEFAULT);
				json = JsonUtil.parseObject(new String(decode));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	public String getPictures(String params) {
		JSONObject json;
		String ret = "";
		// If params is not valid JSON, the method returns null rather than the empty string.
		try {
			json = new JSONObject(params);
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		if (json == null)
			ret = null;
		else {
			final JSONObject selectedInfo = mGalleryManager
					.getSelectedInfo();

			// When onSuccess names a function, the util API opens a javascript: URL with an empty
			// target that calls that function with the selection JSON. For example, onSuccess
			// "done" opens "javascript:done({...})". Errors from this step are swallowed.
			if (!json.isNull("onSuccess")) {
				final String callback = "javascript:"
						+ json.optString("onSuccess") + "("
						+ selectedInfo + ")";
				JSONObject openParams = new JSONObject();
				try {
					openParams.put("href", callback);
					openParams.put("target", "");
					mActivity.apiManager.util.open(openParams
							.toString());
				} catch (Exception e) {
				}
			}
			// Returns the selection as JSON text. If selectedInfo is null, the exception is
			// swallowed and the method returns "".
			try {
				ret = selectedInfo.toString();
			} catch (Exception e) {
			}
		}
		return ret;
	}

	public void preview() {
		mGalleryManager.preview();
	}

	public void pausePreview() {
		if (mGalleryManager.pictureGallery != null)
			mGalleryManager.pictureGallery.pausePreview();
	}

	/**
	 * Reports false when no pictureGallery exists yet.
	 */
	public boolean isPlaying() {
		boolean playing = false;
		if (mGalleryManager.pictureGallery == null)
			;
		else
			playing = mGalleryManager.pictureGallery.getisPlaying();
		return playing;
	}

	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public JsApi getInheritInterface(WebView webview) {
		return null;
	}

	public JsApi getNewInterface(WebView webview) {
		return null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public boolean isViewSinglePicFlag() {
		return viewSinglePicFlag;
	}

	public void setViewSinglePicFlag(boolean viewSinglePicFlag) {
		this.viewSinglePicFlag = viewSinglePicFlag;
	}

	public void setViewPicIndex(int viewPicIndex) {
		this.viewPicIndex = viewPicIndex;
	}

	public int getViewPicIndex() {
		return viewPicIndex;
	}

	public void setViewPicCid(int viewPicCid) {
		this.viewPicCid = viewPicCid;
	}

	public int getViewPicCid() {
		return viewPicCid;
	}

	/**
	 * Clears the content and hides the no-content view before dropping the manager, so the next
	 * setStyle builds a new one.
	 */
	@Override
	public void onGotNewStyle() {
		if (mGalleryManager != null) {
			mGalleryManager.clear();
			mGalleryManager.hideNoContent();
			mGalleryManager = null;
		}
	}

	/**
	 * Returns "" when there is no manager or when the lookup throws, for example when
	 * pictureGallery is null.
	 */
	public String getViewPicTitle() {
		String str = "";
		if (mGalleryManager != null) {
			try {
				str = mGalleryManager.pictureGallery.getViewPicTitle();
			} catch (Exception e) {
			}
		}
		return str;
	}

	public void onDestroy(AppcloudActivity activity) {
		super.onDestroy(activity);
		if (mGalleryManager != null) {
			mGalleryManager.stop();
		}
	}

	/**
	 * save acts only in single-picture mode; otherwise it returns without any feedback.
	 */
	public void save() {
		if (mGalleryManager == null) return;
		if (isViewSinglePicFlag() == true) {
			JSONObject item = mGalleryManager.getSelectedItem();
			String url = JsonUtil.getString(item, "url", null);
			if (url == null) {
				Toast.makeText(mActivity, "保存失败.", Toast.LENGTH_SHORT).show();
				return;
			}
			// loadImageSync blocks until the image has loaded or failed. A null bitmap means no
			// image could be obtained, and the method stops with a toast.
			Bitmap bm = ImageLoader.getInstance().loadImageSync(url);
			if (bm == null) {
				Toast.makeText(mActivity, "图片加载完毕才能保存.", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				String sdStatus = Environment.getExternalStorageState();
				if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
					Toast.makeText(mActivity, "存储设备已移除.", Toast.LENGTH_SHORT).show();
					return;
				}

				// The app label names the DCIM subfolder, which is created if it is missing.
				PackageManager pkManager = mActivity.getPackageManager();
				ApplicationInfo info = pkManager.getApplicationInfo(mActivity.getPackageName(), 0);
				String label = (String)pkManager.getApplicationLabel(info);
				
				String path = Environment.getExternalStorageDirectory().getAbsolutePath(); 
				File folderDir = new File(path + "/DCIM", label); 
				if(!folderDir.exists()) { 
					folderDir.mkdirs(); 
				}
				
				// 指定需要存储图片的路径
				File fileJPG = new File(folderDir, System.currentTimeMillis() + ".jpg"); 
				// The file name is the current time in milliseconds, so repeated saves do not
				// overwrite each other. The stream is closed only on the success path.
				OutputStream os = new FileOutputStream(fileJPG);
				bm.compress(Bitmap.CompressFormat.JPEG, 50, os); // 图片格式，质量, 输出流
				os.close();
				
				Toast.makeText(mActivity, "已保存至相册.", Toast.LENGTH_SHORT).show();
			} 
			catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "save exception: " + e.getMessage());
				Toast.makeText(mActivity, "保存失败.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Moves the manager to the given position on the UI thread. The call is ignored when there is
	 * no manager.
	 */
	public void viewSinglePic(final int position){
		if(mGalleryManager!=null){
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mGalleryManager.setPosition(position);
				}
				
			});
		}
	}
}
