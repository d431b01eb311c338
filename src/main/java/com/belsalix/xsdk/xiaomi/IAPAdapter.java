/*
 * Connects payment requests coming from script to the Xiaomi game center SDK and reports every
 * outcome back on the "pay" channel as an init or pay action with a PAYRESULT code. staticInit
 * stores developer info and creates the one adapter; its constructor posts SDK initialization to
 * the main thread. staticPay creates the adapter if needed, parses the product JSON and calls
 * payForProduct. payForProduct checks init, network, product info and login in that order, then
 * payInSDK builds a MiBuyInfo and calls miUniPay. The static mInstance is shared by all static
 * entry points.
 */
package com.belsalix.xsdk.xiaomi;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.Hashtable;

public class IAPAdapter {
	private static final String LOG_TAG = "Xiaomi.IAPAdapter";
	private static final String EVENT_CHANNEL = "pay";
	private static final String ACTION_INIT = "init";
	private static final String ACTION_PAY = "pay";

	public static final int PAYRESULT_INIT_SUCCESS = 0; // 初始化成功
	public static final int PAYRESULT_INIT_FAIL = 1; // 初始化失败
	public static final int PAYRESULT_SUCCESS = 2; // 支付成功
	public static final int PAYRESULT_FAIL = 3; // 支付失败
	public static final int PAYRESULT_CANCEL = 4; // 支付取消
    public static final int PAYRESULT_TIMEOUT = 5; // 支付超时
    
	/**
	 * Each purchase field is looked up by its camel-case key first, then its snake-case key, then
	 * a fallback chosen in payInSDK.
	 */
	private static final String KEY_CP_ORDER_ID = "CpOrderId";
	private static final String KEY_CP_ORDER_ID_SNAKE = "cp_order_id";
	private static final String KEY_CP_USER_INFO = "CpUserInfo";
	private static final String KEY_CP_USER_INFO_SNAKE = "cp_user_info";
	private static final String KEY_UID = "Uid";
	private static final String KEY_UID_SNAKE = "uid";
	private static final String KEY_PRODUCT_CODE = "ProductCode";
	private static final String KEY_PRODUCT_CODE_SNAKE = "product_code";
	private static final String KEY_PRODUCT_COUNT = "ProductCount";
	private static final String KEY_PRODUCT_COUNT_SNAKE = "product_count";
	private static final String KEY_PAY_FEE = "PayFee";
	private static final String KEY_PAY_FEE_SNAKE = "pay_fee";
	private static final String KEY_PAY_MODE = "PayMode";
	private static final String KEY_PAY_MODE_SNAKE = "pay_mode";
	private static final String KEY_PRODUCT_ID = "product_id";
	private static final String KEY_PRODUCT_PRICE = "product_price";

	/**
	 * The two code modes bill by product code; any other mode value bills by amount.
	 */
	private static final String PAY_MODE_CODE_NO_REPEAT = "payCodeNoRepeated";
	private static final String PAY_MODE_CODE_REPEAT = "payCodeRepeated";
	private static final String PAY_MODE_MONEY = "paymoney";


	private Activity mActivity = null;

	/**
	 * Set by the constructor, so whichever static entry point builds the adapter first fixes it
	 * for later calls.
	 */
	private static IAPAdapter mInstance = null;

	public IAPAdapter(Context context) {
		// The context must be an Activity, or this cast throws ClassCastException.
		mActivity = (Activity) context;
		mInstance = this;

		// Starts SDK init with the developer info stored in the wrapper, which is why staticInit
		// stores the info before it constructs.
		configDeveloperInfo(SDKWrapper.getDeveloperInfo());
	}

	public static void staticInit(String json) {
		Hashtable<String, String> devInfo = SDKWrapper.parseJsonToHashtable(json);
        SDKWrapper.setDeveloperInfo(devInfo);
        
		Activity activity = SDKWrapper.getActivity();
		// With an adapter already present, init success is reported at once and the newly stored
		// info is not passed to initSDK again; on the first call the outcome comes later from the
		// init callback.
		if(mInstance != null) {
			SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, PAYRESULT_INIT_SUCCESS, "初始化成功");
		}
		
