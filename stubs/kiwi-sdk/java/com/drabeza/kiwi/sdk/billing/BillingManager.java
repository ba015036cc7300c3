/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.billing;

import android.content.Context;

import com.drabeza.kiwi.sdk.api.model.Subscription;
import com.drabeza.kiwi.sdk.api.model.SubscriptionCommand;
import com.drabeza.kiwi.sdk.api.model.SubscriptionListener;
import com.drabeza.kiwi.sdk.api.model.UnregisteredSubscription;
import com.drabeza.kiwi.sdk.billing.model.SubscriptionOperation;
import com.drabeza.kiwi.sdk.util.async.AsyncExecutor;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * The store behind it answers unpaid: there is no purchase to register, restore or sync.
 */
public class BillingManager {

    private static BillingManager instance;

    private final Context context;

    private BillingManager(Context context) {
        this.context = context;
    }

    public static synchronized BillingManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BillingManager(app);
        }
        return instance;
    }

    public Future<Void> processCommand(SubscriptionCommand command, SubscriptionListener listener,
                                       SubscriptionOperation operation) {
        return notPaid(listener, "Could not " + operation.name().toLowerCase() + " the subscription: not paid.");
    }

    public Set<UnregisteredSubscription> getUnregisteredSubscriptions() {
        return Collections.emptySet();
    }

    public Future<Void> syncSubscription(Subscription subscription, SubscriptionListener listener) {
        return notPaid(listener, "Could not sync subscription " + subscription.getId() + ": not paid.");
    }

    private Future<Void> notPaid(final SubscriptionListener listener, final String reason) {
        return AsyncExecutor.getInstance().submit(new Callable<Void>() {
            @Override
            public Void call() {
                if (listener != null) {
                    listener.onFailure(reason);
                }
                return null;
            }
        });
    }
}
