/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.promocode;

import android.content.Context;

import com.drabeza.kiwi.sdk.api.model.PromocodeValidateListener;

/**
 * There is no promotions server here, so no code is valid.
 */
public class PromocodeManager {

    private static PromocodeManager instance;

    private final Context context;

    private PromocodeManager(Context context) {
        this.context = context;
    }

    public static synchronized PromocodeManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PromocodeManager(app);
        }
        return instance;
    }

    public void validate(String promocode, PromocodeValidateListener listener) {
        listener.onSuccess(promocode, false);
    }
}
