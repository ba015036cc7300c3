/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.api.model;

public interface DiscoverGeolocationListener {
    /**
     * @param countryCode ISO 3166 country code, upper case
     */
    void onSuccess(String countryCode);

    void onFailure(String reason);
}
