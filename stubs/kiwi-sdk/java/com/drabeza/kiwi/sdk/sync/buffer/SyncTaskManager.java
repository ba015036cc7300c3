/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.sync.buffer;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabeza.kiwi.sdk.sync.buffer.model.SyncTask;

/**
 * Keeps each sync task's enabled flag in the SDK's preferences; a task is enabled until it is
 * switched off.
 */
public class SyncTaskManager {

    private static SyncTaskManager instance;

    private final Context context;

    private SyncTaskManager(Context context) {
        this.context = context;
    }

    public static synchronized SyncTaskManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new SyncTaskManager(app);
        }
        return instance;
    }

    public void setEnabled(SyncTask task, boolean enabled) {
        preferences().edit().putBoolean("sync_task_" + task.name(), enabled).apply();
    }

    public boolean isEnabled(SyncTask task) {
        return preferences().getBoolean("sync_task_" + task.name(), true);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("kiwi_sdk", Context.MODE_PRIVATE);
    }
}
