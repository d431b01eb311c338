/*
 * Declares the calls an app makes to reach WeChat: register the app id, check for the WeChat
 * package, send a request intent, and turn WeChat's answer intent back into a response for a
 * handler.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk.api;

import android.content.Intent;

import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseReq;

/**
 * The app's line to WeChat (package com.tencent.mm); WXAPIFactory makes it.
 * Request: an activity of com.tencent.mm for action {@link #ACTION_REQ} with extras type, transaction, appId, package,
 * scene, title, description, thumbData and the media object's field (text, imageData, webpageUrl, musicUrl or videoUrl).
 * Answer: WeChat starts &lt;package&gt;.wxapi.WXEntryActivity with extras type (1 auth, 2 share), errCode, errStr
 * and, for auth, code.
 */
public interface IWXAPI {
	String WECHAT_PACKAGE = "com.tencent.mm";
	String ACTION_REQ = "wxapi.action.REQ";

	/**
	 * Must run before sendReq, which sends whatever app id this stored.
	 */
	void registerApp();

	boolean isWXAppInstalled();

	/** False when no WeChat activity takes the request. */
	boolean sendReq(BaseReq req);

	/** False when the intent holds no answer. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
