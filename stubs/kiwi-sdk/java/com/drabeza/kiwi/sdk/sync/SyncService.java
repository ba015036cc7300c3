/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.drabeza.kiwi.sdk.event.EventManager;
import com.drabeza.kiwi.sdk.sync.buffer.SyncTaskManager;
import com.drabeza.kiwi.sdk.sync.buffer.model.SyncTask;
import com.drabeza.kiwi.sdk.sync.model.SyncFrequency;
import com.drabeza.kiwi.sdk.util.log.KLog;

/**
 * Runs the enabled sync tasks of one frequency.
 */
public class SyncService extends IntentService {

    public static final String EXTRA_FREQUENCY = "com.drabeza.kiwi.sdk.sync.FREQUENCY";
    /**
     * Events older than this are dropped by CLEAN_UP_EVENTS: seven days.
     */
    public static final long MAX_EVENT_AGE = 7L * 24 * 60 * 60 * 1000;

    public SyncService() {
        super("KiwiSyncService");
    }

    public static Intent generateIntent(Context context, SyncFrequency frequency) {
        return new Intent(context, SyncService.class).putExtra(EXTRA_FREQUENCY, frequency.name());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SyncFrequency frequency = SyncFrequency.valueOf(intent.getStringExtra(EXTRA_FREQUENCY));
        SyncTaskManager taskManager = SyncTaskManager.getInstance(this);
        for (SyncTask task : SyncTask.values()) {
            if (task.frequency != frequency || !taskManager.isEnabled(task)) {
                continue;
            }
            try {
                EventManager eventManager = EventManager.getInstance(this);
                if (task == SyncTask.SEND_EVENTS) {
                    KLog.i(this, "KIWI_SDK", "No Kiwi server to send to: {0} events stay on the device.",
                            eventManager.count());
                } else {
                    eventManager.removeEventsOlderThan(System.currentTimeMillis() - MAX_EVENT_AGE);
                }
            } catch (Exception ex) {
                KLog.e(this, "KIWI_SDK", "Sync task {0} failed.", task, ex);
            }
        }
    }
}
