package com.belsalix.xsdk.xiaomi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;

/**
 * Static bridge for system queries from script. It keeps one shared instance, and its results go
 * out on the "system" channel under the "init" action.
 */
public class SystemAdapter
{
    private static final String ACTION_INIT       = "init";

    private static final String EVENT_CHANNEL     = "system";

    private static final String LOG_TAG           = "Xiaomi." + SystemAdapter.class.getSimpleName( );
    private static SystemAdapter mInstance        = null;

	private Activity      mActivity               = null;

	public SystemAdapter(Context context)
    {
        mActivity = (Activity) context;
        // The newest instance replaces the shared one, so the static methods use the most recently
        // given activity.
        mInstance = this;
	}

	public static void    staticInit( )
    {
        Activity activity = SDKWrapper.getActivity( );
        // An existing instance reports success on the init action right away, and initialization
        // still runs again below. Script can therefore get two init results for one call.
        if( mInstance != null )
        {
            SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, 0, "初始化成功");
        }

        if( activity != null && mInstance == null )
        {
            mInstance = new SystemAdapter( activity );
        }

        mInstance.configDeveloperInfo( );
    }

    private void configDeveloperInfo( )
    {
        SDKWrapper.runOnMainThread(new Runnable() {
            public void run( )
            {
                // The callback reports 0 with the message on success, or 1 with the message behind
                // a prefix on failure. A false return from initSDK is sent as a separate failure
                // with code 1.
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

    private void actionResult(int code, String msg)
    {
        SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, code, msg);
    }

    public static String  staticGetSystemInfo( )
    {
        // Always returns an empty JSON object.
        return "{}";
    }

    public static boolean staticIsNetworkConnected( )
    {
        if( mInstance == null ) { return false; }
        return SDKWrapper.networkReachable( mInstance.mActivity );
    }

    public static String staticGetNetworkType( )
    {
        // Without an instance there is no activity to ask for the connectivity service.
        if( mInstance == null ) { return "none"; }
        String strType = "unknown";
        try
        {
            ConnectivityManager cm = (ConnectivityManager)(mInstance.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo netInfo = cm.getActiveNetworkInfo( );
            // No active network, or one that is not connected, counts as "none". Any exception
            // leaves the result at "unknown".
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
                    // Mobile subtypes are grouped by generation. A subtype not listed here stays
                    // "unknown".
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
        SDKWrapper.runOnMainThread(new Runnable() {
            public void run() {
                MiCommplatform.getInstance().miAppExit(mInstance.mActivity, new OnExitListner() {
                    @Override
                    public void onExit(int i) {
                        // 10001: the user confirmed leaving the game
                        if (i == 10001) {
                            // On a confirmed exit, a plain white view replaces the screen content.
                            // The task is removed and the process ends 100 ms later, so
                            // System.exit stops the whole process, not only this activity.
                            View view = new View(mInstance.mActivity);
                            view.setBackgroundColor(Color.WHITE);
                            mInstance.mActivity.setContentView(view, new ViewGroup.LayoutParams(-1, -1));
                            view.postDelayed(() -> {
                                mInstance.mActivity.finishAndRemoveTask();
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
	    // Always reports level -1 and not charging. No battery state is read.
	    return "{\"level\":-1,\"isCharging\":false}";
	}

    public static void staticVibrateShort(String strPatternMS)
    {

    }

	public static void    staticVibrateLong( ) { vibrate( 200 ); }

	public  static void   staticOpenLink(String strLink)
    {

    }

	public static  void   staticSetClipboardData(String strDataText) { }

    private static void vibrate(int DurationMS)
    {

    }

    private static int  getStatusBarHeight( Activity act )
    {
        return 0;
    }
}
