package br.com.mivivia.mivivia;

import com.parse.ParseTestHelper;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app's own application on the test host; after each test it lets the next one initialise
 * Parse again.
 */
public class TestMiviViaApplication extends MiviViaApplication implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ParseTestHelper.destroy();
    }
}
