/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.event;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabeza.kiwi.sdk.api.model.Event;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps tracked events (type and time) in the SDK's preferences until they are cleaned up.
 */
public class EventManager {

    private static final String EVENTS = "events";

    private static EventManager instance;

    private final Context context;

    private EventManager(Context context) {
        this.context = context;
    }

    public static synchronized EventManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new EventManager(app);
        }
        return instance;
    }

    public synchronized void track(Event event) throws JSONException {
        JSONArray events = events();
        events.put(new JSONObject()
                .put("type", String.valueOf(event.getEventType()))
                .put("time", System.currentTimeMillis()));
        save(events);
    }

    public synchronized int count() throws JSONException {
        return events().length();
    }

    /**
     * Drops the events tracked before the given time.
     */
    public synchronized void removeEventsOlderThan(long time) throws JSONException {
        JSONArray events = events();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getLong("time") >= time) {
                kept.put(events.getJSONObject(i));
            }
        }
        save(kept);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("kiwi_sdk", Context.MODE_PRIVATE);
    }

    private JSONArray events() throws JSONException {
        return new JSONArray(preferences().getString(EVENTS, "[]"));
    }

    private void save(JSONArray events) {
        preferences().edit().putString(EVENTS, events.toString()).apply();
    }
}
