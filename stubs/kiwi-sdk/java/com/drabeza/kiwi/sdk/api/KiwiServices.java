/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.api;

import com.drabeza.kiwi.sdk.api.model.DiscoverGeolocationListener;

import java.util.concurrent.Future;

public interface KiwiServices {
    Future<Void> discoverCurrentCountry(DiscoverGeolocationListener discoverCountryListener);

    Future<Void> discoverCountry(String ipAddress, DiscoverGeolocationListener discoverCountryListener);
}
