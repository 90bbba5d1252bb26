/*
 * Plays sounds from the Audio95254 list under Robolectric and checks the SoundboardService and the
 * rows that show what is playing. Two static helpers are shared with the other tests:
 * decodeEverySound gives every media source the same fixed length, and deliverStarts hands the
 * intents the screen sent with startService to the service by hand, then runs the main looper
 * briefly. Tapping a row is therefore a click followed by deliverStarts. Timed behaviour, such as
 * reaching the end of a sound, is driven by idling the main looper for SOUND_MILLIS.
 */
package com.garvevik.chewing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Length in milliseconds given to every sound; tests idle the looper for this long to reach a
     * sound's end, and compare positions against half of it.
     */
    static final int SOUND_MILLIS = 2000;

    private Audio95254 activity;
    private SoundboardService service;

    /** Every sound decodes as SOUND_MILLIS long; the app itself registers no media. */
    static void decodeEverySound() {
        // The second MediaInfo argument is the preparation delay, and at zero prepare completes
        // without waiting for extra looper time.
        ShadowMediaPlayer.setMediaInfoProvider(
            source -> new ShadowMediaPlayer.MediaInfo(SOUND_MILLIS, 0));
    }

    /** Robolectric only records started services: hands the player's intents to the service. */
    static void deliverStarts() {
        final Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains all recorded starts, skipping those meant for other services; the 0 and 1 passed
        // on are the flags and the start id.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SoundboardService.class.getName().equals(intent.getComponent().getClassName())) {
                AppStarter.soundboardService.onStartCommand(intent, 0, 1);
            }
        }
        // Long enough for the list's next layout pass, well short of a sound's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Before
    public void setUp() {
        decodeEverySound();
        activity = AppStarter.start();
        service = AppStarter.soundboardService;
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private void tapRow(final int index) {
        list().getChildAt(index).performClick();
        deliverStarts();
    }

    private static boolean isBold(final TextView row) {
        // A row counts as bold only when it has a typeface whose style includes the BOLD bit, so
        // BOLD_ITALIC passes and a null typeface fails.
        return row.getTypeface() != null && (row.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void tappingARowPlaysThatSoundAndMarksItsRow() {
        // Row 1 holds Chime and row 2 Buzz; the bold row marks the current sound and moves when
        // another row is tapped.
        tapRow(1);

        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getCurrentItem().title);
        assertEquals("Chime", service.getNowPlayingTitle());
        assertTrue(isBold((TextView) list().getChildAt(1)));
        assertFalse(isBold((TextView) list().getChildAt(0)));

        tapRow(2);

        assertEquals("Buzz", service.getCurrentItem().title);
        assertTrue(isBold((TextView) list().getChildAt(2)));
        assertFalse(isBold((TextView) list().getChildAt(1)));
    }

    @Test
    public void endOfSoundFollowsTheRepeatMode() {
        final Playlist.RepeatMode[] modes = {
            Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS};
        // OFF ends after a sound that is not the last; ALL_TRACKS wraps after the last.
        final int[] tapped = {0, 1, 2};
        // Traced: OFF taps row 0 and stops with the index still 0; ONE_TRACK taps row 1 and
        // restarts it; ALL_TRACKS taps row 2, the last of three, and wraps to index 0.
        final int[] after = {0, 1, 0};
        for (int i = 0; i < modes.length; i++) {
            service.setRepeatMode(modes[i]);
            tapRow(tapped[i]);

            // One full sound length is idled on top of the 100 ms that deliverStarts already used,
            // so the sound's completion has run before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SOUND_MILLIS));

            assertEquals(modes[i].name(), modes[i] != Playlist.RepeatMode.OFF, service.isPlaying());
            assertEquals(modes[i].name(), after[i], service.getPlaylist().getCurrentIndex());
            // Whatever sound began again after the end is near its start, below 1000 ms; for OFF
            // the stopped position must also be under that bound.
            assertTrue(modes[i].name(), service.getCurrentPosition() < SOUND_MILLIS / 2);
        }
    }

    @Test
    public void missingAssetEndsInAnErrorOnScreen() {
        // Points item 1 at a file absent from the assets; the expected message shows the path as
        // the playlist folder followed by that uri.
        service.getPlaylist().getItem(1).uri = "missing.wav";

        tapRow(1);

        assertTrue(service.isStopped());
        final TextView title = activity.findViewById(R.id.track_title);
        assertEquals(activity.getString(R.string.audio_error_missing_file_wrapped,
            "Audio95254/playlist_0/missing.wav"), title.getText().toString());
    }
}
