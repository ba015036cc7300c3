/*
 * Entry points for country geolocation. Both methods pass the work to the GeolocationManager
 * instance: one with a null IP for the current country, the other with the given address. Invalid
 * arguments give a warning and an already completed future, and the listener is not called.
 */
package com.drabeza.kiwi.sdk.api.impl;

import android.content.Context;

import com.drabeza.kiwi.sdk.api.KiwiServices;
import com.drabeza.kiwi.sdk.api.model.DiscoverGeolocationListener;
import com.drabeza.kiwi.sdk.services.geolocation.GeolocationManager;
import com.drabeza.kiwi.sdk.util.FutureUtils;
import com.drabeza.kiwi.sdk.util.log.KLog;

import java.util.concurrent.Future;

public class KiwiServicesImpl implements KiwiServices {

    private final Context context;

    private final GeolocationManager geolocationManager;

    public KiwiServicesImpl(Context context) {
        this.context = context;
        this.geolocationManager = GeolocationManager.getInstance(context);
    }

    @Override
    public Future<Void> discoverCurrentCountry(DiscoverGeolocationListener discoverCountryListener) {
        if (discoverCountryListener == null) {
            KLog.w(this, "KIWI_SDK", "DiscoverCountryHandler can not be null.");
            return FutureUtils.completedFuture(Void.class, null);
        }
        // A null address is the form this class uses for the current-country lookup.
        return geolocationManager.discoverCountry(null, discoverCountryListener);
    }

    @Override
    public Future<Void> discoverCountry(String ipAddress, DiscoverGeolocationListener discoverCountryListener) {
        // The address is checked before the listener. A null or blank value, such as " ", is
        // rejected here and the warning points to discoverCurrentCountry.
        if (ipAddress == null || ipAddress.trim().isEmpty()) {
            KLog.w(this, "KIWI_SDK",
                    "IpAddress can not be null or empty to discover the country." +
                    " Please, use KiwiServices#discoverCurrentCountry instead.");
            return FutureUtils.completedFuture(Void.class, null);
        }
        if (discoverCountryListener == null) {
            KLog.w(this, "KIWI_SDK", "DiscoverCountryHandler can not be null.");
            return FutureUtils.completedFuture(Void.class, null);
        }
        return geolocationManager.discoverCountry(ipAddress, discoverCountryListener);
    }

}
