/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.newsletter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the subscribed email addresses in the SDK's preferences.
 */
public class NewsletterManager {

    private static NewsletterManager instance;

    private final Context context;

    private NewsletterManager(Context context) {
        this.context = context;
    }

    public static synchronized NewsletterManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new NewsletterManager(app);
        }
        return instance;
    }

    public synchronized void subscribe(String email) {
        SharedPreferences preferences = context.getSharedPreferences("kiwi_sdk", Context.MODE_PRIVATE);
        Set<String> emails = new HashSet<String>(preferences.getStringSet("newsletter_emails", new HashSet<String>()));
        emails.add(email);
        preferences.edit().putStringSet("newsletter_emails", emails).apply();
    }
}
