/*
 * Stand-in for the per-platform share content of Umeng's social SDK 4.x (com.umeng.socialize), which no registry
 * serves. Text, link and one medium for one platform of the share board.
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent extends UMediaObject {
	private final SHARE_MEDIA mPlatform;
	private String mShareContent;
	private UMediaObject mMedia;

	protected BaseShareContent(SHARE_MEDIA platform) {
		mPlatform = platform;
	}

	public void setShareContent(String text) {
		mShareContent = text;
	}

	public void setTargetUrl(String url) {
		mUrl = url;
	}

	public void setShareMedia(UMediaObject media) {
		mMedia = media;
	}

	public void setShareImage(UMImage image) {
		mMedia = image;
	}

	public SHARE_MEDIA getPlatform() {
		return mPlatform;
	}

	public String getShareContent() {
		return mShareContent;
	}

	public UMediaObject getShareMedia() {
		return mMedia;
	}
}
