/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.sync.model;

import android.app.AlarmManager;

public enum SyncFrequency {
    HIGH_FREQUENCY(AlarmManager.INTERVAL_FIFTEEN_MINUTES),
    LOW_FREQUENCY(AlarmManager.INTERVAL_DAY);

    /**
     * Milliseconds between two syncs of this frequency.
     */
    public final long interval;

    SyncFrequency(long interval) {
        this.interval = interval;
    }
}
