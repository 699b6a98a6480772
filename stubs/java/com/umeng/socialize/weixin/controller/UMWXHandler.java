/*
 * Stand-in for the WeChat handler of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 * Puts WeChat, or WeChat Moments with setToCircle(true), on the share board.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

	/**
	 * The arguments are ignored here, unlike Umeng's handler, which keeps the WeChat app id and
	 * secret.
	 */
	public UMWXHandler(Context context, String appId, String appSecret) {
		super(SHARE_MEDIA.WEIXIN);
	}

	public void setToCircle(boolean toCircle) {
		mPlatform = toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
	}
}
