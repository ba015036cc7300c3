package com.parse;

/**
 * Parse keeps static state per process: each Robolectric test's application initialises it anew.
 */
public class ParseTestHelper {
    public static void destroy() {
        Parse.destroy();
        Parse.disableLocalDatastore();
    }
}
