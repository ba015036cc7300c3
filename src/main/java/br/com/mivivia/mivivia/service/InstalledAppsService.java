/*
 * Schedules the periodic alarm that drives usage checks and offers a local binder that returns the
 * service instance.
 */
package br.com.mivivia.mivivia.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

public class InstalledAppsService extends Service {

    /**
     * Five minutes in milliseconds (1000*60*5 = 300000), used both as the alarm period here and as
     * the usage look-back window in CheckAppUsageIntentService.
     */
    public static final long USAGE_INTERVAL = 1000 * 60 * 5;
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    public class LocalBinder extends Binder {
        InstalledAppsService getService() {
            return InstalledAppsService.this;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(this, InstalledAppsReceiver.class);
        i.setAction(InstalledAppsReceiver.INSTALLED_TICK_ACTION);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
        // The first tick fires right away. The same PendingIntent on each start replaces the
        // earlier alarm rather than adding another, and ELAPSED_REALTIME does not wake the device.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), USAGE_INTERVAL, pi);

        return START_STICKY;
    }
}
