/*
 * Starts Audio95254 through AppStarter under Robolectric and checks the launched list, the list's
 * release of its adapter when it is detached, and how the screen binds and unbinds its two
 * services across stop and restart.
 */
package com.garvevik.chewing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentShowsOneRowPerTrack() {
        final Audio95254 activity = AppStarter.start();
        final String[] titles = activity.getResources().getStringArray(R.array.Audio95254_track_titles);
        final RecyclerView list = activity.findViewById(R.id.recycler);

        assertEquals(activity.getString(R.string.Audio95254_activity_title), activity.getTitle().toString());
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], AppLauncher.rowText(list.getChildAt(i)));
        }
    }

    @Test
    public void listLeavingItsWindowReleasesItsAdapter() {
        final Audio95254 activity = AppStarter.start();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);

        assertNull(list.getAdapter());
    }

    @Test
    public void screenStoppedBeforeItsServicesConnectUnbindsThemAndBindsAgainOnRestart() {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final ActivityController<Audio95254> screen = AppStarter.build(Audio95254.class, AppStarter.launchIntent());
        screen.create().start();
        screen.stop();

        assertTrue(app.getBoundServiceConnections().isEmpty());
        assertEquals(2, app.getUnboundServiceConnections().size());

        screen.restart();
        assertEquals(2, app.getBoundServiceConnections().size());
    }
}
