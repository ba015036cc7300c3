/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.sync.buffer.model;

import com.drabeza.kiwi.sdk.sync.model.SyncFrequency;

public enum SyncTask {
    SEND_EVENTS(SyncFrequency.HIGH_FREQUENCY),
    CLEAN_UP_EVENTS(SyncFrequency.LOW_FREQUENCY);

    /**
     * The sync that runs this task.
     */
    public final SyncFrequency frequency;

    SyncTask(SyncFrequency frequency) {
        this.frequency = frequency;
    }
}
