/*
 * Blurs a copy scaled down to a quarter of each side, running a horizontal and then a vertical box
 * blur twice. It returns that small mutable bitmap and leaves the source untouched; a null source
 * gives null.
 */
package com.obvanex.appcloud.util;

import android.graphics.Bitmap;

/**
 * 图片模糊(用作背景)：在缩小的副本上做两遍横纵方向的均值模糊
 */
public final class BitmapBlur {
	private static final int SCALE = 4;
	private static final int RADIUS = 6;

	public static Bitmap blur(Bitmap source) {
		if (source == null) {
			return null;
		}
		// Never below 1 px, so a 3x3 source becomes 1x1.
		int w = Math.max(1, source.getWidth() / SCALE);
		int h = Math.max(1, source.getHeight() / SCALE);
		Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
		int[] pixels = new int[w * h];
		int[] temp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 2; pass++) {
			// Rows first (length w, step 1), from pixels into temp; then columns (length h, step
			// w), from temp back into pixels.
			boxBlur(pixels, temp, w, h, 1, w);
			boxBlur(temp, pixels, h, w, w, 1);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * 沿一个方向做均值模糊；lines行，每行length个像素，step为行内相邻像素的下标间隔，lineStep为行间隔
	 */
	private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int base = line * lineStep;
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				// The window is clipped at the edges and n counts the pixels actually used: 7 at
				// the first pixel, 13 in the interior.
				for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
					int p = in[base + k * step];
					a += p >>> 24;
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					n++;
				}
				// Each channel is averaged separately, and integer division truncates.
				out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}
}
