/*
 * Carries one analytics request to AnalyticsEventHandler: a type plus whichever of name, data map,
 * page name, context, activity, boolean config value or push identifier that type needs. Producers
 * set the public fields directly, and the handler reads them according to the type.
 */
package com.albevio.dexter.android.walsworth.analytics;

import android.app.Activity;
import android.content.Context;

import com.albevio.dexter.android.walsworth.model.enums.Orientation;

import java.util.Map;

public class AnalyticsEvent {

    public AnalyticsEvent(EventType eventType, String eventName, Map<String, Object> eventData) {
        this.type = eventType;
        this.eventName = eventName;
        this.eventData = eventData;
    }

    public AnalyticsEvent(EventType eventType, String eventName, Map<String, Object> eventData, String pageName) {
        this.type = eventType;
        this.eventName = eventName;
        this.eventData = eventData;
        this.pageName = pageName;
    }

    /**
     * Leaves every other field at its default, so callers set the fields the type needs, such as
     * context, activity, configValue or pushIdentifier.
     */
    public AnalyticsEvent(EventType eventType) {
        type = eventType;
    }

    public EventType getEventType() {
        return type;
    }

    public String getEventName() {
        return eventName;
    }

    public String getPageName() {
        // Falls back to the event name. For example, an event built without a page name and named
        // "Library" reports "Library" as its page.
        return (pageName != null) ? pageName : eventName;
    }

    public Map<String, Object> getEventData() {
        return eventData;
    }

    public boolean getEventConfigValue() {
        return configValue;
    }

    public Context getContextForAnalytics() {
        return context;
    }

    public Activity getActivityForAnalytics() {
        return activity;
    }

    /**
     * Writes into the event's own map in place, and does nothing when the map is null.
     */
    public void addNetwork(boolean connected){
        if(eventData != null) {
            eventData.put("dps.app.network", (connected ? "Online" : "Offline"));
        }
    }

    public void addOrientation(Orientation orientation){
        if(eventData != null) {
            eventData.put("dps.app.orientation", orientation.toString());
        }
    }

    /**
     * Read only when handling SET_PUSH_IDENTIFIER, and configValue only when handling SET_PRIVACY,
     * where true means opt in.
     */
    public String pushIdentifier;

    public Activity activity;
    public Context context;
    public boolean configValue;
    public String eventName;
    public String pageName;
    public Map<String, Object> eventData;
    public EventType type;

    /**
     * SETUP has no case in the handler's switch, so dispatching it reaches that switch's default
     * branch.
     */
    enum EventType {
        SETUP,
        ACTION,
        STATE,
        APP_LAUNCH,
        APP_RESUME,
        APP_PAUSE,
        MEDIA,
        SET_PRIVACY,
        SET_PUSH_IDENTIFIER
    }

}
