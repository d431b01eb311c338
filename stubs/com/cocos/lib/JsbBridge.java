// Stand-in for the Cocos engine's JsbBridge (com.cocos.lib), which is not rebuilt here.
// It carries plain string pairs between native code and the script side: whoever plays the
// script (the start command, a test) sets a script callback and sends through sendToNative.
package com.cocos.lib;

public class JsbBridge {
    public interface ICallback {
        void onScript(String arg0, String arg1);
    }

    private static ICallback nativeCallback;
    private static ICallback scriptCallback;

    /** Native side: receives what the script sends. */
    public static void setCallback(ICallback cb) {
        nativeCallback = cb;
    }

    /** Script side: receives what native code sends. */
    public static void setScriptCallback(ICallback cb) {
        scriptCallback = cb;
    }

    public static boolean sendToScript(String arg0, String arg1) {
        ICallback cb = scriptCallback;
        if (cb == null) return false;
        cb.onScript(arg0, arg1);
        return true;
    }

    public static boolean sendToScript(String arg0) {
        return sendToScript(arg0, null);
    }

    /** Called by the script side. */
    public static boolean sendToNative(String arg0, String arg1) {
        ICallback cb = nativeCallback;
        if (cb == null) return false;
        cb.onScript(arg0, arg1);
        return true;
    }
}
