/*
 * Connects script-side calls to Android system services and to WeChat sharing. Static entry points
 * act on one shared instance, mInstance, set by the constructor; those needing an Activity return
 * a fallback value or do nothing while it is null. Creating the instance schedules SDK init on the
 * main thread, and its outcome reaches the script as a "system"/"init" event. A share request goes
 * from staticShare (JSON to a string map) through share (install check, then parameter checks on
 * the main thread) to one of the shareX builders, which load images through getImage and
 * compressImage and call sendReq. Share failures are reported as "system"/"share" events.
 */
package com.belsalix.xsdk.wechat_onlyshare;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.belsalix.xsdk.wechat_onlyshare.sdk.SendMessageToWX;
import com.belsalix.xsdk.wechat_onlyshare.sdk.WXImageObject;
import com.belsalix.xsdk.wechat_onlyshare.sdk.WXMediaMessage;
import com.belsalix.xsdk.wechat_onlyshare.sdk.WXMusicObject;
import com.belsalix.xsdk.wechat_onlyshare.sdk.WXTextObject;
import com.belsalix.xsdk.wechat_onlyshare.sdk.WXVideoObject;
import com.belsalix.xsdk.wechat_onlyshare.sdk.WXWebpageObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class SystemAdapter {

	private static final String EVENT_CHANNEL = "system";

	private static final String ACTION_INIT = "init";
	private static final String ACTION_SHARE = "share";

	private static final String LOG_TAG = "wechat.SystemAdapter";

	/**
	 * Cast from the constructor's Context, so passing a Context that is not an Activity throws
	 * ClassCastException at construction.
	 */
	private Activity mActivity = null;

	/**
	 * Overwritten by every constructor call, so the most recently built adapter is the one all
	 * static entry points use.
	 */
	private static SystemAdapter mInstance;

	public SystemAdapter(Context context) {
		this.mActivity = (Activity) context;
		// Assigned before configDeveloperInfo schedules its Runnable, because that Runnable passes
		// mInstance to initSDK.
		mInstance = this;
		this.configDeveloperInfo();
	}

	public static void staticInit() {

		Activity activity = SDKWrapper.getActivity();

		// This check runs before the instance is created, so the first call sends nothing here and
		// its init result comes later from configDeveloperInfo. A later call reports success code
		// 0 at once without running SDK init again.
		if(null != mInstance) {
			SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, 0, "初始化成功");
		}

		if(null != activity) {
			if(null == mInstance) {
				mInstance = new SystemAdapter(activity);
			}
		}

	}

	public static String staticGetPluginVersion() {
		return SDKWrapper.getInstance().getPluginVersion();
	}

	public static String staticGetSystemInfo() {

		if(null == mInstance) {
			return "{}";
		}

		try {
			JSONObject systemInfo = new JSONObject();
			// Window and screen sizes both come from the same display metrics, so each pair always
			// holds equal values.
			DisplayMetrics displayMetrics = mInstance.mActivity.getResources().getDisplayMetrics();
			systemInfo.put("windowWidth", displayMetrics.widthPixels);
			systemInfo.put("windowHeight", displayMetrics.heightPixels);
			systemInfo.put("screenWidth", displayMetrics.widthPixels);
			systemInfo.put("screenHeight", displayMetrics.heightPixels);
			systemInfo.put("language", Locale.getDefault().getLanguage());
			systemInfo.put("platform", "android");
			systemInfo.put("brand", Build.BRAND);
			systemInfo.put("model", Build.MODEL);
			systemInfo.put("pixelRatio", displayMetrics.density);
			int statusBarHeight = getStatusBarHeight(mInstance.mActivity);
			systemInfo.put("statusBarHeight", statusBarHeight);
			systemInfo.put("system", "Android " + Build.VERSION.RELEASE);
			systemInfo.put("version", Build.VERSION.RELEASE);
			systemInfo.put("SDKVersion", Build.VERSION.SDK_INT);

			// The safe area is the display below the status bar. For a 1080x2400 display with a
			// 96-pixel status bar, top is 96 and height is 2304.
			JSONObject safeArea = new JSONObject();
			safeArea.put("left", 0);
			safeArea.put("right", displayMetrics.widthPixels);
			safeArea.put("top", statusBarHeight);
			safeArea.put("bottom", displayMetrics.heightPixels);
			safeArea.put("width", displayMetrics.widthPixels);
			safeArea.put("height", displayMetrics.heightPixels - statusBarHeight);
			systemInfo.put("safeArea", safeArea);

			return systemInfo.toString();
		} catch (Exception e) {
			SDKWrapper.pluginLogE(LOG_TAG, "staticGetSystemInfo error", e);
			return "{}";
		}
	}

	public static boolean staticIsNetworkConnected() {
		if(null == mInstance) {
			return false;
		}
		return SDKWrapper.networkReachable(mInstance.mActivity);
	}

	public static String staticGetNetworkType() {
		if(null == mInstance) {
			return "none";
		}
		try {
			ConnectivityManager cm = (ConnectivityManager)
				mInstance.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// A missing or unconnected active network is "none"; a connected network is classed as
			// Wi-Fi, by cellular generation, or "unknown".
			if (activeNetwork == null || !activeNetwork.isConnected()) {
				return "none";
			}
			int type = activeNetwork.getType();
			if (type == ConnectivityManager.TYPE_WIFI) {
				return "wifi";
			} else if (type == ConnectivityManager.TYPE_MOBILE) {
				int subType = activeNetwork.getSubtype();
				// The cellular subtype picks the generation; a subtype not listed, or any
				// connected type other than Wi-Fi and mobile, ends as "unknown".
				switch (subType) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_IDEN:
					case TelephonyManager.NETWORK_TYPE_GPRS:
						return "2g";
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						return "3g";
					case TelephonyManager.NETWORK_TYPE_LTE:
						return "4g";
					case TelephonyManager.NETWORK_TYPE_NR:
						return "5g";
					default:
						return "unknown";
				}
			}
			return "unknown";
		} catch (Exception e) {
			return "unknown";
		}
	}

	public static void staticExitProgram() {
		// Ends the whole app process, not only the current Activity.
		System.exit(0);
	}

	public static void staticOpenLink(String url) {
		if(null == mInstance) {
			return;
		}
		try {
			// The URL goes to any app that can view it. If no app handles it, startActivity throws
			// ActivityNotFoundException, which is logged and dropped.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mInstance.mActivity.startActivity(intent);
		} catch (Exception e) {
			SDKWrapper.pluginLogE(LOG_TAG, "staticOpenLink error", e);
		}
	}

	public static void staticSetClipboardData(String data) {
		if(null == mInstance) {
			return;
		}
		try {
			ClipboardManager cm = (ClipboardManager)
				mInstance.mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			// Replaces the primary clip with plain text under the label "text".
			ClipData clip = ClipData.newPlainText("text", data);
			cm.setPrimaryClip(clip);
		} catch (Exception e) {
			SDKWrapper.pluginLogE(LOG_TAG, "staticSetClipboardData error", e);
		}
	}

	public static String staticGetBatteryInfo() {
		try {
			if(null == mInstance) {
				return "{\"level\":-1,\"isCharging\":false}";
			}
			// Registering a null receiver for ACTION_BATTERY_CHANGED only reads the last sticky
			// battery broadcast; no receiver stays registered.
			Intent batteryStatus = mInstance.mActivity.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (batteryStatus != null) {
				int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				// For level 45 and scale 100 this gives 45.0. The int cast below truncates, so
				// 99.6 is reported as 99.
				float batteryPct = (level / (float) scale) * 100;
				// A full battery counts as charging as well.
				boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_FULL;

				JSONObject batteryInfo = new JSONObject();
				batteryInfo.put("level", (int) batteryPct);
				batteryInfo.put("isCharging", isCharging);
				return batteryInfo.toString();
			}
		} catch (Exception e) {
			SDKWrapper.pluginLogE(LOG_TAG, "staticGetBatteryInfo error", e);
		}
		// Reached when the sticky intent is null or reading it threw, giving the same fallback
		// JSON as a missing instance.
		return "{\"level\":-1,\"isCharging\":false}";
	}

	public static void staticVibrateShort(String type) {
		// "heavy" gives 30 ms and "medium" 20 ms; any other value, null included, gives 15 ms.
		int duration = 15;
		if("heavy".equals(type)) {
			duration = 30;
		} else if("medium".equals(type)) {
			duration = 20;
		}
		vibrate(duration);
	}

	public static void staticVibrateLong() {
		vibrate(200);
	}

	private static void vibrate(int ms) {
		if(null == mInstance) {
			return;
		}
		try {
			Vibrator vibrator = (Vibrator)
				mInstance.mActivity.getSystemService(Context.VIBRATOR_SERVICE);
			// Devices without a vibrator are skipped silently, with no log.
			if (vibrator != null && vibrator.hasVibrator()) {
				vibrator.vibrate(ms);
			}
		} catch (Exception e) {
			SDKWrapper.pluginLogE(LOG_TAG, "vibrate error", e);
		}
	}

	/**
	 * Codes passed as the event code of "system"/"share" events through staticHandleShareResult.
	 */
	private static final int SHARE_SUCCESS = 0;
	private static final int SHARE_FAIL = 1;
	private static final int SHARE_CANCEL = 2;
	private static final int SHARE_NOT_INSTALL = 3;
	private static final int SHARE_PARAMS_ERROR = 4;

	public static void staticHandleShareResult(int code, String errormsg)
	{
		SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_SHARE, code, errormsg);
	}

	public static void staticShare(String infoJsonList)
	{
		// With no instance the request is dropped and no share event is sent.
		if(null == mInstance) {
			return;
		}

		Hashtable<String, String> info = SDKWrapper.parseJsonToHashtable(infoJsonList);
		mInstance.share(info);
	}

	private void share(Hashtable<String, String> info) {
		// The install check runs on the calling thread. Parsing and sending run later on the main
		// thread through runOnMainThread.
		if(null == SDKWrapper.getInstance().getApi() || !SDKWrapper.getInstance().getApi().isWXAppInstalled()) {

			staticHandleShareResult(SHARE_NOT_INSTALL, "微信未安装");

			return;
		}

		SDKWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Both keys must be present and hold decimal integers; anything else is a params
				// error too.
				if(!info.containsKey("scene") || !info.containsKey("media_type")) {
					staticHandleShareResult(SHARE_PARAMS_ERROR, "scene 或 media_type 为空");

					return;
				}

				int scene, mediaType;
				try {
					scene = Integer.parseInt(Objects.requireNonNull(info.get("scene")));
					mediaType = Integer.parseInt(Objects.requireNonNull(info.get("media_type")));
				} catch (NumberFormatException e) {
					staticHandleShareResult(SHARE_PARAMS_ERROR, "scene 或 media_type 无效");
					return;
				}

				// media_type: 0 text, 1 image, 2 webpage, 3 music, 4 video
				switch (mediaType) {
					case 0:
						shareText(info.get("text"), scene);
						break;
					case 1:
						// thumb_size defaults to 100 pixels when absent. It is parsed outside the
						// try above, so a non-numeric value throws from this Runnable instead of
						// sending a params error.
						shareBitmap(info.get("image_path"),
								Integer.parseInt(getOrDefault(info, "thumb_size", "100")),
								scene);
						break;
					case 2:
						// Webpage, music and video shares take url plus optional title, text and
						// image_path, each defaulting to an empty string. An empty image_path
						// means no thumbnail.
						shareWebpage(info.get("url"),
								scene,
								getOrDefault(info, "title", ""),
								getOrDefault(info, "text", ""),
								getOrDefault(info, "image_path", ""));
						break;
					case 3:
						shareMusic(info.get("url"),
								scene,
								getOrDefault(info, "title", ""),
								getOrDefault(info, "text", ""),
								getOrDefault(info, "image_path", ""));
						break;
					case 4:
						shareVideo(info.get("url"),
								scene,
								getOrDefault(info, "title", ""),
								getOrDefault(info, "text", ""),
								getOrDefault(info, "image_path", ""));
						break;
					default:
					    staticHandleShareResult(SHARE_FAIL, "不支持的媒体类型");
				}
			}
		});
	}

	private void shareText(String text, int scene) {
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		// The text is also the message description; both are null when the "text" key is absent.
		msg.description = text;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		req.scene = scene;
		SDKWrapper.getInstance().getApi().sendReq(req);
	}

	private void shareBitmap(String bitmapPath, int thumb, int scene) {
		Bitmap bmp = getImage(bitmapPath);
		if(bmp == null) {
			// Reported when the file cannot be read or decoded, or when loading throws inside
			// getImage.
			staticHandleShareResult(SHARE_FAIL, "图片加载失败");
			return;
		}

		WXImageObject imgObj = new WXImageObject(bmp);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		// The thumbnail is a square of thumb_size pixels, so the source aspect ratio is not kept.
		// It must be read before bmp is recycled: for a square image of thumb_size pixels,
		// createScaledBitmap hands back bmp itself.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, thumb, thumb, true);
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
		bmp.recycle();

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = scene;
		SDKWrapper.getInstance().getApi().sendReq(req);
	}

	private void shareWebpage(String url, int scene, String title, String desc, String imagePath) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = desc;

		if(imagePath != null && !imagePath.isEmpty()) {
			Bitmap bmp = getImage(imagePath);
			if(bmp != null) {
				// Link shares use a fixed 50x50 thumbnail. If the image fails to load, the message
				// is still sent without a thumbnail instead of failing.
				Bitmap thumb = Bitmap.createScaledBitmap(bmp, 50, 50, true);
				msg.thumbData = Util.bmpToByteArray(thumb, true);
				bmp.recycle();
			}
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = scene;
		SDKWrapper.getInstance().getApi().sendReq(req);
	}

	private void shareMusic(String url, int scene, String title, String desc, String imagePath) {
		WXMusicObject music = new WXMusicObject();
		music.musicUrl = url;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = music;
		msg.title = title;
		msg.description = desc;

		if(imagePath != null && !imagePath.isEmpty()) {
			Bitmap bmp = getImage(imagePath);
			if(bmp != null) {
				// Uses the same optional 50x50 thumbnail rule as webpage shares.
				Bitmap thumb = Bitmap.createScaledBitmap(bmp, 50, 50, true);
				msg.thumbData = Util.bmpToByteArray(thumb, true);
				bmp.recycle();
			}
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("music");
		req.message = msg;
		req.scene = scene;
		SDKWrapper.getInstance().getApi().sendReq(req);
	}

	private void shareVideo(String url, int scene, String title, String desc, String imagePath) {
		WXVideoObject video = new WXVideoObject();
		video.videoUrl = url;
		WXMediaMessage msg = new WXMediaMessage(video);
		msg.title = title;
		msg.description = desc;

		if(imagePath != null && !imagePath.isEmpty()) {
			Bitmap bmp = getImage(imagePath);
			if(bmp != null) {
				// Uses the same optional 50x50 thumbnail rule as webpage shares.
				Bitmap thumb = Bitmap.createScaledBitmap(bmp, 50, 50, true);
				msg.thumbData = Util.bmpToByteArray(thumb, true);
				bmp.recycle();
			}
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("video");
		req.message = msg;
		req.scene = scene;
		SDKWrapper.getInstance().getApi().sendReq(req);
	}

	private Bitmap getImage(String pathName) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are allocated.
			BitmapFactory.decodeFile(pathName, opts);

			int width = opts.outWidth;
			int height = opts.outHeight;
			// Subsampling is chosen from the bounds-only pass, so a full-size bitmap is never
			// decoded. For a 1920x1080 landscape image, 1920/480 = 4 and the image decodes at
			// 480x270. For a 1080x2400 portrait image, 2400/800 = 3. Square images take the
			// landscape limit.
			int sampleSize = 1;

			if (width >= height && width > 480) {
				sampleSize = Math.round((float) width / 480);
			} else if (width < height && height > 800) {
				sampleSize = Math.round((float) height / 800);
			}
			if (sampleSize <= 0) sampleSize = 1;

			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sampleSize;

			Bitmap bmp = BitmapFactory.decodeFile(pathName, opts);
			// Null here means the file is missing or not a decodable image; any exception also
			// ends in null.
			if (bmp == null) return null;
			return compressImage(bmp);
		} catch (Exception e) {
			return null;
		}
	}

	private Bitmap compressImage(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int quality = 100;
		// Re-encodes at quality 100, 90, 80 and so on down to 0, until the JPEG drops below 101 KB
		// in integer division, meaning under 103424 bytes. The returned bitmap keeps the input's
		// pixel size; only the JPEG step reduces its quality.
		while (baos.toByteArray().length / 1024 > 100 && quality >= 0) {
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			quality -= 10;
		}
		// The final JPEG bytes are decoded into a new Bitmap, so the caller gets pixels at the
		// last quality tried, not the input bitmap.
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		return BitmapFactory.decodeStream(isBm, null, null);
	}

	private String buildTransaction(String type) {
		// The id is the type followed by the current millisecond count, so two shares of the same
		// type in the same millisecond get equal ids.
		return (type == null) ?
				String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private String getOrDefault(Hashtable<String, String> info, String key, String defaultValue) {
		// Hashtable holds no null values, so a present key always yields a non-null string; only
		// absent keys get the default.
		return info.containsKey(key) ? info.get(key) : defaultValue;
	}

	// 配置三方信息
	private void configDeveloperInfo() {
		// SDK init runs on the main thread and reports through "system"/"init": onSuccessed sends
		// code 0 with the SDK's message, and onFailed sends code 1 with a prefixed message. A
		// false return from initSDK sends a separate code 1 event, which can come in addition to a
		// callback.
		SDKWrapper.runOnMainThread(new Runnable() {

			@Override
            public void run() {
                boolean success = SDKWrapper.getInstance().initSDK(mActivity, SDKWrapper.getDeveloperInfo(),
						mInstance,  new SDKWrapper.ILoginCallback() {

							@Override
							public void onSuccessed(int code, String errormsg) {
								SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, 0, errormsg);
							}

							@Override
							public void onFailed(int code, String errormsg) {
								SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, 1, "初始化失败：" + errormsg);
							}
				});

				if(!success) {
					SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, 1, "初始化返回失败");
				}
			}

		});
	}

	private static int getStatusBarHeight(Activity activity) {
		int result = 0;
		// Looks up the platform's "status_bar_height" dimension resource. If it is not found, the
		// id is 0 and the height stays 0.
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = activity.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
}
