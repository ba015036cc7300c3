/*
 * Checks where the splash screen routes. With nobody signed in, it opens onboarding only once 500
 * ms have passed on the main looper. With a signed-in user, it opens the feed and passes the
 * com.parse.Data push payload on unchanged.
 */
package br.com.mivivia.mivivia.activity;

import android.content.Intent;
import android.os.SystemClock;

import br.com.mivivia.mivivia.Backend;
import br.com.mivivia.mivivia.activity.feed.FeedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void nobodySignedInGoesToOnboardingAfterTheDelay() {
        // Uptime is read before setup, so the delay is measured from creation rather than from the
        // moment setup returned.
        long created = SystemClock.uptimeMillis();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Idles the looper up to 499 ms after creation; for example, if setup took 3 ms it idles
        // 496 ms. Nothing may have started by then. The single extra millisecond below reaches 500
        // ms and must start onboarding.
        ShadowLooper.idleMainLooper(created + 499 - SystemClock.uptimeMillis(), MILLISECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void signedInUserGoesToTheFeedWithThePushData() throws Exception {
        Backend.signIn();
        // This JSON string must reach the feed's intent verbatim under the same extra key.
        Intent push = new Intent().putExtra("com.parse.Data", "{\"forceRefresh\":true}");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, push).setup().get();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FeedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("{\"forceRefresh\":true}", next.getStringExtra("com.parse.Data"));
    }
}
