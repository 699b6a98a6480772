/*
 * Receives share requests from JavaScript as JSON and turns them into a call to SocialShare.share.
 * setContent parses the text fields, per-platform id/appSecret maps and optional image, music and
 * video media into instance fields. It then fetches a thumbnail from ImageCache or downloads it
 * with AsyncImageLoader. After that it posts a message to a Handler, whose handleMessage reads
 * those fields and opens the share board unless one is already showing. Because the fields persist
 * between calls, values from an earlier request stay in place when a later one leaves them out.
 */
package com.obvanex.appcloud.core.appui.api;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.media.UMusic;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.core.appui.clazz.JsApi;
import com.obvanex.appcloud.network.AsyncCallbacks;
import com.obvanex.appcloud.network.AsyncImageLoader;
import com.obvanex.appcloud.util.AppConfig;
import com.obvanex.appcloud.util.ImageCache;
import com.obvanex.appcloud.util.JsonUtil;
import com.obvanex.appcloud.util.SocialShare;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * js调用window.uMengShare.*的接口
 */
public class UmengShare_API extends BaseApi {
	public static final String TAG = "ShareWX_API";

	public static final String DESCRIPTOR = "com.umeng.share";

	public static final int CHOICE_SHARE_WEIXIN = 0;
	public static final int CHOICE_SHARE_FRIENDS = 1;
	public static final int CHOICE_SHARE_QQZONE = 2;
	public static final int CHOICE_SHARE_SINAWEIBO = 3;
	public static final int CHOICE_SHARE_TXWEIBO = 4;
	public static final int CHOICE_SHARE_RENREN = 5;
	public static final int CHOICE_SHARE_MORE = 6;
	/**
	 * A single static controller shared by every instance, obtained once when the class loads,
	 * keyed by DESCRIPTOR.
	 */
	public static final UMSocialService mController = UMServiceFactory.getUMSocialService(DESCRIPTOR, RequestType.SOCIAL);

	public SocializeConfig mConfig;
	private String mShareMessage = "";
	private String mShareTitle = "";
	private String mContentUrl = "";
	/**
	 * Written by setContent on a cache hit and by the loader callback after a download.
	 */
	Bitmap thumb = null;
	public String mWX_appID = "";
	public String mImageUrl = "";

	private int shareType = 0;
	private String downloadUrl = "";

	private UMImage umImage;
	private UMusic uMusic;
	private UMVideo umVideo;

	/**
	 * Filled from the wx_json, qq_map and sina_json blocks. They are never cleared, so a later
	 * request without a block keeps the earlier entries.
	 */
	private HashMap<String, String> wx_map = new HashMap<String, String>();
	private HashMap<String, String> qq_map = new HashMap<String, String>();
	private HashMap<String, String> sina_map = new HashMap<String, String>();

	private int mChoice = -1;

	private String mCallbackJsFun;

	public UmengShare_API(AppcloudActivity activity) {
		super(activity);
	}

	public JsApi getInheritInterface(WebView webview) {
		return null;
	}

	public JsApi getNewInterface(WebView webview) {
		return null;
	}

	public static final String INTERFACE_NAME = "uMengShare";

	@Override
	public String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public void setContent(String json) {
		if (AppConfig.debugMode) {
			Toast.makeText(mActivity, "share()", Toast.LENGTH_SHORT).show();
		}
		// A null or empty string returns before any state is changed.
		if (json == null || json.length() <= 0) {
			return;
		}
		Log.i("temp", "share json length = " + json.length());
		try {
			JSONObject js = new JSONObject(json);
			mShareMessage = JsonUtil.getString(js, "message", "");
			mShareTitle = JsonUtil.getString(js, "title", "");
			mContentUrl = JsonUtil.getString(js, "url", "");
			downloadUrl = JsonUtil.getString(js, "downloadurl", "");
			mImageUrl = JsonUtil.getString(js, "img_url", "");
			mCallbackJsFun = JsonUtil.getString(js, "callback_fun", "");

			// Share type defaults to 0 when "type" is absent.
			shareType = JsonUtil.getInt(js, "type", 0);

			// Each platform block is parsed in its own try, so a missing block or key skips only
			// that platform, not the whole share.
			try {
				JSONObject wx = JsonUtil.getChildJSONObject(js, "wx_json");
				wx_map.put("id", wx.getString("id"));
				wx_map.put("appSecret", wx.getString("appSecret"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				JSONObject qq = JsonUtil.getChildJSONObject(js, "qq_json");
				qq_map.put("id", qq.getString("id"));
				qq_map.put("appSecret", qq.getString("appSecret"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				JSONObject sina = JsonUtil.getChildJSONObject(js, "sina_json");
				sina_map.put("id", sina.getString("id"));
				sina_map.put("appSecret", sina.getString("appSecret"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 构造图片分享内容
			umImage = new UMImage(mActivity, mImageUrl);
			// The image object is always rebuilt from img_url, even when it is empty.
			umImage.setThumb(mImageUrl);
			umImage.setTitle(mShareTitle);

			// If musiccontent or its play_url is missing, the exception leaves uMusic at its
			// previous value, which is null on first use.
			try {
				JSONObject mc = JsonUtil.getChildJSONObject(js, "musiccontent");
				uMusic = new UMusic(mc.getString("play_url"));
				uMusic.setAuthor(mc.getString("author"));
				uMusic.setTitle(mc.getString("title"));
				uMusic.setThumb(mImageUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				JSONObject vc = JsonUtil.getChildJSONObject(js, "videocontent");
				// The video URL comes from the top-level "url"; only the title is read from
				// videocontent.
				umVideo = new UMVideo(mContentUrl);
				umVideo.setTitle(vc.getString("title"));
				umVideo.setThumb(mImageUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A cached bitmap for the same URL skips the download and shares at once.
			thumb = ImageCache.getInstance(mActivity).get(mImageUrl);
			if (thumb == null) {
				mActivity.apiManager.loadingBar.showLoadingBar();
				// The third argument is always true here, since this branch runs only when thumb
				// is null.
				new AsyncImageLoader(mActivity, mImageUrl, (thumb == null), 315, 315, Boolean.valueOf(true), new AsyncCallbacks.ResultCallback() {
					@Override
					public void onResult(Object element, Object key) {
						mActivity.apiManager.loadingBar.hideLoadingBar();
						// On success the bitmap is cached under its URL, so the next share of that
						// image skips the download. On failure the share still goes ahead without
						// a thumbnail.
						if (element != null) {
							thumb = (Bitmap) element;
							ImageCache.getInstance(mActivity).put(mImageUrl, thumb);
							dispatchShare();
						} else {
							thumb = null;
							dispatchShare();
						}
					}
				}).execute(new String[]{mImageUrl});
			} else {
				dispatchShare();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sharing goes through the handler, so it runs on the looper of the thread that constructed
	 * this object rather than on the loader's callback thread.
	 */
	final void dispatchShare() {
		handler.sendEmptyMessage(0);
	}

	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// While a share board is already open, further dispatches are dropped, so repeated
			// calls do not stack boards.
			if(!SocialShare.shareBoardShowing){
				SocialShare.share(mActivity, mShareMessage, mShareTitle, mImageUrl,
						mContentUrl, downloadUrl, umImage, uMusic, umVideo, shareType, mCallbackJsFun, mBrowserDiv,wx_map,qq_map);	
			}
		}
	};

	public void openUserCenter() {
		// Opens the user center through the shared static controller.
		mController.openUserCenter(mActivity, 16);
	}

}
