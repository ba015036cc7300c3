/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabeza.kiwi.sdk.api.model.Subscription;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the ids of the user's subscriptions in the SDK's preferences.
 */
public class UserStore {

    private static UserStore instance;

    private final Context context;

    private UserStore(Context context) {
        this.context = context;
    }

    public static synchronized UserStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new UserStore(app);
        }
        return instance;
    }

    public Set<Subscription> getSubscriptions() {
        Set<Subscription> subscriptions = new HashSet<Subscription>();
        for (String id : preferences().getStringSet("subscriptions", new HashSet<String>())) {
            subscriptions.add(new Subscription(id));
        }
        return subscriptions;
    }

    public void setSubscriptions(Set<Subscription> subscriptions) {
        Set<String> ids = new HashSet<String>();
        for (Subscription subscription : subscriptions) {
            ids.add(subscription.getId());
        }
        preferences().edit().putStringSet("subscriptions", ids).apply();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("kiwi_sdk", Context.MODE_PRIVATE);
    }
}
