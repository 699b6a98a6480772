/*
 * Stand-in for the image message object of the old WeChat SDK (libammsdk, com.tencent.mm.sdk), which no registry serves.
 * An image by web address, by local file, or as a bitmap (kept PNG-compressed).
 */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import com.tencent.mm.sdk.platformtools.Util;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imageUrl;
	public String imagePath;
	public byte[] imageData;

	public WXImageObject() {
	}

	public WXImageObject(Bitmap bitmap) {
		imageData = Util.bmpToByteArray(bitmap, false);
	}

	public void setImagePath(String path) {
		imagePath = path;
	}
}
