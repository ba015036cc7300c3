/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.api;

import android.app.Activity;

import com.drabeza.kiwi.sdk.api.model.Event;
import com.drabeza.kiwi.sdk.api.model.EventType;

public interface KiwiAnalytics {
    void track(Event event);

    void track(EventType eventType);

    void startSession(Activity activity);

    void stopSession(Activity activity);
}
