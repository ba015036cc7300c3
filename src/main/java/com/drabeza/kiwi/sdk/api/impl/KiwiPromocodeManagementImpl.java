/*
 * Validates a promocode on the shared AsyncExecutor, reporting the result through the caller's
 * listener. Bad input is logged and answered with an already completed future instead of an
 * exception.
 */
package com.drabeza.kiwi.sdk.api.impl;

import android.content.Context;

import com.drabeza.kiwi.sdk.api.KiwiPromocodeManagement;
import com.drabeza.kiwi.sdk.api.model.PromocodeValidateListener;
import com.drabeza.kiwi.sdk.promocode.PromocodeManager;
import com.drabeza.kiwi.sdk.util.FutureUtils;
import com.drabeza.kiwi.sdk.util.async.AsyncExecutor;
import com.drabeza.kiwi.sdk.util.log.KLog;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class KiwiPromocodeManagementImpl implements KiwiPromocodeManagement {

	private final Context context;
	private final PromocodeManager promocodeManager;

	public KiwiPromocodeManagementImpl(Context context) {
		this.context = context;
		this.promocodeManager = PromocodeManager.getInstance(context);
	}

	@Override
	public Future<Void> validate(final String promocode, final PromocodeValidateListener promocodeValidateListener) {
		// A code made only of spaces, such as "  ", trims to empty and is rejected like null.
		if(promocode == null || promocode.trim().isEmpty()) {
			KLog.w(this, "KIWI_SDK", "Promocode can not be null or empty in order to validate.");
			return FutureUtils.completedFuture(Void.class, null);
		}
		if(promocodeValidateListener == null ) {
			KLog.w(this, "KIWI_SDK", "PromocodeValidateHandler can not be null.");
			return FutureUtils.completedFuture(Void.class, null);
		}
		// The Callable does its work only by calling validate, so the result reaches the caller
		// through the listener; the Future yields null and only signals that the work finished.
		return AsyncExecutor.getInstance().submit(new Callable<Void>() {
			@Override
			public Void call() {
				promocodeManager.validate(promocode, promocodeValidateListener);
				return null;
			}
		});
	}
}
