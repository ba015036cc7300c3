/*
 * Gives read-only access to SDK configuration. Each getter returns the matching value of the
 * ConfigManager instance for the context, with no checks or defaults added here.
 */
package com.drabeza.kiwi.sdk.api.impl;

import android.content.Context;

import com.drabeza.kiwi.sdk.api.KiwiConfigManagement;
import com.drabeza.kiwi.sdk.context.config.ConfigManager;

public class KiwiConfigManagementImpl implements KiwiConfigManagement {

    private final ConfigManager configManager;

    public KiwiConfigManagementImpl(Context context) {
        this.configManager = ConfigManager.getInstance(context);
    }

    @Override
    public String getApplicationKey() {
        return configManager.getApplicationKey();
    }

    @Override
    public String getGcmSenderId() {
        return configManager.getGcmSenderId();
    }

    @Override
    public boolean isSandboxEnabled() {
        return configManager.isSandboxEnabled();
    }
}
