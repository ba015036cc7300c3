/*
 * Robolectric tests of how the Kiwi analytics stub, as the app wires it, stores events and starts
 * syncs. The app's screens share one session: its start is stored once by EventManager, and when
 * the last screen stops, a high-frequency SyncService starts. flush starts syncs of both
 * frequencies. syncsStarted turns each recorded SyncService start into its frequency extra.
 */
package com.drabeza.kiwi.sdk.api.impl;

import android.app.Application;
import android.content.Intent;

import br.com.mivivia.mivivia.Backend;
import br.com.mivivia.mivivia.MiviViaApplication;
import br.com.mivivia.mivivia.activity.LoginActivity;
import br.com.mivivia.mivivia.activity.TermsActivity;

import com.drabeza.kiwi.sdk.api.KiwiSDK;
import com.drabeza.kiwi.sdk.api.model.Event;
import com.drabeza.kiwi.sdk.api.model.EventType;
import com.drabeza.kiwi.sdk.event.EventManager;
import com.drabeza.kiwi.sdk.sync.SyncService;
import com.drabeza.kiwi.sdk.sync.buffer.SyncTaskManager;
import com.drabeza.kiwi.sdk.sync.buffer.model.SyncTask;
import com.drabeza.kiwi.sdk.sync.model.SyncFrequency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KiwiAnalyticsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final KiwiSDK kiwi = MiviViaApplication.kiwiSDK;

    /** The frequencies of the syncs started since the last call. */
    private List<String> syncsStarted() {
        List<String> syncs = new ArrayList<String>();
        for (Intent started : Backend.startedServices(SyncService.class)) {
            syncs.add(started.getStringExtra(SyncService.EXTRA_FREQUENCY));
        }
        return syncs;
    }

    @Test
    public void screensShareOneSessionThatSyncsWhenTheLastStops() throws Exception {
        EventManager events = EventManager.getInstance(app);
        // Called once and discarded, so that starts from before this point are not counted.
        syncsStarted();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(1, events.count());

        ActivityController<TermsActivity> terms = Robolectric.buildActivity(TermsActivity.class).setup();
        // Terms is up before login stops, so the session stays open: no new event and no sync yet.
        login.pause().stop();
        assertEquals(1, events.count());
        assertEquals(0, syncsStarted().size());

        // Stopping the last screen starts one HIGH_FREQUENCY sync and still adds no event.
        terms.pause().stop();
        assertEquals(1, events.count());
        List<String> syncs = syncsStarted();
        assertEquals(1, syncs.size());
        assertEquals(SyncFrequency.HIGH_FREQUENCY.name(), syncs.get(0));
    }

    @Test
    public void trackedEventsAreKeptAndFlushSyncsBothFrequencies() throws Exception {
        EventManager events = EventManager.getInstance(app);
        kiwi.analytics().track(EventType.OPEN);
        kiwi.analytics().track(new Event().withEventType(EventType.OPEN));
        assertEquals(2, events.count());

        syncsStarted();
        // flush must start the high-frequency sync before the low-frequency one.
        kiwi.flush();
        List<String> syncs = syncsStarted();
        assertEquals(2, syncs.size());
        assertEquals(SyncFrequency.HIGH_FREQUENCY.name(), syncs.get(0));
        assertEquals(SyncFrequency.LOW_FREQUENCY.name(), syncs.get(1));

        // With sending and clean-up both disabled, running a low-frequency sync must leave both
        // stored events in place.
        assertFalse(SyncTaskManager.getInstance(app).isEnabled(SyncTask.SEND_EVENTS));
        assertFalse(SyncTaskManager.getInstance(app).isEnabled(SyncTask.CLEAN_UP_EVENTS));
        Robolectric.buildIntentService(SyncService.class, SyncService.generateIntent(app, SyncFrequency.LOW_FREQUENCY))
                .create().handleIntent();
        assertEquals(2, events.count());
    }
}
