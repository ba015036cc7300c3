/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.services.geolocation;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.drabeza.kiwi.sdk.api.model.DiscoverGeolocationListener;
import com.drabeza.kiwi.sdk.util.async.AsyncExecutor;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * A null ip is this device: its network country, else its locale's. There is no geolocation
 * service here to look up any other address.
 */
public class GeolocationManager {

    private static GeolocationManager instance;

    private final Context context;

    private GeolocationManager(Context context) {
        this.context = context;
    }

    public static synchronized GeolocationManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GeolocationManager(app);
        }
        return instance;
    }

    public Future<Void> discoverCountry(final String ipAddress, final DiscoverGeolocationListener listener) {
        return AsyncExecutor.getInstance().submit(new Callable<Void>() {
            @Override
            public Void call() {
                if (ipAddress != null) {
                    listener.onFailure("No geolocation service to look up " + ipAddress);
                    return null;
                }
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String country = telephony == null ? null : telephony.getNetworkCountryIso();
                if (country == null || country.isEmpty()) {
                    country = Locale.getDefault().getCountry();
                }
                listener.onSuccess(country.toUpperCase(Locale.US));
                return null;
            }
        });
    }
}
