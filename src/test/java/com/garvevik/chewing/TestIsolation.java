package com.garvevik.chewing;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;

/**
 * The application of every test (robolectric.properties): Robolectric makes a new one for each
 * test, and this drops the process-wide LocalBroadcastManager, so receivers that an earlier
 * test's screens and services registered hear nothing of the next test.
 */
public class TestIsolation extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // The field is static, so the target is null. Once it is cleared, the next
            // getInstance() builds a fresh manager with no receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
