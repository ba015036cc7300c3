package br.com.mivivia.mivivia;

import br.com.mivivia.mivivia.activity.feed.FeedActivity;
import br.com.mivivia.mivivia.fetch.NewPopFetcher;

import com.parse.ParseTestHelper;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * The app's own application on the test host; after each test it lets the next one initialise
 * Parse again. Frames are drawn only as the test clock moves, so a looping animation (the feed's
 * swipe hint) does not keep the main looper busy.
 */
public class TestMiviViaApplication extends MiviViaApplication implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
        ShadowChoreographer.setPaused(true);
        // Each test is a new process of the app: its static caches start empty.
        ReflectionHelpers.setStaticField(NewPopFetcher.class, "mInstalledApps", null);
        ReflectionHelpers.setStaticField(NewPopFetcher.class, "mInstalledAppsString", null);
        FeedActivity.mFirstPopFlipped = false;
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ParseTestHelper.destroy();
    }
}
