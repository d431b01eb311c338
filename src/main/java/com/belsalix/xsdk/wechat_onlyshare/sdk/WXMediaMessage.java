/*
 * The share message: title, description and thumbnail bytes, plus one media object that adds its
 * own field to the same intent.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk;

import android.content.Intent;

public class WXMediaMessage {
	/** What a message carries; puts its own field into the intent for WeChat. */
	public interface IMediaObject {
		void write(Intent intent);
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	void write(Intent intent) {
		// Null fields are put as null extras; a null media object adds nothing more.
		intent.putExtra("title", title).putExtra("description", description).putExtra("thumbData", thumbData);
		if (mediaObject != null) {
			mediaObject.write(intent);
		}
	}
}
