/*
 * Collects optional analytics values and turns them into a string map whose keys appear only for
 * non-null fields, so an event with nothing set gives an empty map.
 */
package app.loyalty.model.tracking;

import java.util.HashMap;
import java.util.Map;

/**
 * The context data of one analytics call. Fields left null are not sent.
 */
public class TrackingEvent {
    /** The value of a tap action (which menu entry, tab or button). */
    public String actionValue;
    public String shopName;
    /** An article event: "yyMMdd_id". */
    public String eventId;
    public String contributor;
    /** The menu a screen was opened from. */
    public String transitionType;
    /** The analytics events of the call. */
    public String events;

    public TrackingEvent() {
    }

    public TrackingEvent(String actionValue, String shopName, String eventId, String contributor,
                         String transitionType, String events) {
        this.actionValue = actionValue;
        this.shopName = shopName;
        this.eventId = eventId;
        this.contributor = contributor;
        this.transitionType = transitionType;
        this.events = events;
    }

    /** The set fields by name; events goes under the analytics events key "&&events". */
    public Map<String, String> toContextData() {
        // A new map on each call, so callers may change it without affecting this event.
        Map<String, String> data = new HashMap<>();
        put(data, "actionValue", actionValue);
        put(data, "shopName", shopName);
        put(data, "eventId", eventId);
        put(data, "contributor", contributor);
        put(data, "transitionType", transitionType);
        put(data, "&&events", events);
        return data;
    }

    /**
     * Only null is dropped; an empty string is still put under its key.
     */
    private static void put(Map<String, String> data, String key, String value) {
        if (value != null) {
            data.put(key, value);
        }
    }
}
