package com.garvevik.chewing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
