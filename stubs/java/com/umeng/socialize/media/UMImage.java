/*
 * Stand-in for the image of Umeng's social SDK 4.x (com.umeng.socialize), which no registry serves.
 * An image on the web (its address is shared) or a local file (the file itself is shared).
 */
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage extends UMediaObject {
	private File mFile;

	public UMImage(Context context, String url) {
		mUrl = url;
	}

	public UMImage(Context context, File file) {
		mFile = file;
	}

	public File getFile() {
		return mFile;
	}
}
