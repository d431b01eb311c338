// Stand-in for the ThinkingData Android SDK's updatable event (not served here): an event name,
// its properties and the event id that later updates of the same event share.
package cn.thinkingdata.analytics.model;

import org.json.JSONObject;

public class TDUpdatableEventModel {
    private final String eventName;
    private final JSONObject properties;
    private final String eventId;

    public TDUpdatableEventModel(String eventName, JSONObject properties, String eventId) {
        this.eventName = eventName;
        this.properties = properties;
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public String getEventId() {
        return eventId;
    }
}
