/*
 * Image payload of a share, sent to WeChat as PNG bytes under the "imageData" extra.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk;

import android.content.Intent;
import android.graphics.Bitmap;

import com.belsalix.xsdk.wechat_onlyshare.Util;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	/** Taken at once, so the caller may recycle the bitmap afterwards. */
	private final byte[] imageData;

	public WXImageObject(Bitmap bmp) {
		// false leaves the caller's bitmap unrecycled.
		imageData = Util.bmpToByteArray(bmp, false);
	}

	@Override
	public void write(Intent intent) {
		intent.putExtra("imageData", imageData);
	}
}
