package br.com.mivivia.mivivia.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import br.com.mivivia.mivivia.activity.feed.FeedActivity;
import br.com.mivivia.mivivia.util.PopServiceUtil;

import com.facebook.appevents.AppEventsLogger;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class MiviViaInstalledService extends IntentService {

    public static String SERVICE_EXTRA_PACKAGE = "packageId";

    public MiviViaInstalledService() {
        super("MiviViaInstalledService");

    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("APP_SERVICE", "INTENT SERVICE");

        // An intent without the package extra is ignored entirely, with no refresh broadcast.
        String packageId = intent.getStringExtra(SERVICE_EXTRA_PACKAGE);

        if (packageId != null) {
            try {
                // The status update and the event log share one try block, so a failed update also
                // skips the event; errors are swallowed.
                PopServiceUtil.updatePopStatus("androidPackage", packageId, "INSTALLED", false);

                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                logger.logEvent("EVENT_NAME_POP_INSTALLED");
            } catch (Exception e) {
                // Swallowing any exception if any for now
            }

            // This final block will broadcast message to listeners.
            Intent refreshBroadcast = new Intent(FeedActivity.ACTION_REFRESH);
            // The refresh is sent whether or not the update succeeded.
            sendBroadcast(refreshBroadcast);
        }
    }

}
