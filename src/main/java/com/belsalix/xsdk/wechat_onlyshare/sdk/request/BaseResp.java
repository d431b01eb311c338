/*
 * Base of every answer: WeChat's error code and text, plus the subclass type.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk.request;

public abstract class BaseResp {
	public int errCode;
	public String errStr;

	public abstract int getType();
}
