/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.api;

import com.drabeza.kiwi.sdk.api.model.FetchSubscriptionsListener;
import com.drabeza.kiwi.sdk.api.model.RegisterSubscriptionCommand;
import com.drabeza.kiwi.sdk.api.model.RegisterSubscriptionListener;
import com.drabeza.kiwi.sdk.api.model.RestoreSubscriptionCommand;
import com.drabeza.kiwi.sdk.api.model.RestoreSubscriptionListener;
import com.drabeza.kiwi.sdk.api.model.Subscription;
import com.drabeza.kiwi.sdk.api.model.SyncSubscriptionListener;
import com.drabeza.kiwi.sdk.api.model.UnregisteredSubscription;

import java.util.Set;
import java.util.concurrent.Future;

public interface KiwiBillingManagement {
    Future<Void> register(RegisterSubscriptionCommand registerSubscriptionCommand, RegisterSubscriptionListener handler);

    Future<Void> restore(RestoreSubscriptionCommand restoreSubscriptionCommand, RestoreSubscriptionListener handler);

    Set<UnregisteredSubscription> getUnregisteredSubscriptions();

    Set<Subscription> getLocalSubscriptions();

    Future<Void> fetchSubscriptions(FetchSubscriptionsListener handler);

    Future<Void> syncSubscription(Subscription subscription, SyncSubscriptionListener handler);
}
