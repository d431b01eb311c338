/*
 * Music payload of a share, sent as the "musicUrl" string extra.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk;

import android.content.Intent;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
	public String musicUrl;

	@Override
	public void write(Intent intent) {
		intent.putExtra("musicUrl", musicUrl);
	}
}
