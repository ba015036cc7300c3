/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class FutureUtils {

    private FutureUtils() {
    }

    /**
     * A Future that is already done and holds the value.
     */
    public static <T> Future<T> completedFuture(Class<T> type, final T value) {
        FutureTask<T> future = new FutureTask<T>(new Callable<T>() {
            @Override
            public T call() {
                return value;
            }
        });
        future.run();
        return future;
    }
}
