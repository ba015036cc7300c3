/*
 * Handles event tracking and session start and stop for the SDK by forwarding to the shared
 * EventManager and SessionManager instances. Any exception is logged under KIWI_SDK instead of
 * being passed to the caller. Construction switches off the SEND_EVENTS and CLEAN_UP_EVENTS sync
 * tasks. An accepted session start records an OPEN event, and an accepted stop starts SyncService
 * at HIGH_FREQUENCY.
 */
package com.drabeza.kiwi.sdk.api.impl;

import android.app.Activity;
import android.content.Context;

import com.drabeza.kiwi.sdk.api.KiwiAnalytics;
import com.drabeza.kiwi.sdk.api.model.Event;
import com.drabeza.kiwi.sdk.api.model.EventType;
import com.drabeza.kiwi.sdk.event.EventManager;
import com.drabeza.kiwi.sdk.session.SessionManager;
import com.drabeza.kiwi.sdk.sync.SyncService;
import com.drabeza.kiwi.sdk.sync.buffer.SyncTaskManager;
import com.drabeza.kiwi.sdk.sync.buffer.model.SyncTask;
import com.drabeza.kiwi.sdk.sync.model.SyncFrequency;
import com.drabeza.kiwi.sdk.util.log.KLog;

public class KiwiAnalyticsImpl implements KiwiAnalytics {

    private final Context context;
    private final EventManager eventManager;
    private final SessionManager sessionManager;

    public KiwiAnalyticsImpl(Context context) {
        this.context = context;
        this.eventManager = EventManager.getInstance(context);
        this.sessionManager = SessionManager.getInstance(context);

        disableUnnecessaryTasks();

        KLog.i(this, "KIWI_SDK", "KiwiSDK started successfully!");
    }

    /**
     * These tasks are switched off in the shared SyncTaskManager each time this class is
     * constructed.
     */
    private void disableUnnecessaryTasks() {
        SyncTaskManager.getInstance(context).setEnabled(SyncTask.SEND_EVENTS, false);
        SyncTaskManager.getInstance(context).setEnabled(SyncTask.CLEAN_UP_EVENTS, false);
    }

    @Override
    public void track(Event event) {
        try {
            eventManager.track(event);
        } catch (Exception ex) {
            KLog.e(this, "KIWI_SDK", "Unexpected error tracking event. Event={0}. message={1}",
                    event,
                    ex.getMessage(),
                    ex
            );
        }
    }

    /**
     * Wraps the type in a new Event with no other fields set, then tracks it like the Event
     * overload.
     */
    @Override
    public void track(EventType eventType) {
        try {
            eventManager.track(new Event().withEventType(eventType));
        } catch (Exception ex) {
            KLog.e(this, "KIWI_SDK", "Unexpected error tracking event. EventType={0}. message={1}",
                    eventType,
                    ex.getMessage(),
                    ex
            );
        }
    }

    @Override
    public void startSession(Activity activity) {
        try {
            // OPEN is tracked only when startSession returns true.
            if(sessionManager.startSession()){
                eventManager.track(new Event().withEventType(EventType.OPEN));
            }
        } catch (Exception ex) {
            KLog.e(this, "KIWI_SDK", "Unexpected error starting session.", ex);
        }
    }

    @Override
    public void stopSession(Activity activity) {
        try {
            // Sync is requested only when stopSession returns true.
            if(sessionManager.stopSession()){
                context.startService(SyncService.generateIntent(context, SyncFrequency.HIGH_FREQUENCY));
            }
        } catch (Exception ex) {
            KLog.e(this, "KIWI_SDK", "Unexpected error stopping session.", ex);
        }
    }

}
