/*
 * Webpage payload of a share, sent as the "webpageUrl" string extra.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk;

import android.content.Intent;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;

	@Override
	public void write(Intent intent) {
		intent.putExtra("webpageUrl", webpageUrl);
	}
}
