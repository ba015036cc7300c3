/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.drabeza.kiwi.sdk.sync.model.SyncFrequency;

/**
 * Sets one repeating alarm per sync frequency, each starting SyncService, then stops.
 */
public class SyncAlarmManagerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        for (SyncFrequency frequency : SyncFrequency.values()) {
            PendingIntent pendingIntent = PendingIntent.getService(this, frequency.ordinal(),
                    SyncService.generateIntent(this, frequency), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + frequency.interval, frequency.interval, pendingIntent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
