/*
 * Video payload of a share, sent as the "videoUrl" string extra.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk;

import android.content.Intent;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
	public String videoUrl;

	@Override
	public void write(Intent intent) {
		intent.putExtra("videoUrl", videoUrl);
	}
}
