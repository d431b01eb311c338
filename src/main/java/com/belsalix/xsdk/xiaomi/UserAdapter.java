/*
 * Bridges script calls for SDK initialization, login, logout and exit to the shared SDKWrapper,
 * reporting outcomes as events on the user channel with the result codes declared below.
 * staticInit stores the developer configuration parsed from JSON, then creates the single
 * instance, whose constructor starts initialization on the main thread; staticLogin creates the
 * instance itself if needed. login goes straight to the SDK login once initialization has finished
 * and otherwise initializes first, then logs in. User id, token and login state are held by
 * SDKWrapper, not here.
 */
package com.belsalix.xsdk.xiaomi;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class UserAdapter
{
    private static final String ACTION_INIT       = "init";
    private static final String ACTION_LOGIN      = "login";
    private static final String ACTION_EXIT       = "exit";

    /**
     * Result codes sent to script.
     */
    public static final int ACTION_RET_INIT_SUCCESS = 0;
    /**
     * Codes 0 and 1 go with the init action, 2 to 4 with login and 5 with exit.
     */
    public static final int ACTION_RET_INIT_FAIL = 1;
    public static final int ACTION_RET_LOGIN_SUCCESS = 2;
    public static final int ACTION_RET_LOGIN_FAIL = 3;
    public static final int ACTION_RET_LOGIN_CANCEL = 4;
    public static final int ACTION_RET_EXIT_PAGE = 5;

    private static final String EVENT_CHANNEL     = "user";

    private static final String LOG_TAG           = "Xiaomi." + UserAdapter.class.getSimpleName( );
    /**
     * The constructor assigns this, so whichever adapter was built last is used by all static
     * methods.
     */
    private static UserAdapter mInstance    = null;

    private Activity      mActivity;

    public static void     staticInit(final String strJsonConfig)
    {
        // Developer info is stored before the instance is created because the constructor reads it
        // back with getDeveloperInfo to start initialization.
        SDKWrapper.setDeveloperInfo(SDKWrapper.parseJsonToHashtable(strJsonConfig));
        Activity activity = SDKWrapper.getActivity( );

        // A repeat call only reports success; it does not run initialization again.
        if( mInstance != null )
        {
            SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, ACTION_RET_INIT_SUCCESS, "初始化成功");
        }
        // With no activity and no instance, nothing is created and no event is sent.
        if( activity != null && mInstance == null )
        {
            mInstance = new UserAdapter( activity );
        }
    }

    public static void staticLogin()
    {
        // A lazily built instance starts its own initialization in the constructor, submitted
        // before login's runnable; login then checks isInited and, if that has not finished, calls
        // initSDK a second time itself.
        if( mInstance == null )
        {
            Activity activity = SDKWrapper.getActivity( );
            if( activity == null )
            {
                SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_LOGIN, ACTION_RET_LOGIN_FAIL, "no activity");
                return;
            }
            mInstance = new UserAdapter( activity );
        }
        mInstance.login( );
    }

    public static void staticLogout( )
    {
        // Logout only clears the logged-in flag in SDKWrapper; no event is sent, and without an
        // instance nothing happens.
        if( mInstance != null )
        {
            mInstance.logout( );
        }
    }

    public static void staticExit( )
    {
        if( mInstance != null )
        {
            mInstance.exit( );
        }
    }

    public static String  staticGetUserId(  )
    {
        String strUserID = SDKWrapper.getInstance( ).getUserId( );
        // A null id becomes an empty string, so script never receives null.
        if( strUserID != null )
        {
            return strUserID;
        }
        return "";
    }

    public static String  staticGetAccessToken( )
    {
        String accessToken = SDKWrapper.getInstance( ).getAccessToken( );
        // Same null-to-empty rule as the user id.
        if( accessToken != null )
        {
            return accessToken;
        }
        return "";
    }

    public static String staticGetPluginVersion( )
    {
        // Returned as is, without the null check the id and token getters have.
        return SDKWrapper.getInstance( ).getPluginVersion( );
    }

    public static void staticSetRoleInfo(final String infoJson)
    {
        if(mInstance != null)
        {
            Hashtable<String, Object> roleInfo = new Hashtable<String, Object>();
            try {

                // If the JSON cannot be parsed the exception is swallowed and an empty table is
                // passed on; JSON null values arrive as JSONObject.NULL rather than null, so
                // Hashtable.put does not reject them.
                JSONObject jsObj = new JSONObject(infoJson);
                Iterator<String> it = jsObj.keys();

                while (it.hasNext()) {
                    String key = it.next();
                    roleInfo.put(key, jsObj.get(key));
                }

            } catch (Exception e) {

            }

            mInstance.setRoleInfo(roleInfo);
        }
    }

    public static void staticSetUserInfo(final String infoJson)
    {
        if(mInstance != null)
        {
            // Values come from SDKWrapper.parseJsonToHashtable as strings, unlike the role info
            // above, which keeps each JSON value's type.
            Hashtable<String, String> userInfo =  SDKWrapper.parseJsonToHashtable(infoJson);
            mInstance.setUserInfo(userInfo);
        }
    }

	public UserAdapter(Context context)
	{
        mActivity = (Activity) context;
        mInstance = this;
        // Every construction, including the lazy one in staticLogin, triggers initSDK.
        configDeveloperInfo( SDKWrapper.getDeveloperInfo( ) );
	}

    public void configDeveloperInfo(final Hashtable<String, String> curDevInfo)
    {
        // curDevInfo must not be null, since its toString is called first.
        logD("configDeveloperInfo invoked " + curDevInfo.toString());
        SDKWrapper.runOnMainThread(new Runnable() {
            public void run( ) {
                // A false return is also reported as ACTION_RET_INIT_FAIL.
                if(!(SDKWrapper.getInstance().initSDK(mActivity, curDevInfo, mInstance, new SDKWrapper.ILoginCallback() {

                    @Override
                    public void onSuccessed(int code, String message) {
                        // The SDK's message is forwarded unchanged on both success and failure.
                        SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, ACTION_RET_INIT_SUCCESS, message);
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, ACTION_RET_INIT_FAIL, message);
                    }

                })))
                {
                    SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_INIT, ACTION_RET_INIT_FAIL, "初始化返回失败");
                }
            }
        });
    }

    public void login( )
    {
        SDKWrapper.runOnMainThread(new Runnable() {
            public void run() {
                // When the SDK is already initialized, login goes straight to userLogin; the
                // return below keeps the init path from also running.
                if (SDKWrapper.getInstance().isInited()) {
                    SDKWrapper.getInstance().userLogin(mActivity, new SDKWrapper.ILoginCallback() {

                        @Override
                        public void onSuccessed(int code, String message) {

                            // After success the id and token are read from SDKWrapper and sent as
                            // two extra strings instead of the callback's message.
                            String strUID = SDKWrapper.getInstance().getUserId();
                            String strSession = SDKWrapper.getInstance().getAccessToken();

                            logD("onSuccessed uid=" + strUID + " session=" + strSession);
                            SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_LOGIN, ACTION_RET_LOGIN_SUCCESS, strUID, strSession);
                        }

                        @Override
                        public void onCancelled(int code, String message) {
                            SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_LOGIN, ACTION_RET_LOGIN_CANCEL, message);
                        }

                        @Override
                        public void onFailed(int code, String message) {
                            SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_LOGIN, ACTION_RET_LOGIN_FAIL, message);
                        }

                    });
                    return;
                }

                // Not yet initialized: initialize with the stored developer info, then log in from
                // the success callback.
                SDKWrapper.getInstance().initSDK(mActivity, SDKWrapper.getDeveloperInfo(), mInstance, new SDKWrapper.ILoginCallback() {

                    @Override
                    public void onSuccessed(int code, String message) {
                        SDKWrapper.getInstance().userLogin(mActivity, new SDKWrapper.ILoginCallback() {
                            @Override
                            public void onSuccessed(int code, String message) {
                                SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_LOGIN, ACTION_RET_LOGIN_SUCCESS, SDKWrapper.getInstance().getUserId(), SDKWrapper.getInstance().getAccessToken());
                            }

                            @Override
                            public void onCancelled(int code, String message) {
                                SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_LOGIN, ACTION_RET_LOGIN_CANCEL, message);
                            }

                            @Override
                            public void onFailed(int code, String message) {
                                SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_LOGIN, ACTION_RET_LOGIN_FAIL, message);
                            }

                        });
                    }

                    @Override
                    public void onCancelled(int code, String message) {
                        // An init cancel is reported as a login failure, code 3, not as a login
                        // cancel.
                        SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_LOGIN, ACTION_RET_LOGIN_FAIL, message);
                    }

                    @Override
                    public void onFailed(int code, String message) {
                        SDKWrapper.sendToScript(EVENT_CHANNEL, ACTION_LOGIN, ACTION_RET_LOGIN_FAIL, message);
                    }

                });
            }
        });
    }

    //退出
    public void exit() {
        logD("exit() invoked!");
        SDKWrapper.runOnMainThread(new Runnable() {
            public void run( )
            {
                // Only the confirm result 10001 sends the exit event with code 5; the activity
                // itself is not finished here, and other results send nothing.
                MiCommplatform.getInstance().miAppExit(mActivity, new OnExitListner() {
                    @Override
                    public void onExit(int i) {
                        // 10001: the user confirmed leaving the game
                        if (i == 10001) {
                            actionResult(ACTION_EXIT, ACTION_RET_EXIT_PAGE, "退出确认");
                        }
                    }
                });
            }
        });
    }

    //注销
    public void logout() {
        SDKWrapper.getInstance().setLoggedIn(false);
    }

    public boolean isLoggedIn() {
        return SDKWrapper.getInstance().isLoggedIn();
    }

    public String getUserId() {

        return SDKWrapper.getInstance().getUserId();
    }

    public String getAccessToken() {

        return SDKWrapper.getInstance().getAccessToken();
    }

    public void actionResult(String action, int code, String msg)
    {
        logD("actionResult code=" + code + " msg=" + msg);
        SDKWrapper.sendToScript(EVENT_CHANNEL, action, code, msg);
    }

    public String getSDKVersion()
    {
        return SDKWrapper.getInstance().getSDKVersion();
    }

    public String getPluginVersion()
    {
        return SDKWrapper.getInstance().getPluginVersion();
    }

    public String getPluginName()
    {
        return SDKWrapper.getInstance().getPluginName();
    }

    public boolean isSupportFunction(String functionName)
    {
        return  SDKWrapper.isSupportFunction(UserAdapter.class, functionName);
    }

    public void setUserInfo(Hashtable<String, String> userInfo)
    {

    }

    public void setRoleInfo(Hashtable<String, Object> roleInfo)
    {

    }

    protected void logE(String msg, Exception e) {
        // A null exception selects the overload without a throwable.
        if( e == null ) {
            SDKWrapper.pluginLogE(LOG_TAG, msg);
        } else {
            SDKWrapper.pluginLogE(LOG_TAG, msg, e);
        }
    }

    protected void logD(String msg ) {
        try
        {
            SDKWrapper.pluginLogD(LOG_TAG, msg);
        }
        catch(final Exception e)
        {
            // A failure in debug logging is reported at error level instead of reaching the
            // caller.
            logE("logD error", e);
        }
    }
}
