/*
 * Configures the Umeng social SDK for one share and opens its share board. share takes app
 * credentials from the manifest meta-data or from the wb and qq maps, and builds one content
 * object per platform with media chosen by shareType. It then registers each platform's handler,
 * orders the platforms and opens the board. Results come back to listeners that call the page's
 * script function on success and show toasts. The service, web container and callback name are
 * static, so each call replaces those of the previous share, and the listeners read whatever
 * values are current.
 */
package com.obvanex.appcloud.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.media.UMusic;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import com.obvanex.appcloud.core.layout.WebContainerLayout;

import java.io.File;
import java.util.HashMap;

/**
 * 分享功能实现
 */
public final class SocialShare {
	/**
	 * Fetched again on every share. The result listener also uses it to clear listeners.
	 */
	public static UMSocialService socialService = null;

	/**
	 * Receives the success script call, and is set from webContainer on each share.
	 */
	public static WebContainerLayout webView = null;

	/**
	 * Replaced only by a non-empty value, so a share without a callback name reuses the previous
	 * one.
	 */
	public static String jsCallback;

	/**
	 * True between the share board's onShow and onDismiss events.
	 */
	public static boolean shareBoardShowing = false;

	/**
	 * 分享操作函数。<br>
	 * 微信和微信朋友圈可分享视频、音频、图片类型
	 * 
	 * @param shareContent
	 *            分享的内容
	 * @param shareTitle
	 *            分享的标题
	 * @param shareImage
	 *            分享的图片地址
	 * @param shareUrl
	 *            分享的链接地址
	 * @param description
	 *            分享内容的描述
	 * @param uriImage
	 *            分享的图片
	 * @param musicByte
	 *            分享的音频
	 * @param videoByte
	 *            分享的视频
	 * 
	 * @param shareType
	 *            分享的内容类型
	 * @param jsCallbackValue
	 *            回调函数
	 * 
	 * @param qq
	 *            QQ后台的相关参数
	 * @param wb
	 *            微信后台的相关参数
	 */
	public static void share(Context context, String shareContent,
			String shareTitle, String shareImage, String shareUrl,
			String description, final UMImage uriImage,
			final UMusic musicByte, final UMVideo videoByte, int shareType,
			String jsCallbackValue, WebContainerLayout webContainer,
			HashMap<String, String> wb, HashMap<String, String> qq) {
		// Turns on the SDK's own logging.
		Log.LOG = true;
		// 获取Application的信息来加载基本信息.
		ApplicationInfo appInfo = null;
		String appID = null;
		String appSecret = null;

		String tencentAppId = "";
		String tencentAppKey = "";

		android.util.Log.i("umeng version : ", "4.1.0140902");
		// 读出应用的meta-data信息
		try {
			context.getPackageName();
			// The meta-data supplies the default credentials. If the package cannot be looked up,
			// a failure toast is shown and nothing is shared.
			appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
			Toast.makeText(context, "启动分享失败 ", 1000).show();
			return;
		}
		appID = appInfo.metaData.getString("weixinappid");
		appSecret = appInfo.metaData.getString("weixinsecret");
		// A non-empty wb map with a non-empty id overrides both WEIXIN credentials. An empty map
		// keeps the meta-data values.
		if (!wb.isEmpty()
				&& !wb.get("id").equals("")) {
			appID = wb.get("id");
			appSecret = wb.get("appSecret");
		}

		tencentAppId = appInfo.metaData.getString("qqappid");
		tencentAppKey = appInfo.metaData.getString("qqappkey");
		// The qq map overrides the QQ and QZONE credentials in the same way.
		if (!qq.isEmpty() && !qq.isEmpty()
				&& !qq.get("id").equals("")) {
			tencentAppId = qq.get("id");
			tencentAppKey = qq.get("appSecret");
		}
		if (jsCallbackValue != null && !jsCallbackValue.equals("")) {
			jsCallback = jsCallbackValue;
		}
		webView = webContainer;
		socialService = UMServiceFactory.getUMSocialService("com.umeng.share");

		// The default share text is the content and the description joined by two spaces.
		socialService.setShareContent(shareContent + "  " + description);
		socialService.setShareMedia(null);
		socialService.getConfig().removePlatform(SHARE_MEDIA.DOUBAN);
		socialService.setAppWebSite(SHARE_MEDIA.RENREN, shareUrl);
		// Missing or empty WEIXIN credentials drop both WEIXIN platforms from the board instead of
		// registering their handlers.
		if (appID == null || "".equals(appID) || appSecret == null
				|| "".equals(appSecret)) {
			socialService.getConfig().removePlatform(SHARE_MEDIA.WEIXIN);
			socialService.getConfig().removePlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
		} else {
			// 添加微信的参数
			UMWXHandler wxHandler = new UMWXHandler(context, appID, appSecret);
			wxHandler.addToSocialSDK();
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			weixinContent.setShareContent(shareContent);
			weixinContent.setTitle(shareTitle);
			weixinContent.setTargetUrl(shareUrl);
			// 视频 音频 图片
			switch (shareType) {
			case 1:// 视频
				weixinContent.setShareMedia(videoByte);
				break;
			case 2:// 音频
				weixinContent.setShareMedia(musicByte);
				break;
			case 3:
			case 4:// 图片
				weixinContent.setShareImage(uriImage);
				break;
			}

			socialService.setShareMedia(weixinContent);
			// 支持微信朋友圈
			UMWXHandler wxCircleHandler = new UMWXHandler(context, appID,
					appSecret);
			wxCircleHandler.setToCircle(true);
			wxCircleHandler.addToSocialSDK();
			CircleShareContent circleMedia = new CircleShareContent();
			circleMedia.setShareContent(shareContent);
			// The circle content uses shareContent as its title, not shareTitle.
			circleMedia.setTitle(shareContent);
			circleMedia.setTargetUrl(shareUrl);
			switch (shareType) {
			case 1:
				circleMedia.setShareMedia(videoByte);
				break;
			case 2:
				circleMedia.setShareMedia(musicByte);
				break;
			case 3:
			case 4:// 图片
				circleMedia.setShareImage(uriImage);
				break;
			}
			socialService.setShareMedia(circleMedia);
		}
		// 添加QQ支持
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler((Activity) context,
				tencentAppId, tencentAppKey);
		qqSsoHandler.addToSocialSDK();
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setTargetUrl(shareUrl);
		qqShareContent.setTitle(shareTitle);
		qqShareContent.setShareContent(shareContent);
		switch (shareType) {
		case 1:
			qqShareContent.setShareMedia(videoByte);
			break;
		case 2:
			qqShareContent.setShareMedia(musicByte);
			break;
		case 3:
		case 4:// 图片
			qqShareContent.setShareImage(uriImage);
			break;
		}
		socialService.setShareMedia(qqShareContent);

		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler((Activity) context,
				tencentAppId, tencentAppKey);
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setTargetUrl(shareUrl);
		qzone.setTitle(shareTitle);
		qzone.setShareContent(shareContent);

		switch (shareType) {
		case 1:// 视频
			qzone.setShareMedia(videoByte);
			break;
		case 2:// 音频
			qzone.setShareMedia(musicByte);

			break;
		// The QZONE image comes from the ImageCache file for shareImage rather than from uriImage.
		// The ImageCache instance is obtained before the static getCacheFile lookup.
		case 3:
		case 4:// 图片
			// 从缓存中获取图片
			ImageCache.getInstance(context);
			File cacheFile = ImageCache.getCacheFile(shareImage);

			UMImage umImage = new UMImage(context, cacheFile);
			qzone.setShareImage(umImage);
			break;
		}
		socialService.setShareMedia(qzone);

		qZoneSsoHandler.addToSocialSDK();

		SmsHandler smsHandler = new SmsHandler();
		smsHandler.addToSocialSDK();

		TencentWBSsoHandler tencentWbSsohandler = new TencentWBSsoHandler();
		TencentWbShareContent tencentWbContent = new TencentWbShareContent();

		tencentWbContent.setShareContent(shareContent);
		// For music and images, the TENCENT text has the URL appended with no separator; for
		// example, content "hi" and URL "u" give "hiu".
		switch (shareType) {
		case 1:
			tencentWbContent.setShareMedia(videoByte);
			break;
		case 2:
			tencentWbContent.setShareContent(shareContent + shareUrl);
			tencentWbContent.setShareMedia(musicByte);
			break;
		case 3:
		case 4:// 图片
			tencentWbContent.setShareImage(uriImage);
			tencentWbContent.setShareContent(shareContent + shareUrl);
			break;
		}
		tencentWbContent.setTargetUrl(shareUrl);
		tencentWbContent.setTitle(shareTitle);
		socialService.setShareMedia(tencentWbContent);
		tencentWbSsohandler.addToSocialSDK();

		SinaSsoHandler sinaSsoHandler = new SinaSsoHandler();
		SinaShareContent sinaShareContent = new SinaShareContent();
		sinaShareContent.setShareContent(shareContent);
		sinaShareContent.setTargetUrl(shareUrl);
		sinaShareContent.setTitle(shareTitle);
		// The SINA text instead separates the URL with three spaces for music and images.
		switch (shareType) {
		case 1:
			sinaShareContent.setShareMedia(videoByte);
			break;
		case 2:
			sinaShareContent.setShareContent(shareContent + "   " + shareUrl);
			sinaShareContent.setShareMedia(musicByte);
			break;
		case 3:
		case 4:// 图片
			sinaShareContent.setShareImage(uriImage);
			sinaShareContent.setShareContent(shareContent + "   " + shareUrl);
			break;
		}

		socialService.setShareMedia(sinaShareContent);
		sinaSsoHandler.addToSocialSDK();

		// DOUBAN and EMAIL are removed here as well, and setPlatformOrder fixes the board order,
		// starting with SINA.
		socialService.getConfig().removePlatform(SHARE_MEDIA.DOUBAN,
				SHARE_MEDIA.EMAIL);
		socialService.getConfig()
				.setPlatformOrder(SHARE_MEDIA.SINA, SHARE_MEDIA.WEIXIN,
						SHARE_MEDIA.TENCENT, SHARE_MEDIA.WEIXIN_CIRCLE,
						SHARE_MEDIA.SMS, SHARE_MEDIA.QQ,
						SHARE_MEDIA.QZONE);

		SocializeListeners.UMShareBoardListener mListener = new SocializeListeners.UMShareBoardListener() {
			@Override
			public void onShow() {
				shareBoardShowing = true;
				android.util.Log.i("temp", " show.....");
			}

			@Override
			public void onDismiss() {
				shareBoardShowing = false;
				android.util.Log.i("temp", " close.....");
			}
		};
		socialService.setShareBoardListener(mListener);

		// The global SocializeConfig drops the SINA single-sign-on handler added above and is then
		// installed on the service.
		SocializeConfig config = SocializeConfig.getSocializeConfig();
		config.removeSsoHandler(SHARE_MEDIA.SINA);
		socialService.setConfig(config);

		try {
			socialService.openShare((Activity) context, new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
					android.util.Log.i("友盟分享", "友盟分享开始");
				}

				@Override
				public void onComplete(SHARE_MEDIA platform, final int stCode,
						SocializeEntity entity) {
					// SMS results are ignored. For any other platform, code 200 runs
					// jsCallback('') in the web container on the UI thread and shows a success
					// toast, except for TENCENT and SINA. Code 40000 passes silently, and any
					// other code shows a failure toast.
					if (platform.compareTo(SHARE_MEDIA.SMS) != 0) {
						if (stCode == 200) {
							android.util.Log.i("友盟分享", "友盟分享成功");
							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									String call = "javascript:" + jsCallback
											+ "('')";

									webView.runScript(call);
								}
							});
							if (platform.compareTo(SHARE_MEDIA.TENCENT) != 0
									&& platform.compareTo(SHARE_MEDIA.SINA) != 0) {
								Toast.makeText(context, "分享成功 ", 1000).show();
							}
						} else if (stCode != 40000) {
							Toast.makeText(context, "分享失败 ", 1000).show();
						}
					}
					// Listeners are cleared after every result, SMS included.
					socialService.getConfig().cleanListeners();
				}

			});
		} catch (Exception e) {
			android.util.Log.e("temp", "openshare : e===" + e.getMessage());
			socialService.getConfig().cleanListeners();

			e.printStackTrace();
		}

	}
}
