// Stand-in for the Cocos engine's CocosHelper (com.cocos.lib), which is not rebuilt here.
// There is no separate game thread: the task runs on the calling thread.
package com.cocos.lib;

public class CocosHelper {
    public static void runOnGameThread(Runnable runnable) {
        // The task runs before runOnGameThread returns, unlike Cocos, which queues it to run later
        // on the game thread.
        runnable.run();
    }
}
