/*
 * Receives parsed WeChat traffic; WXAPIFactory's handleIntent only ever calls onResp.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk.api;

import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseReq;
import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseResp;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
