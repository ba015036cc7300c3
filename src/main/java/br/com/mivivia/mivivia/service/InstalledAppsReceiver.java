/*
 * Routes broadcasts. Boot completion or an app update starts InstalledAppsService to schedule the
 * repeating alarm, and every other action, including the alarm's INSTALLED_TICK_ACTION, starts
 * CheckAppUsageIntentService.
 */
package br.com.mivivia.mivivia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstalledAppsReceiver extends BroadcastReceiver {
    public static String INSTALLED_TICK_ACTION =    "br.com.mivivia.mivivia.INSTALLED_TICK";

    public InstalledAppsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Matching is by substring, so any action containing either text takes the scheduling
        // path.
        if (action.contains("BOOT_COMPLETED") || action.contains("MY_PACKAGE_REPLACED")) {
            Intent intentService = new Intent(context, InstalledAppsService.class);
            context.startService(intentService);
        } else {
            Log.i("InstalledAppsReceiver", "Alarm Tick");

            Intent intentService = new Intent(context, CheckAppUsageIntentService.class);
            context.startService(intentService);
        }
    }
}
