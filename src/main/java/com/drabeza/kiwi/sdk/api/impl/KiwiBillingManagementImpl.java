/*
 * Subscription facade of the SDK. Register and restore both go through
 * BillingManager.processCommand, told apart by their SubscriptionOperation. Locally stored
 * subscriptions come from UserStore, remote fetch from UserManager, and sync from BillingManager
 * after null checks. Each asynchronous call returns a Future, and invalid sync input gives an
 * already completed future plus a warning instead of an exception.
 */
package com.drabeza.kiwi.sdk.api.impl;

import android.content.Context;

import com.drabeza.kiwi.sdk.api.KiwiBillingManagement;
import com.drabeza.kiwi.sdk.api.model.FetchSubscriptionsListener;
import com.drabeza.kiwi.sdk.api.model.RegisterSubscriptionCommand;
import com.drabeza.kiwi.sdk.api.model.RegisterSubscriptionListener;
import com.drabeza.kiwi.sdk.api.model.RestoreSubscriptionCommand;
import com.drabeza.kiwi.sdk.api.model.RestoreSubscriptionListener;
import com.drabeza.kiwi.sdk.api.model.Subscription;
import com.drabeza.kiwi.sdk.api.model.SyncSubscriptionListener;
import com.drabeza.kiwi.sdk.api.model.UnregisteredSubscription;
import com.drabeza.kiwi.sdk.billing.BillingManager;
import com.drabeza.kiwi.sdk.billing.model.SubscriptionOperation;
import com.drabeza.kiwi.sdk.user.UserManager;
import com.drabeza.kiwi.sdk.user.UserStore;
import com.drabeza.kiwi.sdk.util.FutureUtils;
import com.drabeza.kiwi.sdk.util.log.KLog;

import java.util.Set;
import java.util.concurrent.Future;

public class KiwiBillingManagementImpl implements KiwiBillingManagement {

    private final Context context;
    private final UserManager userManager;
    private final UserStore userStore;
    private final BillingManager billingManager;

    /**
     * All three collaborators are obtained through getInstance for the given context.
     */
    public KiwiBillingManagementImpl(Context context) {
        this.context = context;
        this.userManager = UserManager.getInstance(context);
        this.userStore = UserStore.getInstance(context);
        this.billingManager = BillingManager.getInstance(context);
    }

    /**
     * Passes the command and listener with REGISTER, so registration and restore share one
     * processing path.
     */
    @Override
    public Future<Void> register(RegisterSubscriptionCommand registerSubscriptionCommand, RegisterSubscriptionListener handler) {
        return billingManager.processCommand(registerSubscriptionCommand, handler, SubscriptionOperation.REGISTER);
    }

    @Override
    public Future<Void> restore(RestoreSubscriptionCommand restoreSubscriptionCommand,
                                RestoreSubscriptionListener handler) {
        // Same path as register, told apart only by RESTORE.
        return billingManager.processCommand(restoreSubscriptionCommand, handler, SubscriptionOperation.RESTORE);
    }

    @Override
    public Set<UnregisteredSubscription> getUnregisteredSubscriptions() {
        return billingManager.getUnregisteredSubscriptions();
    }

    @Override
    public Set<Subscription> getLocalSubscriptions() {
        // Reads the set kept by UserStore; fetchSubscriptions is the method that goes through
        // UserManager.
        return userStore.getSubscriptions();
    }

    @Override
    public Future<Void> fetchSubscriptions(FetchSubscriptionsListener handler) {
        return userManager.fetchSubscriptions(handler);
    }

    /**
     * A null subscription or a null id is rejected before BillingManager is reached, and in that
     * case the handler is not called.
     */
    @Override
    public Future<Void> syncSubscription(Subscription subscription, SyncSubscriptionListener handler) {
        if(subscription == null) {
            KLog.w(this, "KIWI_SDK", "Could not sync subscription. Subscription can not be null.");
            // The returned future is already done and yields null, so a caller waiting on it does
            // not block.
            return FutureUtils.completedFuture(Void.class, null);
        }
        if(subscription.getId() == null) {
            KLog.w(this, "KIWI_SDK", "Could not sync subscription. SubscriptionId can not be null.");
            return FutureUtils.completedFuture(Void.class, null);
        }
        return billingManager.syncSubscription(subscription, handler);
    }
}
