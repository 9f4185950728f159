package com.mellevex.east2westsdk;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from one test to the next: this gives each test the SDK's
 * singletons as a new process has them.
 */
public class SdkTestSupport {
    private static final String[][] SINGLETONS = {
            {"com.mellevex.east2westsdk.ConfigParam", "sInstance"},
            {"com.mellevex.statistics.WrapperStatistics", "mInstance"},
    };

    public static void resetSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
