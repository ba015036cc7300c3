/*
 * Robolectric tests of the Kiwi stub's modules besides analytics. Config is read from the manifest
 * metadata, and feedback and newsletter are kept in the kiwi_sdk preference file. Promocode,
 * country and subscription calls answer through listeners. Each call's Future is waited on with
 * get() before asserting, and one Answer object serves as every listener type.
 */
package com.drabeza.kiwi.sdk.api.impl;

import android.app.Application;
import android.content.SharedPreferences;

import br.com.mivivia.mivivia.MiviViaApplication;

import com.drabeza.kiwi.sdk.api.KiwiSDK;
import com.drabeza.kiwi.sdk.api.model.DiscoverGeolocationListener;
import com.drabeza.kiwi.sdk.api.model.Feedback;
import com.drabeza.kiwi.sdk.api.model.FetchSubscriptionsListener;
import com.drabeza.kiwi.sdk.api.model.PromocodeValidateListener;
import com.drabeza.kiwi.sdk.api.model.RegisterSubscriptionCommand;
import com.drabeza.kiwi.sdk.api.model.RegisterSubscriptionListener;
import com.drabeza.kiwi.sdk.api.model.RestoreSubscriptionCommand;
import com.drabeza.kiwi.sdk.api.model.RestoreSubscriptionListener;
import com.drabeza.kiwi.sdk.api.model.Subscription;
import com.drabeza.kiwi.sdk.api.model.SyncSubscriptionListener;
import com.drabeza.kiwi.sdk.context.config.ConfigManager;
import com.drabeza.kiwi.sdk.user.UserStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KiwiModulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final KiwiSDK kiwi = MiviViaApplication.kiwiSDK;
    /**
     * The preference file the feedback and newsletter modules write to, read here to see what they
     * kept.
     */
    private final SharedPreferences kept = app.getSharedPreferences("kiwi_sdk", 0);

    /** Records what a module answers through its listener. */
    private static class Answer implements RegisterSubscriptionListener, RestoreSubscriptionListener,
            SyncSubscriptionListener, FetchSubscriptionsListener, PromocodeValidateListener, DiscoverGeolocationListener {
        /**
         * The last success value, overwritten by each call and never reset, so assertions follow
         * the specific call that should set it.
         */
        Object result;
        String failure;

        public void onSuccess(Subscription subscription) { result = subscription; }
        public void onSuccess(Set<Subscription> subscriptions) { result = subscriptions; }
        /**
         * Only the validity flag is kept; the promocode passed back is dropped.
         */
        public void onSuccess(String promocode, boolean valid) { result = valid; }
        public void onSuccess(String countryCode) { result = countryCode; }
        public void onFailure(String reason) { failure = reason; }
    }

    @Test
    public void configComesFromTheManifestAndAMissingKeyStopsTheSdk() throws Exception {
        assertEquals(app.getString(br.com.mivivia.mivivia.R.string.kiwi_application_key), kiwi.config().getApplicationKey());
        assertEquals(app.getString(br.com.mivivia.mivivia.R.string.kiwi_gcm_sender_id), kiwi.config().getGcmSenderId());
        assertTrue(kiwi.config().isSandboxEnabled());

        // Removing the application key from the package's metadata must make a newly built SDK
        // throw IllegalStateException.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove(ConfigManager.APPLICATION_KEY);
        try {
            new KiwiSDKImpl(app);
            fail("the SDK started without an application key");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void feedbackAndNewsletterKeepWhatTheyAreGivenAndDropNull() {
        // Null feedback and a null email must write neither key.
        kiwi.feedback().track(null);
        kiwi.newsletter().subscribe(null);
        assertFalse(kept.contains("feedbacks"));
        assertFalse(kept.contains("newsletter_emails"));

        kiwi.feedback().track(new Feedback("Muito bom"));
        kiwi.newsletter().subscribe("ana@example.com");
        // Feedback is checked with contains, so its stored string may hold more than the text; the
        // email is kept as a one-element set.
        assertTrue(kept.getString("feedbacks", "").contains("Muito bom"));
        assertEquals(Collections.singleton("ana@example.com"), kept.getStringSet("newsletter_emails", null));
    }

    @Test
    public void promocodeAndServicesRefuseMissingInputAndAnswerTheRest() throws Exception {
        Answer answer = new Answer();
        // A blank promocode, a missing listener and an empty address must all be refused without
        // calling any listener, leaving both fields null.
        kiwi.promocode().validate(" ", answer).get();
        kiwi.promocode().validate("BEMVINDO", null).get();
        kiwi.services().discoverCountry("", answer).get();
        assertNull(answer.result);
        assertNull(answer.failure);

        // A code must come back as not valid, the current country as the default locale's, and a
        // given address as a failure whose reason names it.
        kiwi.promocode().validate("BEMVINDO", answer).get();
        assertEquals(false, answer.result);
        kiwi.services().discoverCurrentCountry(answer).get();
        assertEquals(Locale.getDefault().getCountry(), answer.result);
        kiwi.services().discoverCountry("203.0.113.9", answer).get();
        assertTrue(answer.failure.contains("203.0.113.9"));
    }

    @Test
    public void subscriptionsAnswerUnpaid() throws Exception {
        Answer registered = new Answer();
        Answer restored = new Answer();
        // Register and restore both fail with a not-paid reason and leave no unregistered
        // subscriptions.
        kiwi.subscription().register(new RegisterSubscriptionCommand(), registered).get();
        kiwi.subscription().restore(new RestoreSubscriptionCommand(), restored).get();
        assertTrue(registered.failure.contains("not paid"));
        assertTrue(restored.failure.contains("not paid"));
        assertTrue(kiwi.subscription().getUnregisteredSubscriptions().isEmpty());

        Answer synced = new Answer();
        // A null subscription or one with a null id is dropped without an answer; only one with an
        // id such as s1 gets the not-paid failure.
        kiwi.subscription().syncSubscription(null, synced).get();
        kiwi.subscription().syncSubscription(new Subscription(null), synced).get();
        assertNull(synced.failure);
        kiwi.subscription().syncSubscription(new Subscription("s1"), synced).get();
        assertTrue(synced.failure.contains("not paid"));

        // Seeds the local store through UserStore; a fetch must then answer an empty set and leave
        // the local subscriptions empty too.
        UserStore.getInstance(app).setSubscriptions(Collections.singleton(new Subscription("s1")));
        assertEquals("s1", kiwi.subscription().getLocalSubscriptions().iterator().next().getId());
        Answer fetched = new Answer();
        kiwi.subscription().fetchSubscriptions(fetched).get();
        assertEquals(Collections.emptySet(), fetched.result);
        assertTrue(kiwi.subscription().getLocalSubscriptions().isEmpty());
    }
}
