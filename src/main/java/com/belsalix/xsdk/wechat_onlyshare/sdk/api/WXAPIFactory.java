/*
 * Builds an IWXAPI that talks to WeChat through plain intents. sendReq targets the WeChat package
 * with the request action and the request's own extras. handleIntent reads the type extra to
 * rebuild the matching response.
 */
package com.belsalix.xsdk.wechat_onlyshare.sdk.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.belsalix.xsdk.wechat_onlyshare.sdk.SendAuth;
import com.belsalix.xsdk.wechat_onlyshare.sdk.SendMessageToWX;
import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseReq;
import com.belsalix.xsdk.wechat_onlyshare.sdk.request.BaseResp;

public final class WXAPIFactory {
	private WXAPIFactory() {
	}

	/**
	 * The protocol is in IWXAPI's javadoc. The last argument is not used here.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean unused) {
		// Only the application context is kept, so the Api does not hold on to a passed activity.
		return new Api(context.getApplicationContext(), appId);
	}

	private static final class Api implements IWXAPI {
		private final Context context;
		private final String appId;
		private String registeredAppId;

		Api(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public void registerApp() {
			registeredAppId = appId;
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean sendReq(BaseReq req) {
			// NEW_TASK is needed to start an activity from the application context; appId is null
			// unless registerApp ran first.
			Intent intent = new Intent(ACTION_REQ).setPackage(WECHAT_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("appId", registeredAppId).putExtra("package", context.getPackageName());
			req.write(intent);
			try {
				context.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			// A null intent or an unknown type gives 0 and so false. For type 2, say, a
			// SendMessageToWX.Resp goes to the handler, with errCode 0 when that extra is absent.
			int type = intent == null ? 0 : intent.getIntExtra("type", 0);
			BaseResp resp;
			if (type == SendAuth.TYPE) {
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = intent.getStringExtra("code");
				resp = auth;
			} else if (type == SendMessageToWX.TYPE) {
				resp = new SendMessageToWX.Resp();
			} else {
				return false;
			}
			resp.errCode = intent.getIntExtra("errCode", 0);
			resp.errStr = intent.getStringExtra("errStr");
			handler.onResp(resp);
			return true;
		}
	}
}
