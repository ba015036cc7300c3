/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.context.system;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.drabeza.kiwi.sdk.context.config.ConfigManager;
import com.drabeza.kiwi.sdk.util.log.KLog;

/**
 * Checks what the SDK needs from the app before it starts; each missing item is logged as an
 * error under KIWI_SDK.
 */
public class SystemRequirementsValidator {

    private final Context context;

    public SystemRequirementsValidator(Context context) {
        this.context = context;
    }

    public boolean validate() {
        boolean valid = true;
        String applicationKey = ConfigManager.getInstance(context).getApplicationKey();
        if (applicationKey == null || applicationKey.trim().isEmpty()) {
            KLog.e(this, "KIWI_SDK", "Application key missing: add the meta-data {0} to the manifest.",
                    ConfigManager.APPLICATION_KEY);
            valid = false;
        }
        if (context.getPackageManager().checkPermission(Manifest.permission.INTERNET, context.getPackageName())
                != PackageManager.PERMISSION_GRANTED) {
            KLog.e(this, "KIWI_SDK", "Permission missing: {0}.", Manifest.permission.INTERNET);
            valid = false;
        }
        return valid;
    }
}
