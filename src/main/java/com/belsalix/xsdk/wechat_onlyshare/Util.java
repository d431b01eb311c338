/*
 * Encodes a bitmap as PNG bytes, as WXImageObject uses for share images.
 */
package com.belsalix.xsdk.wechat_onlyshare;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class Util {
	private Util() {
	}

	/**
	 * The bitmap as PNG bytes; with recycle, the bitmap is recycled afterwards.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean recycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (recycle) {
			// Recycling comes after compress, which still needs the pixels; the quality value 100
			// is ignored for PNG.
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
