/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.session;

import android.content.Context;

/**
 * A session spans the time any screen of the app is started: it opens with the first screen
 * started and closes when the last started screen stops.
 */
public class SessionManager {

    private static SessionManager instance;

    private final Context context;
    private int startedScreens;

    private SessionManager(Context context) {
        this.context = context;
    }

    public static synchronized SessionManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new SessionManager(app);
        }
        return instance;
    }

    /**
     * @return true when this call opened the session
     */
    public synchronized boolean startSession() {
        return startedScreens++ == 0;
    }

    /**
     * @return true when this call closed the session
     */
    public synchronized boolean stopSession() {
        if (startedScreens == 0) {
            return false;
        }
        return --startedScreens == 0;
    }
}
