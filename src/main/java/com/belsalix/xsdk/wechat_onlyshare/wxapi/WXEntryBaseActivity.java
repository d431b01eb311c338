/*
 * Receives WeChat SDK callback intents and passes each one to the IWXAPI built from the wrapper's
 * app id, with this activity as the handler. onResp turns the response's error code and type into
 * a login or share event for script, or a login result on the wrapper, and then closes the
 * activity. onNewIntent feeds later intents that reach the same instance through the same path.
 */
package com.belsalix.xsdk.wechat_onlyshare.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belsalix.xsdk.wechat_onlyshare.SDKWrapper;
import com.belsalix.xsdk.wechat_onlyshare.sdk.SendAuth;
import com.belsalix.xsdk.wechat_onlyshare.sdk.api.IWXAPI;
import com.belsalix.xsdk.wechat_onlyshare.sdk.api.IWXAPIEventHandler;
import com.belsalix.xsdk.wechat_onlyshare.sdk.api.WXAPIFactory;
import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseReq;
import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseResp;

public class WXEntryBaseActivity extends Activity implements IWXAPIEventHandler {
	private static final String EVENT_CHANNEL = "system";
	private static final String ACTION_LOGIN = "login";
	private static final String ACTION_SHARE = "share";
	
	private static final int SHARE_SUCCESS = 0;
	private static final int SHARE_FAIL = 1;
	private static final int SHARE_CANCEL = 2;
	/**
	 * Login and share codes are numbered separately, so 2 means share cancel or login success
	 * depending on the action string sent with it.
	 */
	private static final int LOGIN_SUCCESS = 2;
	private static final int LOGIN_CANCEL = 4;
	private static final int LOGIN_FAIL = 6;

    private IWXAPI mApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // onResp and onNewIntent use mApi, so it must be created here before the first
        // handleIntent.
        mApi = WXAPIFactory.createWXAPI(this, SDKWrapper.getInstance().getAppId(), false);
        mApi.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent returns the new callback rather than the
        // one that started the activity.
        setIntent(intent);
        mApi.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
    }

	@Override
	public void onResp(BaseResp resp) {
		if(mApi == null) return;
		
		// 响应类型1为登录授权，其余按分享处理
		switch (resp.errCode) {
		// For a login, -4 is sent as a login cancel with "login denied"; for a share it is sent as
		// a failure whose text is the code in brackets plus errStr, e.g. "[-4]" followed by the
		// message.
		case -4:
			if(resp.getType() == SendAuth.TYPE)
				SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_LOGIN, LOGIN_CANCEL, "login denied");
			else
				SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_SHARE, SHARE_FAIL, "["+resp.errCode+"]"+resp.errStr);
			break;
		case -2:
			if(resp.getType() == SendAuth.TYPE)
				SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_LOGIN, LOGIN_CANCEL, "login cancel");
			else
				SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_SHARE, SHARE_CANCEL, "share cancel");
			break;
		case 0:
			// Any response that is not a SendAuth.Resp counts as a share success without checking
			// its type.
			if(!(resp instanceof SendAuth.Resp)) {
				SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_SHARE, SHARE_SUCCESS, "share success");
				break;
			}
			
			// Only a successful auth response sends its code to loginResult; no script event is
			// sent from here.
			if(resp.getType() == SendAuth.TYPE)
				SDKWrapper.getInstance().loginResult(LOGIN_SUCCESS, ((SendAuth.Resp) resp).code);
			else
				SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_SHARE, SHARE_SUCCESS, "share success");
			break;
		// Other non-zero codes become LOGIN_FAIL or SHARE_FAIL, with the bracketed code and errStr
		// as the text.
		default:
			if(resp.getType() == SendAuth.TYPE)
				SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_LOGIN, LOGIN_FAIL, "["+resp.errCode+"]"+resp.errStr);
			else
				SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_SHARE, SHARE_FAIL, "["+resp.errCode+"]"+resp.errStr);
			break;
        }

		// Runs after every branch, so the activity closes after any response.
		finish();
	}
}
