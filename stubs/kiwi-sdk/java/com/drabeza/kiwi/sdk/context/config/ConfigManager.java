/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.context.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the SDK settings from the app manifest's meta-data on every call.
 */
public class ConfigManager {

    public static final String APPLICATION_KEY = "com.drabeza.kiwi.sdk.APPLICATION_KEY";
    public static final String GCM_SENDER_ID = "com.drabeza.kiwi.sdk.GCM_SENDER_ID";
    public static final String SANDBOX = "com.drabeza.kiwi.sdk.SANDBOX";

    private static ConfigManager instance;

    private final Context context;

    private ConfigManager(Context context) {
        this.context = context;
    }

    public static synchronized ConfigManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ConfigManager(app);
        }
        return instance;
    }

    public String getApplicationKey() {
        Object value = metaData().get(APPLICATION_KEY);
        return value == null ? null : String.valueOf(value);
    }

    public String getGcmSenderId() {
        Object value = metaData().get(GCM_SENDER_ID);
        return value == null ? null : String.valueOf(value);
    }

    public boolean isSandboxEnabled() {
        return metaData().getBoolean(SANDBOX, false);
    }

    private Bundle metaData() {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? new Bundle() : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }
}
