/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.user;

import android.content.Context;

import com.drabeza.kiwi.sdk.api.model.FetchSubscriptionsListener;
import com.drabeza.kiwi.sdk.api.model.Subscription;
import com.drabeza.kiwi.sdk.util.async.AsyncExecutor;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Nothing was ever paid, so a fetch finds no subscriptions and stores that.
 */
public class UserManager {

    private static UserManager instance;

    private final Context context;

    private UserManager(Context context) {
        this.context = context;
    }

    public static synchronized UserManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new UserManager(app);
        }
        return instance;
    }

    public Future<Void> fetchSubscriptions(final FetchSubscriptionsListener listener) {
        return AsyncExecutor.getInstance().submit(new Callable<Void>() {
            @Override
            public Void call() {
                Set<Subscription> subscriptions = new HashSet<Subscription>();
                UserStore.getInstance(context).setSubscriptions(subscriptions);
                if (listener != null) {
                    listener.onSuccess(subscriptions);
                }
                return null;
            }
        });
    }
}
