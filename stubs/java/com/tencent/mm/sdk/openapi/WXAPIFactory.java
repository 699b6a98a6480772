/*
 * Stand-in for the API factory of the old WeChat SDK (libammsdk, com.tencent.mm.sdk), which no registry serves.
 * The API object asks the package manager about WeChat and hands a message to WeChat with an ACTION_SEND intent:
 * text and web pages as text, an image by web address as text, an image file as a stream; chat or Moments is
 * picked in WeChat's own share screen.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tencent.mm.sdk.modelbase.BaseReq;

import java.io.File;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApi(context);
	}

	private static final class WXApi implements IWXAPI {
		private static final String WECHAT_PACKAGE = "com.tencent.mm";
		/** WeChat states the Open SDK level it supports in this meta-data of its manifest */
		private static final String SDK_LEVEL_META_DATA = "com.tencent.mm.BuildInfo.OPEN_SDK_VERSION";

		private final Context context;
		private String appId;

		WXApi(Context context) {
			this.context = context;
		}

		@Override
		public boolean registerApp(String appId) {
			if (appId == null || appId.length() == 0) {
				return false;
			}
			this.appId = appId;
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		/** WeChat takes messages from apps at all when it states an Open SDK level */
		@Override
		public boolean isWXAppSupportAPI() {
			return getWXAppSupportAPI() > 0;
		}

		@Override
		public int getWXAppSupportAPI() {
			try {
				ApplicationInfo info = context.getPackageManager().getApplicationInfo(WECHAT_PACKAGE,
						PackageManager.GET_META_DATA);
				return info.metaData == null ? 0 : info.metaData.getInt(SDK_LEVEL_META_DATA, 0);
			} catch (PackageManager.NameNotFoundException e) {
				return 0;
			}
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (appId == null || !(req instanceof SendMessageToWX.Req)) {
				return false;
			}
			WXMediaMessage message = ((SendMessageToWX.Req) req).message;
			if (message == null) {
				return false;
			}
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setPackage(WECHAT_PACKAGE);
			send.setType("text/plain");
			WXMediaMessage.IMediaObject object = message.mediaObject;
			if (object instanceof WXTextObject) {
				send.putExtra(Intent.EXTRA_TEXT, ((WXTextObject) object).text);
			} else if (object instanceof WXWebpageObject) {
				String url = ((WXWebpageObject) object).webpageUrl;
				send.putExtra(Intent.EXTRA_TEXT, message.title == null ? url : message.title + " " + url);
			} else if (object instanceof WXImageObject && ((WXImageObject) object).imageUrl != null) {
				send.putExtra(Intent.EXTRA_TEXT, ((WXImageObject) object).imageUrl);
			} else if (object instanceof WXImageObject && ((WXImageObject) object).imagePath != null) {
				send.setType("image/*");
				send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(((WXImageObject) object).imagePath)));
			} else {
				// a bitmap's bytes go to WeChat only through its own SDK channel
				return false;
			}
			if (send.resolveActivity(context.getPackageManager()) == null) {
				return false;
			}
			if (!(context instanceof android.app.Activity)) {
				send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(send);
			return true;
		}
	}
}