		if (activity != null) {
			// With no activity, no adapter is created and no event is sent.
			if (mInstance == null) {
				mInstance = new IAPAdapter(activity);
			} 
		}
	}

	public static void staticPay(String json) {
		if(mInstance == null) {
			Activity activity = SDKWrapper.getActivity();
			if (activity == null) {
				SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_PAY, PAYRESULT_FAIL, "no activity");
				return;
			}
			// Constructing here also posts SDK init with whatever developer info is currently
			// stored.
			mInstance = new IAPAdapter(activity);
		}
		
		Hashtable<String, String> productInfo = SDKWrapper.parseJsonToHashtable(json);

		mInstance.payForProduct(productInfo);
	}

	public static boolean staticCanPay() {
		// Needs both the adapter and a wrapper that reports being initialized.
		return (mInstance != null && SDKWrapper.getInstance().isInited());
	}
	
	public static String staticGetPluginVersion() {
		return SDKWrapper.getInstance().getPluginVersion();
	}

	// 业务方法区
	public void configDeveloperInfo(final Hashtable<String, String> curDevInfo) {
		// A null map throws here, before anything is posted.
		logD("configDeveloperInfo invoked " + curDevInfo.toString());

		SDKWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
                // A false return sends the failure event here; a true return leaves the result to
                // the callback.
                if(!SDKWrapper.getInstance().initSDK(mActivity, curDevInfo, mInstance, new SDKWrapper.ILoginCallback() {
					@Override
					public void onSuccessed(int ret, String msg) {
						SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, PAYRESULT_INIT_SUCCESS, msg);
					}

					@Override
					public void onFailed(int ret, String msg) {
						SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, PAYRESULT_INIT_FAIL, "初始化失败："+msg);
					}
                }))
                    SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, PAYRESULT_INIT_FAIL, "SDK初始化返回失败");
			}
		});
	}

	public void payForProduct(final Hashtable<String, String> productInfo) {
		logD ("payForProduct");
		
		SDKWrapper.runOnMainThread(new Runnable(){
			@Override
			public void run() {   		
				// Each failing check sends exactly one pay event and stops, so later checks assume
				// the earlier ones passed.
				if(!SDKWrapper.getInstance().isInited()) {
					payResult(ACTION_PAY, PAYRESULT_INIT_FAIL, "初始化失败");
					return;
				}

				if(!SDKWrapper.networkReachable(mActivity)) {
					// A missing network is reported with the timeout code, 5, not the plain
					// failure code.
					payResult(ACTION_PAY, PAYRESULT_TIMEOUT, "网络不可用");
					return;
				}
				
                if(productInfo == null) {
					payResult(ACTION_PAY, PAYRESULT_FAIL, "商品信息错误");
					return;
                }
				
				if(!SDKWrapper.getInstance().isLoggedIn()) {
					
					// Payment continues only from the login success callback, with the same
					// productInfo; cancel and failure end the flow with CANCEL or FAIL.
					SDKWrapper.getInstance().userLogin(mActivity, new SDKWrapper.ILoginCallback() {
						public void onSuccessed(int ret, String sessId) { payInSDK(productInfo); }
						public void onCancelled(int ret, String result) { payResult(ACTION_PAY, PAYRESULT_CANCEL, "登录取消"); }
						public void onFailed(int ret, String result) { payResult(ACTION_PAY, PAYRESULT_FAIL, "登录失败"); }
					});
					
					return;
				}

				payInSDK(productInfo);
			}
		});
	}

	private void payInSDK(final Hashtable<String, String> productInfo) {
		try {

			final String payMode = productInfo.get(KEY_PAY_MODE) != null ? productInfo
					.get(KEY_PAY_MODE)
					: productInfo.get(KEY_PAY_MODE_SNAKE) != null ? productInfo
							.get(KEY_PAY_MODE_SNAKE)
							: PAY_MODE_MONEY;
			// With neither order-id key present, product_id is used as the order id.
			final String cpOrderId = productInfo.get(KEY_CP_ORDER_ID) != null ? productInfo
					.get(KEY_CP_ORDER_ID)
					: productInfo.get(KEY_CP_ORDER_ID_SNAKE) != null ? productInfo
							.get(KEY_CP_ORDER_ID_SNAKE)
							: productInfo.get(KEY_PRODUCT_ID);
			// User info and uid below fall back to the wrapper's logged-in user id.
			final String cpUserInfo = productInfo.get(KEY_CP_USER_INFO) != null ? productInfo
					.get(KEY_CP_USER_INFO)
					: productInfo.get(KEY_CP_USER_INFO_SNAKE) != null ? productInfo
							.get(KEY_CP_USER_INFO_SNAKE) : SDKWrapper
							.getInstance().getUserId();

			// Empty strings are skipped. For example, ProductCount "" with product_count "3" gives
			// 3, and neither key gives 1. Non-numeric text throws NumberFormatException, which the
			// catch below reports.
			final int productCount = productInfo.get(KEY_PRODUCT_COUNT) != null
					&& !productInfo.get(KEY_PRODUCT_COUNT).equals("") ? Integer
					.parseInt(productInfo.get(KEY_PRODUCT_COUNT))
					: productInfo.get(KEY_PRODUCT_COUNT_SNAKE) != null
							&& !productInfo.get(KEY_PRODUCT_COUNT_SNAKE)
									.equals("") ? Integer.parseInt(productInfo
							.get(KEY_PRODUCT_COUNT_SNAKE)) : 1;
			final String productCode = productInfo.get(KEY_PRODUCT_CODE) != null ? productInfo
					.get(KEY_PRODUCT_CODE)
					: productInfo.get(KEY_PRODUCT_CODE_SNAKE) != null ? productInfo
							.get(KEY_PRODUCT_CODE_SNAKE) : "";

			final String uid = productInfo.get(KEY_UID) != null ? productInfo
					.get(KEY_UID) : productInfo.get(KEY_UID_SNAKE) != null ? productInfo
					.get(KEY_UID_SNAKE) : SDKWrapper.getInstance().getUserId();

			// Without either fee key, the fee is product_price times the count read above, e.g.
			// "6" and "3" give 18.0. If the price is missing or unparsable, parsing throws. The code
			// modes charge no fee and read none.
			final boolean codeMode = payMode.equals(PAY_MODE_CODE_NO_REPEAT) || payMode.equals(PAY_MODE_CODE_REPEAT);
			final float payFee = codeMode ? 0 : productInfo.get(KEY_PAY_FEE) != null ? Float
					.parseFloat(productInfo.get(KEY_PAY_FEE)) : productInfo
					.get(KEY_PAY_FEE_SNAKE) != null ? Float
					.parseFloat(productInfo.get(KEY_PAY_FEE_SNAKE))
					: Float.parseFloat(productInfo.get(KEY_PRODUCT_PRICE))
							* productCount;

			// All values are computed before this post, so parse errors are caught by the catch of
			// this method.
			SDKWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					MiBuyInfo miBuyInfo = new MiBuyInfo();
					// No-repeat code mode always buys a count of 1. Repeat mode uses productCount
					// and sends no user info. Money mode sends only the amount.
					if (payMode.equals(PAY_MODE_CODE_NO_REPEAT)) {
						miBuyInfo.setCpOrderId(cpOrderId);
						miBuyInfo.setCpUserInfo(cpUserInfo);
						miBuyInfo.setProductCode(productCode);
						miBuyInfo.setCount(1);
					} else if (payMode.equals(PAY_MODE_CODE_REPEAT)) {
						miBuyInfo.setCpOrderId(cpOrderId);
						miBuyInfo.setProductCode(productCode);
						miBuyInfo.setCount(productCount);
					} else {
						miBuyInfo.setCpOrderId(cpOrderId);
						miBuyInfo.setCpUserInfo(cpUserInfo);
						// The float fee is cut toward zero here, so a fee of "6.5" charges 6.
						miBuyInfo.setAmount((int) payFee);
					}

					MiCommplatform.getInstance().miUniPay(mActivity,
							miBuyInfo, new OnPayProcessListener() {

								@Override
								public void finishPayProcess(int code) {
									logD("========================>>>>>>>>" + String.valueOf(code));
									// Every code other than 0 and -18004 reports PAYRESULT_FAIL;
									// the cases differ only in their message text.
									switch (code) {
									case 0: // 支付成功
										payResult(ACTION_PAY, PAYRESULT_SUCCESS, "支付成功");
										break;
									case -18004: // 支付取消
										payResult(ACTION_PAY, PAYRESULT_CANCEL, "支付取消");
										break;
									case -18003: // 支付失败
										payResult(ACTION_PAY, PAYRESULT_FAIL, "支付失败");
										break;
									case -18006: // 重复操作
										payResult(ACTION_PAY, PAYRESULT_FAIL, "支付错误：重复操作");
										break;
									default:
										payResult(ACTION_PAY, PAYRESULT_FAIL, "支付失败：未知错误");
										break;
									}
								}

							});
				}
			});
		} catch (Exception ex){
			// Any exception before the post, such as a missing price or a malformed count, becomes
			// one pay failure event.
			logE("payInSDK error", ex);
			payResult(ACTION_PAY, PAYRESULT_FAIL, "支付异常");
		}
	}

	public String getSDKVersion() {
		return SDKWrapper.getInstance().getSDKVersion();
	}

	public String getPluginVersion() {
		return SDKWrapper.getInstance().getPluginVersion();
	}

	public String getPluginName() {
		return SDKWrapper.getInstance().getPluginName();
	}

	public boolean isSupportFunction(String fName) {
		return SDKWrapper.isSupportFunction(IAPAdapter.class, fName);
	}

	protected static void logE(String msg, Exception e) {
		SDKWrapper.pluginLogE(LOG_TAG, msg, e);
	}

	protected static void logD(String msg) {
		SDKWrapper.pluginLogD(LOG_TAG, msg);
	}
	
	private void payResult(String action, int ret, String msg) {
		logD("payResult: " + ret + " msg : " + msg);
		// Every pay outcome is logged and then sent on the pay channel with the action given by
		// the caller.
		SDKWrapper.sendToScript(EVENT_CHANNEL, action, ret, msg);
	}
}
