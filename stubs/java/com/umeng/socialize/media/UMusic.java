/*
 * Stand-in for the music of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 */
package com.umeng.socialize.media;

public class UMusic extends UMediaObject {
	private String mAuthor;

	public UMusic(String url) {
		mUrl = url;
	}

	public void setAuthor(String author) {
		mAuthor = author;
	}

	@Override
	public String getTitle() {
		if (mAuthor == null) {
			return mTitle;
		}
		return mTitle == null ? mAuthor : mTitle + " - " + mAuthor;
	}
}
