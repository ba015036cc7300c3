package br.com.mivivia.mivivia;

import android.app.Application;
import android.content.Intent;

import br.com.mivivia.mivivia.service.InstalledAppsService;

import com.drabeza.kiwi.sdk.api.KiwiSDK;
import com.drabeza.kiwi.sdk.api.impl.KiwiSDKImpl;
import com.facebook.FacebookSdk;
import com.parse.Parse;
import com.parse.ParseConfig;

/**
 * Sets up the app's libraries once per process: Parse with the local datastore (settings in
 * strings.xml), the Facebook SDK and the Kiwi SDK. It also fetches the Parse config and starts
 * InstalledAppsService, which sets the app-usage alarm.
 */
public class MiviViaApplication extends Application {

    public static KiwiSDK kiwiSDK;

    @Override
    public void onCreate() {
        super.onCreate();

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());

        FacebookSdk.sdkInitialize(getApplicationContext());

        kiwiSDK = new KiwiSDKImpl(this);

        updateParseConfig();

        startService(new Intent(this, InstalledAppsService.class));
    }

    /**
     * Fetches the Parse config in the background; ParseConfig.getCurrentConfig() then holds the
     * server's values.
     */
    public static void updateParseConfig() {
        ParseConfig.getInBackground();
    }
}
