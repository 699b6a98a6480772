/*
 * Decodes an image file at a power-of-two reduction that keeps it at least the requested size.
 */
package com.obvanex.appcloud.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 按需要的尺寸缩小采样解码图片文件
 */
public final class BitmapDecoder {

	/**
	 * 解码图片文件，reqWidth/reqHeight小于等于0时不缩小
	 */
	public static Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads only the image size into options, without decoding pixels.
		BitmapFactory.decodeFile(path, options);

		int sampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			// Doubles while the halved image still covers both sizes, e.g. 4000x3000 for 1000x700
			// gives 4 (1000x750), since 8 would give 500 px; an unreadable file leaves the size 0
			// and the factor 1.
			while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
