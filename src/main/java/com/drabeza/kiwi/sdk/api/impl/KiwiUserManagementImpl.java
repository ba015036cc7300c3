package com.drabeza.kiwi.sdk.api.impl;

import android.content.Context;

import com.drabeza.kiwi.sdk.api.KiwiUserManagement;

/**
 * The SDK's user module. KiwiUserManagement declares no operations yet; the context is kept like
 * the other modules keep theirs.
 */
public class KiwiUserManagementImpl implements KiwiUserManagement {

    private final Context context;

    public KiwiUserManagementImpl(Context context) {
        this.context = context;
    }
}
