/*
 * Exercises the options menu and the repeat and shuffle indicators of the Audio95254 screen under
 * Robolectric, and checks each choice against the SoundboardService that AppStarter exposes. setUp
 * gives every sound a fixed decoded length before the screen starts, so the player has media info
 * for each sound. Menu items are clicked through the activity shadow and indicators through
 * performClick, and toast text is read back from ShadowToast. openMenu rebuilds the menu so that
 * its checked states come from the stored choice rather than from the click that set it.
 */
package com.garvevik.chewing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
    private Audio95254 activity;
    private SoundboardService service;

    @Before
    public void setUp() {
        PlaybackTest.decodeEverySound();
        activity = AppStarter.start();
        service = AppStarter.soundboardService;
    }

    /** Has the window build and prepare the options menu again, as before it opens. */
    private Menu openMenu() {
        // The rebuild runs on the main looper, so the looper is idled briefly before the shadow's
        // menu is read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(activity).getOptionsMenu();
    }

    @Test
    public void chosenRepeatModeIsStoredReachesTheServiceAndIsCheckedNextTime() {
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);

        // The choice is stored as the enum's name under REPEAT_MODE, in the private preferences
        // file named after SoundBoardActivity.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences(
            "com.garvevik.chewing.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        final Menu menu = openMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void repeatIndicatorCyclesThroughTheModes() {
        final View indicator = activity.findViewById(R.id.indicator_repeat);
        // Three clicks step through ONE_TRACK, ALL_TRACKS and OFF in that order, and toasts[i]
        // holds the message expected after click i.
        final Playlist.RepeatMode[] modes = {
            Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        final int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs,
            R.string.repeat_is_off};
        for (int i = 0; i < modes.length; i++) {
            indicator.performClick();

            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shuffleChoiceFromTheMenuAndTheIndicatorReachesTheService() {
        // clickMenuItem returns true only when the activity handled the item, so a false here
        // means the id was not acted on.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // With SHUFFLE chosen from the menu, one click on the indicator turns shuffle back off to
        // SEQUENTIAL.
        activity.findViewById(R.id.indicator_shuffle).performClick();

        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopFromTheMenuStopsAPlayingSound() {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // The tap makes the screen start the service with an intent that Robolectric only records,
        // so deliverStarts passes it on before playing is checked.
        list.getChildAt(0).performClick();
        PlaybackTest.deliverStarts();
        assertTrue(service.isPlaying());

        // The stop item also reaches the service as a started intent, hence the second
        // deliverStarts; once stopped, the service reports position -1.
        shadowOf(activity).clickMenuItem(R.id.stop);
        PlaybackTest.deliverStarts();

        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
    }
}
