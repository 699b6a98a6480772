/*
 * Stand-in for the platform handler of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 * addToSocialSDK puts the handler's platform on the share board. Shares go to Android's share sheet, so no
 * platform app id or key is needed.
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {
	protected SHARE_MEDIA mPlatform;

	protected UMSsoHandler(SHARE_MEDIA platform) {
		mPlatform = platform;
	}

	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().addPlatform(mPlatform);
	}
}
