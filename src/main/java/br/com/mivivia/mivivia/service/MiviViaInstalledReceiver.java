/*
 * Forwards a package broadcast to MiviViaInstalledService with the package name as an extra.
 */
package br.com.mivivia.mivivia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MiviViaInstalledReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentService = new Intent(context, MiviViaInstalledService.class);

        // For a data URI such as package:com.example.app, the scheme-specific part is the bare
        // package name com.example.app.
        String packageId = intent.getData().getSchemeSpecificPart();

        Log.i("Receiver", "Intent Received " + packageId);

        intentService.putExtra(MiviViaInstalledService.SERVICE_EXTRA_PACKAGE, packageId);

        context.startService(intentService);
    }
}
