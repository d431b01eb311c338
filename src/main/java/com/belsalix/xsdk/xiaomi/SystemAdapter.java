/*
 * Exposes device queries and actions to script through static methods that share one stored
 * instance holding the activity. staticInit creates that instance and runs SDK initialization on
 * the main thread, reporting the outcome as an init event on the system channel. The query methods
 * return JSON or plain strings synchronously, while exit, link, clipboard and vibration act on the
 * stored activity. Each query and action method returns a fixed fallback or does nothing when no
 * instance exists.
 */
package com.belsalix.xsdk.xiaomi;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;

import java.util.Locale;

import org.json.JSONObject;

public class SystemAdapter
{
    private static final String ACTION_INIT       = "init";

    private static final String EVENT_CHANNEL     = "system";

    private static final String LOG_TAG           = "Xiaomi." + SystemAdapter.class.getSimpleName( );
    /**
     * Assigned by the constructor as well as by staticInit, so the adapter built most recently is
     * the one every static method uses.
     */
    private static SystemAdapter mInstance        = null;

	/**
	 * Cast from the constructor's Context, so passing anything other than an Activity throws
	 * ClassCastException.
	 */
	private Activity      mActivity               = null;

	public SystemAdapter(Context context)
    {
        mActivity = (Activity) context;
        mInstance = this;
	}

	public static void    staticInit( )
    {
        Activity activity = SDKWrapper.getActivity( );
        // An existing instance reports success at once and then falls through to run
        // initialization again below, so a repeat call sends a second init event with the real
        // outcome.
        if( mInstance != null )
        {
            SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, 0, "初始化成功");
        }

        if( activity != null && mInstance == null )
        {
            mInstance = new SystemAdapter( activity );
        }

