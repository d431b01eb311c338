/*
 * Text payload of a share, sent as the "text" string extra.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk;

import android.content.Intent;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;

	@Override
	public void write(Intent intent) {
		intent.putExtra("text", text);
	}
}
