// Stand-in for the Xiaomi game SDK's MiCommplatform (sign-in, billing and the exit dialog), which is
// not served here. Written from its callers, with only the members they call. Sign-in succeeds with
// an account it makes; a payment answers unpaid (-18003); the exit dialog answers 10001 (confirmed).
// A test's own call may set the sign-in or payment answer. Every answer comes on the calling thread.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.util.UUID;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    private static final long ACCOUNT_UID = 1000001L;
    private static MiCommplatform instance;

    private int loginAnswer = 0;
    private int payAnswer = -18003;

    public static synchronized MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    public static void Init(Context context, MiAppInfo info) {
        // Init only logs the app info here; the app id and key are never checked.
        Log.d(TAG, "Init " + info);
    }

    /** For tests only: the code the next sign-ins answer (0 signs in). */
    public void setLoginAnswer(int code) {
        loginAnswer = code;
    }

    /** For tests only: the code the next payments answer (0 is paid). */
    public void setPayAnswer(int code) {
        payAnswer = code;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        int code = loginAnswer;
        // Every sign-in gets the same uid with a new random session id, so the session is never
        // one a server issued.
        listener.finishLoginProcess(code,
                code == 0 ? new MiAccountInfo(ACCOUNT_UID, UUID.randomUUID().toString()) : null);
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        Log.d(TAG, "miUniPay " + buyInfo);
        listener.finishPayProcess(payAnswer);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        // No dialog is shown and the answer is always 10001, so a caller's cancel path is never
        // taken.
        listener.onExit(10001);
    }
}
