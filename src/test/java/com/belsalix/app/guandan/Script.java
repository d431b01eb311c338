/*
 * Each test builds its session with start. start tears down the previous activity's Kms state,
 * then clears the bridge wrapper singleton and the ready flag by reflection. It then installs a
 * callback that records what native sends and sets up a new launcher activity. Tests send events
 * and read the replies through count, last or await. The received list is also written from
 * whatever thread native answers on, so every read and write locks it.
 */
package com.belsalix.app.guandan;

import com.cocos.lib.JsbBridge;
import com.cocos.lib.JsbBridgeWrapper;
import com.rentatro.bridge.Kms;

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

    /**
     * The app's launcher activity started as in a new process: the engine's bridge and Kms's state
     * live as long as the process, and the tests share one.
     */
    public static Script start() throws Exception {
        // This applies only when an earlier test left an activity in Kms, so its state does not
        // carry over.
        if (Kms.getActivity() != null) Kms.destroy();
        reset(JsbBridgeWrapper.class, "instance", null);
        reset(Kms.class, "cocosReady", false);
        Script script = new Script();
        // The callback is set before the activity is built, so messages sent during setup are
        // recorded too.
        JsbBridge.setScriptCallback((event, arg) -> {
            synchronized (script.received) {
                script.received.add(new String[]{event, arg});
            }
        });
        // setup runs create, start and resume.
        script.controller = Robolectric.buildActivity(AppActivity.class).setup();
        return script;
    }

    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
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
            // Each round idles the main looper so that answers posted there run. The 10 ms sleep
            // gives answers from other threads time to arrive.
            ShadowLooper.idleMainLooper();
            if (count(event) > 0) return last(event);
            Thread.sleep(10);
        }
        // One last idle after the deadline. last may still return null if nothing ever came.
        ShadowLooper.idleMainLooper();
        return last(event);
    }
}
