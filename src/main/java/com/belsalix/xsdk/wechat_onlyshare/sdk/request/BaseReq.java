/*
 * Base of every request: writes the subclass's type code and the transaction string, and
 * subclasses extend this by calling super.write first.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk.request;

import android.content.Intent;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();

	/** Puts this request into the intent for WeChat (see IWXAPI). */
	public void write(Intent intent) {
		intent.putExtra("type", getType()).putExtra("transaction", transaction);
	}
}