        // With no activity and no instance, no event is sent.
        if( mInstance != null )
        {
            mInstance.configDeveloperInfo( );
        }
    }

    private void configDeveloperInfo( )
    {
        // initSDK runs on the main thread; its callbacks map success to code 0 and failure to code
        // 1, and a false return from initSDK is itself reported as code 1.
        SDKWrapper.runOnMainThread(new Runnable() {
            public void run( )
            {
                if(!(SDKWrapper.getInstance().initSDK(mActivity, SDKWrapper.getDeveloperInfo(), mInstance, new SDKWrapper.ILoginCallback() {

                    @Override
                    public void onSuccessed(int code, String message) {
                        actionResult(0, message );
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        actionResult(1, "初始化失败：" + message );
                    }

                })))
                {
                    actionResult(1, "初始化返回失败" );
                }
            }
        });
    }

    /**
     * Sends the outcomes of configDeveloperInfo to script on the system channel under the init
     * action.
     */
    private void actionResult(int code, String msg)
    {
        SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, code, msg);
    }

    public static String  staticGetSystemInfo( )
    {
        // Without an instance there is no activity to read the display from.
        if( mInstance == null ) { return "{}"; }
        try
        {
            JSONObject systemInfo = new JSONObject( );
            DisplayMetrics displayMetrics = mInstance.mActivity.getResources( ).getDisplayMetrics( );
            // Window and screen sizes both come from the same display metrics, so the two pairs
            // are equal; a 1080 by 2340 display reports 1080 and 2340 for both.
            systemInfo.put("windowWidth", displayMetrics.widthPixels);
            systemInfo.put("windowHeight", displayMetrics.heightPixels);
            systemInfo.put("screenWidth", displayMetrics.widthPixels);
            systemInfo.put("screenHeight", displayMetrics.heightPixels);
            systemInfo.put("language", Locale.getDefault( ).getLanguage( ));
            systemInfo.put("platform", "android");
            systemInfo.put("brand", Build.BRAND);
            systemInfo.put("model", Build.MODEL);
            // density is the dp to pixel scale, for example 2.75 on a 440 dpi screen.
            systemInfo.put("pixelRatio", displayMetrics.density);
            int statusBarHeight = getStatusBarHeight( mInstance.mActivity );
            systemInfo.put("statusBarHeight", statusBarHeight);
            systemInfo.put("system", "Android " + Build.VERSION.RELEASE);
            systemInfo.put("version", Build.VERSION.RELEASE);
            systemInfo.put("SDKVersion", Build.VERSION.SDK_INT);

            // Only the status bar is taken off the top of the safe area.
            JSONObject safeArea = new JSONObject( );
            safeArea.put("left", 0);
            safeArea.put("right", displayMetrics.widthPixels);
            safeArea.put("top", statusBarHeight);
            safeArea.put("bottom", displayMetrics.heightPixels);
            safeArea.put("width", displayMetrics.widthPixels);
            // With a 2340 pixel display and a 66 pixel status bar, top is 66 and height is 2274.
            safeArea.put("height", displayMetrics.heightPixels - statusBarHeight);
            systemInfo.put("safeArea", safeArea);

            return systemInfo.toString( );
        }
        catch (Exception ex)
        {
            // Any failure yields the empty object, never partially filled JSON.
            SDKWrapper.pluginLogE(LOG_TAG, "staticGetSystemInfo error", ex);
            return "{}";
        }
    }

    public static boolean staticIsNetworkConnected( )
    {
        if( mInstance == null ) { return false; }
        // No instance also counts as not connected.
        return SDKWrapper.networkReachable( mInstance.mActivity );
    }

    public static String staticGetNetworkType( )
    {
        if( mInstance == null ) { return "none"; }
        // Stays unknown for connected types other than Wi-Fi and mobile, for mobile subtypes not
        // listed below, and when an exception cuts the lookup short, since the catch swallows it.
        String strType = "unknown";
        try
        {
            ConnectivityManager cm = (ConnectivityManager)(mInstance.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo netInfo = cm.getActiveNetworkInfo( );
            // No active network and one that is not yet connected both count as none.
            if( netInfo == null || !netInfo.isConnected( ) )
            {
                strType = "none";
            }
            else
            {
                int nType = netInfo.getType( );
                if( nType == ConnectivityManager.TYPE_WIFI )
                {
                    strType = "wifi";
                }
                else if( nType == ConnectivityManager.TYPE_MOBILE )
                {
                    int nSubType = netInfo.getSubtype( );
                    switch( nSubType )
                    {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN: strType = "2g"; break;

                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP: strType = "3g"; break;

                        case TelephonyManager.NETWORK_TYPE_LTE: strType = "4g"; break;
                        case TelephonyManager.NETWORK_TYPE_NR:  strType = "5g"; break;
                        default: break;
                    }
                }
            }
        }
        catch (Exception ex) { }
        return strType;
    }

    public static void staticExitProgram() {
	    if (mInstance == null) { return; }
        // The exit dialog is requested on the main thread with the stored activity; any result
        // other than 10001 leaves the app running.
        SDKWrapper.runOnMainThread(new Runnable() {
            public void run() {
                MiCommplatform.getInstance().miAppExit(mInstance.mActivity, new OnExitListner() {
                    @Override
                    public void onExit(int i) {
                        // 10001: the user confirmed leaving the game
                        if (i == 10001) {
                            // The current content is replaced by a plain white full-screen view,
                            // then after 100 ms the task is removed and the process ended.
                            View view = new View(mInstance.mActivity);
                            view.setBackgroundColor(Color.WHITE);
                            mInstance.mActivity.setContentView(view, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            view.postDelayed(() -> {
                                mInstance.mActivity.finishAndRemoveTask();
                                // Ends the whole process as well as removing the task from
                                // recents.
                                System.exit(0);
                            }, 100);
                        }
                    }
                });
            }
        });
    }

	public static String	staticGetBatteryInfo( )
	{
	    // Level -1 and not charging when there is no instance or no battery state to read.
	    try
	    {
	        if( mInstance != null )
	        {
	            // With a null receiver, this only reads the sticky battery intent.
	            Intent batteryStatus = mInstance.mActivity.registerReceiver( null, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ) );
	            if( batteryStatus != null )
	            {
	                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	                // Percent is level over scale: level 45 with scale 100 gives 45.0 and level
	                // 150 with scale 200 gives 75.0; the int cast below truncates, so 99.9 becomes
	                // 99.
	                float batteryPct = (level / (float) scale) * 100;
	                // A full battery counts as charging too; discharging, not charging and unknown
	                // do not.
	                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
	                    || status == BatteryManager.BATTERY_STATUS_FULL;

	                JSONObject batteryInfo = new JSONObject( );
	                batteryInfo.put("level", (int) batteryPct);
	                batteryInfo.put("isCharging", isCharging);
	                return batteryInfo.toString( );
	            }
	        }
	    }
	    catch (Exception ex)
	    {
	        SDKWrapper.pluginLogE(LOG_TAG, "staticGetBatteryInfo error", ex);
	    }
	    return "{\"level\":-1,\"isCharging\":false}";
	}

    public static void staticVibrateShort(String type)
    {
        // 15 ms for any type other than heavy or medium, including null, since equals is called on
        // the literal.
        int duration = 15;
        if( "heavy".equals( type ) ) { duration = 30; }
        else if( "medium".equals( type ) ) { duration = 20; }
        vibrate( duration );
    }

	public static void    staticVibrateLong( ) { vibrate( 200 ); }

	public  static void   staticOpenLink(String strLink)
    {
        if( mInstance == null ) { return; }
        try
        {
            // A link with no handling activity throws here and is only logged.
            mInstance.mActivity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( strLink ) ) );
        }
        catch (Exception ex)
        {
            SDKWrapper.pluginLogE(LOG_TAG, "staticOpenLink error", ex);
        }
    }

	public static  void   staticSetClipboardData(String strDataText)
    {
        if( mInstance == null ) { return; }
        try
        {
            ClipboardManager cm = (ClipboardManager) mInstance.mActivity.getSystemService( Context.CLIPBOARD_SERVICE );
            // The clip is labelled text; a missing clipboard service leaves cm null and the
            // resulting exception is only logged.
            cm.setPrimaryClip( ClipData.newPlainText( "text", strDataText ) );
        }
        catch (Exception ex)
        {
            SDKWrapper.pluginLogE(LOG_TAG, "staticSetClipboardData error", ex);
        }
    }

    private static void vibrate(int durationMs)
    {
        if( mInstance == null ) { return; }
        try
        {
            Vibrator vibrator = (Vibrator) mInstance.mActivity.getSystemService( Context.VIBRATOR_SERVICE );
            // Nothing happens on devices without vibration hardware.
            if( vibrator != null && vibrator.hasVibrator( ) )
            {
                vibrator.vibrate( durationMs );
            }
        }
        catch (Exception ex)
        {
            SDKWrapper.pluginLogE(LOG_TAG, "vibrate error", ex);
        }
    }

    private static int  getStatusBarHeight( Activity act )
    {
        // 0 when the platform defines no such dimension, which leaves the safe area as the full
        // display.
        int result = 0;
        // getIdentifier returns 0 when the name is not found, which the check below relies on.
        int resourceId = act.getResources( ).getIdentifier( "status_bar_height", "dimen", "android" );
        if( resourceId > 0 )
        {
            result = act.getResources( ).getDimensionPixelSize( resourceId );
        }
        return result;
    }
}
