/*
 * Stand-in for the media type of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 * Common type of the media (image, music, video) and of the per-platform share contents.
 */
package com.umeng.socialize.media;

public abstract class UMediaObject {
	protected String mUrl;
	protected String mTitle;

	public void setTitle(String title) {
		mTitle = title;
	}

	/** the share sheet shows no preview card, so a thumbnail has nowhere to go */
	public void setThumb(String thumb) {
	}

	public String getTitle() {
		return mTitle;
	}

	public String toUrl() {
		return mUrl;
	}
}
