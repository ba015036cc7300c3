/*
 * Sends newsletter subscription requests to the NewsletterManager instance after a null check.
 */
package com.drabeza.kiwi.sdk.api.impl;

import android.content.Context;

import com.drabeza.kiwi.sdk.api.KiwiNewsletterManagement;
import com.drabeza.kiwi.sdk.newsletter.NewsletterManager;
import com.drabeza.kiwi.sdk.util.log.KLog;

public class KiwiNewsletterManagementImpl implements KiwiNewsletterManagement {

    private final NewsletterManager newsletterManager;

    public KiwiNewsletterManagementImpl(Context context) {
        this.newsletterManager = NewsletterManager.getInstance(context);
    }

    @Override
    public void subscribe(String email) {
        // Only null is rejected. An empty or blank address is still passed to NewsletterManager.
        if (email == null) {
            KLog.e(this, "KIWI_SDK", "Email can not be null in order to subscribe to newsletter");
            return;
        }

        newsletterManager.subscribe(email);
    }

}
