/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.api;

public interface KiwiSDK {
    KiwiAnalytics analytics();

    KiwiUserManagement user();

    KiwiBillingManagement subscription();

    KiwiFeedbackManagement feedback();

    KiwiServices services();

    KiwiPromocodeManagement promocode();

    KiwiNewsletterManagement newsletter();

    KiwiConfigManagement config();

    void flush();
}
