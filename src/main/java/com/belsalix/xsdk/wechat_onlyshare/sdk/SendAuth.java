/*
 * Holds the type code and answer of a WeChat sign-in; handleIntent builds Resp when the "type"
 * extra is 1.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk;

import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseResp;

public final class SendAuth {
	public static final int TYPE = 1;

	private SendAuth() {
	}

	public static class Resp extends BaseResp {
		public String code;

		@Override
		public int getType() {
			return TYPE;
		}
	}
}
