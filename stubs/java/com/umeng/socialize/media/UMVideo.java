/*
 * Stand-in for the video of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 */
package com.umeng.socialize.media;

public class UMVideo extends UMediaObject {

	public UMVideo(String url) {
		mUrl = url;
	}
}
