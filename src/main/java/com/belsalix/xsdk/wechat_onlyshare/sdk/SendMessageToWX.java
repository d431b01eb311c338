/*
 * Holds the type code, request and answer of a WeChat share; Req.write adds scene and the
 * message's extras after BaseReq's type and transaction.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk;

import android.content.Intent;

import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseReq;
import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseResp;

public final class SendMessageToWX {
	public static final int TYPE = 2;

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return TYPE;
		}

		@Override
		public void write(Intent intent) {
			super.write(intent);
			intent.putExtra("scene", scene);
			// message must be set before sendReq, since it is used here without a null check.
			message.write(intent);
		}
	}

	/** WeChat's answer to a share. */
	public static class Resp extends BaseResp {
		@Override
		public int getType() {
			return TYPE;
		}
	}
}
