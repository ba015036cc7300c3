/*
 * Root object of the SDK. Its constructor checks system requirements and builds one facade each
 * for analytics, user, billing, feedback, services, promocode, newsletter and config on the same
 * context, then starts SyncAlarmManagerService. Each accessor returns the instance built in the
 * constructor. If validation fails, IllegalStateException is thrown before any facade is built or
 * service started. flush asks SyncService to run at both HIGH_FREQUENCY and LOW_FREQUENCY.
 */
package com.drabeza.kiwi.sdk.api.impl;

import android.content.Context;
import android.content.Intent;

import com.drabeza.kiwi.sdk.api.KiwiAnalytics;
import com.drabeza.kiwi.sdk.api.KiwiBillingManagement;
import com.drabeza.kiwi.sdk.api.KiwiConfigManagement;
import com.drabeza.kiwi.sdk.api.KiwiFeedbackManagement;
import com.drabeza.kiwi.sdk.api.KiwiNewsletterManagement;
import com.drabeza.kiwi.sdk.api.KiwiPromocodeManagement;
import com.drabeza.kiwi.sdk.api.KiwiSDK;
import com.drabeza.kiwi.sdk.api.KiwiServices;
import com.drabeza.kiwi.sdk.api.KiwiUserManagement;
import com.drabeza.kiwi.sdk.context.system.SystemRequirementsValidator;
import com.drabeza.kiwi.sdk.sync.SyncAlarmManagerService;
import com.drabeza.kiwi.sdk.sync.SyncService;
import com.drabeza.kiwi.sdk.sync.model.SyncFrequency;
import com.drabeza.kiwi.sdk.util.log.KLog;

public class KiwiSDKImpl implements KiwiSDK {

    private final Context context;
	private final KiwiAnalyticsImpl analyticsImpl;
	private final KiwiUserManagementImpl userImpl;
    private final KiwiBillingManagementImpl billingImpl;
	private final KiwiFeedbackManagementImpl feedbackImpl;
	private final KiwiServicesImpl servicesImpl;
	private final KiwiPromocodeManagement promocodeImpl;
    private final KiwiNewsletterManagement newsletterImpl;
    private final KiwiConfigManagement configImpl;

    public KiwiSDKImpl(Context context) {
		this.context = context;
        KLog.i(this, "KIWI_SDK", "KiwiSDK initializing. Version: {0}", "0.9.7");
		// Failing here leaves no facade built and no sync alarm service started, and the reasons
		// are in the KIWI_SDK log.
		if(!new SystemRequirementsValidator(context).validate()) {
			throw new IllegalStateException("Can't start KiwiSDK. See log tagged KIWI_SDK for details.");
		}
		// Building KiwiAnalyticsImpl disables the SEND_EVENTS and CLEAN_UP_EVENTS sync tasks as a
		// side effect.
		this.analyticsImpl = new KiwiAnalyticsImpl(context);
		this.userImpl = new KiwiUserManagementImpl(context);
        this.billingImpl = new KiwiBillingManagementImpl(context);
		this.feedbackImpl = new KiwiFeedbackManagementImpl(context);
		this.servicesImpl = new KiwiServicesImpl(context);
		this.promocodeImpl = new KiwiPromocodeManagementImpl(context);
        this.newsletterImpl = new KiwiNewsletterManagementImpl(context);
        this.configImpl = new KiwiConfigManagementImpl(context);

        // Started only after every facade exists.
        startSyncAlarmService();
	}

    /**
     * Uses an explicit intent for SyncAlarmManagerService on the stored context.
     */
    private void startSyncAlarmService() {
        context.startService(new Intent(context, SyncAlarmManagerService.class));
    }

    @Override
    public KiwiAnalytics analytics() {
		return analyticsImpl;
	}

	@Override
	public KiwiUserManagement user() {
		return userImpl;
	}

	@Override
	public KiwiBillingManagement subscription() {
		return billingImpl;
	}

	@Override
	public KiwiFeedbackManagement feedback() {
		return feedbackImpl;
	}

	@Override
	public KiwiServices services() {
		return servicesImpl;
	}

	@Override
	public KiwiPromocodeManagement promocode() {
		return promocodeImpl;
	}

    @Override
    public KiwiNewsletterManagement newsletter() {
        return newsletterImpl;
    }

    @Override
    public KiwiConfigManagement config() {
        return configImpl;
    }

    /**
     * Two service starts, one for each frequency. An exception from either start is logged, and
     * any start that has not yet run is skipped.
     */
    @Override
    public void flush() {
		try {
			KLog.d(this, "KIWI_SDK", "Flush KiwiSDK!");
			context.startService(SyncService.generateIntent(context, SyncFrequency.HIGH_FREQUENCY));
			context.startService(SyncService.generateIntent(context, SyncFrequency.LOW_FREQUENCY));
			KLog.d(this, "KIWI_SDK", "Flush successfully!");
		} catch (Exception ex) {
			KLog.e(this, "KIWI_SDK", "Unexpected error flushing.", ex);
		}
	}

}
