package com.garvevik.chewing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts Audio95254 as the launcher does, with the services it binds created for real, since
 * Robolectric hands out no binder by itself.
 */
final class AppStarter {
    /**
     * Overwritten by every build call. They hold the instances of the last screen built.
     */
    static SoundboardService soundboardService;
    static AudioCacheService audioCacheService;

    private AppStarter() {
    }

    static Audio95254 start() {
        return start(Audio95254.class, launchIntent());
    }

    static Intent launchIntent() {
        final Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent, so the screen started is the one the launcher would
        // start.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    static <T extends Audio95254> T start(final Class<T> screen, final Intent intent) {
        // setup runs create, start, postCreate, resume and visible. The idle then delivers posted
        // work such as service connections and layout.
        final T activity = build(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The screen, not yet created, with the services it binds ready to connect. */
    static <T extends Audio95254> ActivityController<T> build(final Class<T> screen, final Intent intent) {
        final Application app = RuntimeEnvironment.getApplication();
        // Must match the intent the screen binds with, action and component both, or no binder is
        // handed out.
        soundboardService = bindable(SoundboardService.class, new Intent(
                "com.garvevik.chewing.soundboard.action.START", null, app, SoundboardService.class));
        audioCacheService = bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        // The services are prepared before the screen exists, so they are in place when it binds.
        return Robolectric.buildActivity(screen, intent);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the service that the screen binds with this intent, and hands out its binder. */
    private static <S extends Service> S bindable(final Class<S> serviceClass, final Intent bindIntent) {
        // Created only, never started. Its binder is what the screen receives.
        final S service = Robolectric.buildService(serviceClass, bindIntent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bindIntent, bindIntent.getComponent(), service.onBind(bindIntent));
        return service;
    }
}
