package com.belsalix.app.guandan;

import com.cocos.lib.JsbBridge;
import com.cocos.lib.JsbBridgeWrapper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Plays the game's script side of the Cocos bridge: records what native sends, sends script events. */
public final class Script {
    public final List<String[]> received = new ArrayList<>();
    public ActivityController<AppActivity> controller;

    /** A fresh bridge (the engine's wrapper is one per process) and the app's launcher activity started. */
    public static Script start() throws Exception {
        Field instance = JsbBridgeWrapper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Script script = new Script();
        JsbBridge.setScriptCallback((event, arg) -> {
            synchronized (script.received) {
                script.received.add(new String[]{event, arg});
            }
        });
        script.controller = Robolectric.buildActivity(AppActivity.class).setup();
        return script;
    }

    public AppActivity activity() {
        return controller.get();
    }

    public void send(String event, String arg) {
        JsbBridge.sendToNative(event, arg);
    }

    /** How many times native sent this event. */
    public int count(String event) {
        synchronized (received) {
            return (int) received.stream().filter(r -> r[0].equals(event)).count();
        }
    }

    /** The latest argument native sent with this event, or null. */
    public String last(String event) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i)[0].equals(event)) return received.get(i)[1];
            }
        }
        return null;
    }

    /** Runs the main looper until native sends this event (other threads may answer), or null after ms. */
    public String await(String event, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (count(event) > 0) return last(event);
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        return last(event);
    }
}
