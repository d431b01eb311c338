// Stand-in for the Cocos engine's JsbBridgeWrapper (com.cocos.lib), which is not rebuilt here.
// Script events that arrive through JsbBridge go to the listeners added for them; native events
// go to the script through JsbBridge.
package com.cocos.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsbBridgeWrapper {
    public interface OnScriptEventListener {
        void onScriptEvent(String arg);
    }

    private static JsbBridgeWrapper instance;
    private final Map<String, List<OnScriptEventListener>> listeners = new HashMap<>();

    private JsbBridgeWrapper() {
        JsbBridge.setCallback(this::triggerEvents);
    }

    public static synchronized JsbBridgeWrapper getInstance() {
        if (instance == null) {
            instance = new JsbBridgeWrapper();
        }
        return instance;
    }

    public synchronized void addScriptEventListener(String eventName, OnScriptEventListener listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
    }

    public void dispatchEventToScript(String eventName, String arg) {
        JsbBridge.sendToScript(eventName, arg);
    }

    public void dispatchEventToScript(String eventName) {
        JsbBridge.sendToScript(eventName);
    }

    private void triggerEvents(String eventName, String arg) {
        List<OnScriptEventListener> list;
        synchronized (this) {
            list = listeners.get(eventName);
            if (list == null) return;
            list = new ArrayList<>(list);
        }
        for (OnScriptEventListener listener : list) {
            listener.onScriptEvent(arg);
        }
    }
}
