/*
 * Drives Audio95254_PlaylistManager, an intent service that loads, saves, expands and cancels
 * playlists kept in a JSON file, and checks the local broadcasts it answers with. setUp registers
 * one receiver for the five reply actions, clears the static current playlist and creates the
 * service. handle then calls onHandleIntent directly on the test thread and idles the main looper
 * so the queued replies arrive in order. savedPlaylist writes a known two-item playlist that later
 * tests read back, age or cancel. The larger tests bind real SoundboardService and
 * AudioCacheService instances so that a screen or a player can follow the manager's replies.
 */
package com.garvevik.chewing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built on PREFIX, but extras use a shorter prefix without the
     * Audio95254 segment; both must match the manager's strings exactly.
     */
    private static final String PREFIX = "com.garvevik.chewing.Audio95254.PlaylistManager.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String EXTRA = "com.garvevik.chewing.PlaylistManager.extra.";
    private static final String FILENAME = "Audio95254_playlist.json";
    /**
     * One day in milliseconds, used as the maximum age for loads and to age the saved file past
     * it.
     */
    private static final long DAY = 86400000L;

    /** Audio95254 with the expandable-playlist setting on (the shipped value is off). */
    public static class ExpandableAudio95254 extends Audio95254 {
        /**
         * Built on the real assets, display metrics and configuration, so only the one boolean
         * answer differs from the base resources.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            // Created once and then reused, so every caller of getResources gets the same
            // overriding instance.
            if (resources == null) {
                final Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(final int id) {
                        // Any other id falls through to the real value, so only the expandable
                        // flag is forced on.
                        return id == R.bool.Audio95254_playlist_expandable || super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast is appended in delivery order; handle clears the list first, so
     * each call sees only its own replies.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context c, final Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<Audio95254_PlaylistManager> controller;
    private Audio95254_PlaylistManager manager;

    @Before
    public void setUp() {
        final IntentFilter filter = new IntentFilter();
        // Only these reply actions reach the list, so a reply under any other action would go
        // unseen by the tests.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The current playlist is static and outlives a test.
        Audio95254_PlaylistManager.setCurrentPlaylist(null);
        // create runs onCreate only; intents are then fed through handle, so no worker thread
        // takes part.
        controller = Robolectric.buildService(Audio95254_PlaylistManager.class).create();
        manager = controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Destroying the service between tests keeps one test's manager from serving the next.
        controller.destroy();
    }

    private static Intent managerIntent(final String action) {
        // Every manager intent names the same file, so a save and a later load in one test share
        // it.
        return new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(),
            Audio95254_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILENAME);
    }

    private static Intent loadIntent(final long maxAge) {
        return managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Runs an intent on the manager as its worker thread would, then delivers the broadcasts. */
    private Intent handle(final Intent intent) {
        broadcasts.clear();
        // The call returns once the intent is handled, but the broadcasts it sent are only queued
        // until the main looper is idled.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the last reply, or null when the manager sent none.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private Playlist savedPlaylist() {
        final Playlist.Builder builder = new Playlist.Builder(context);
        builder.folder = "Audio95254/playlist_0";
        builder.ownerClassName = Audio95254.class.getName();
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Parallel arrays of files, titles, descriptions and track types, one entry per item,
        // holding an empty and a null description so the round trip covers both.
        builder.setContentItems(new String[] {"beep.wav", "http://example.com/a.mp3"}, new String[] {"Beep", "A"},
            new String[] {"", null}, new String[] {"asset", "web"});
        final Playlist playlist = builder.build();
        playlist.title = "Sounds";
        playlist.items.get(1).artist = "Someone";
        // A non-zero index and position are set so the load test can see that they came back from
        // the file.
        playlist.setCurrentIndex(1);
        playlist.playbackPosition = 1234;
        // SAVE writes the current playlist, so it must be set before the intent is handled.
        Audio95254_PlaylistManager.setCurrentPlaylist(playlist);
        handle(managerIntent("SAVE"));
        return playlist;
    }

    @Test
    public void saveThenLoadGivesAnEqualPlaylist() {
        final Playlist saved = savedPlaylist();
        // Cleared so the loaded playlist has to come from the file, which assertNotSame then
        // confirms.
        Audio95254_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(BROADCAST + "PLAYLIST_LOADED", handle(loadIntent(DAY)).getAction());
        final Playlist loaded = Audio95254_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        assertTrue(loaded.matches(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(1234, loaded.playbackPosition);
        assertEquals("Sounds", loaded.title);
        // category was never set, so it stays null through the file.
        assertNull(loaded.category);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The file was just written, well inside DAY, so the manager's recorded status is FRESH.
        assertEquals(LoadStatus.FRESH, Audio95254_PlaylistManager.readStatus(manager));
    }

    private Intent nextManagerIntent() {
        Intent intent;
        // Skips starts for other services until one for the manager appears; the caller must know
        // such a start exists, because once the queue runs out intent is null and getComponent
        // throws NullPointerException.
        do {
            intent = shadowOf(context).getNextStartedService();
        } while (!new ComponentName(context, Audio95254_PlaylistManager.class).equals(intent.getComponent()));
        return intent;
    }

    private void bind(final Intent intent, final Service service) {
        // Makes a bindService call for this intent's component connect to the binder the given
        // service returns from onBind.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
            service.onBind(intent));
    }

    /**
     * Depth-first walk that gathers the text of every TextView at or under view; the loop only
     * runs for a ViewGroup.
     */
    private static void collectTexts(final View view, final List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void missingFileIsExpandedSavedAndShownByTheList() {
        // The screen binds to the player and the cache service; these entries make its bindings
        // connect to real service instances.
        bind(new Intent("com.garvevik.chewing.soundboard.action.START", null, context, SoundboardService.class),
            Robolectric.buildService(SoundboardService.class).create().get());
        bind(new Intent(context, AudioCacheService.class),
            Robolectric.buildService(AudioCacheService.class).create().get());
        final ActivityController<ExpandableAudio95254> screen = Robolectric.buildActivity(ExpandableAudio95254.class);
        final ExpandableAudio95254 activity = screen.setup().get();
        // Runs the screen's start-up work, during which it starts the manager with its load
        // request.
        shadowOf(Looper.getMainLooper()).idle();

        // The screen asks for the saved list; there is none, so it asks for an expansion.
        final Intent notLoaded = handle(nextManagerIntent());
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        // The next manager intent, sent by the screen after NOT_FOUND, is the expansion; it
        // replies EXPANDED and then SAVED, and the file exists afterwards.
        handle(nextManagerIntent());
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertTrue(context.getFileStreamPath(FILENAME).isFile());

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Idling again lets the screen take up the expanded playlist, whose three items come from
        // the resource arrays.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getItemCount());
        final List<String> texts = new ArrayList<>();
        collectTexts(list, texts);
        // The message lists the texts found, to tell a missing row from a wrong one.
        assertTrue(texts.toString(), texts.contains("Beep") && texts.contains("Chime") && texts.contains("Buzz"));
        // Its receivers are registered with the process-wide LocalBroadcastManager.
        screen.pause().stop().destroy();
    }

    @Test
    public void playerWaitingForThePlaylistPlaysFromTheExpandedOne() {
        // The player is built alone, not bound, and every sound decodes with the fixed length.
        PlaybackTest.decodeEverySound();
        final SoundboardService player = Robolectric.buildService(SoundboardService.class).create().get();
        final Playlist.Builder builder = new Playlist.Builder(context);
        builder.folder = "Audio95254/playlist_0";
        // A playlist built from the folder alone, with no items added, is made current before the
        // play request arrives.
        Audio95254_PlaylistManager.setCurrentPlaylist(builder.build());
        // Track 2 is requested before the playlist holds it, together with a PendingIntent for a
        // load from the file.
        player.onStartCommand(new Intent(player.getPlayAction())
            .putExtra("com.garvevik.chewing.extra.PLAYLIST_ID", builder.folder)
            .putExtra("com.garvevik.chewing.extra.TRACK_INDEX", 2)
            .putExtra("com.garvevik.chewing.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 0, loadIntent(DAY), 0)), 0, 1);

        // Expanding from the four resource arrays supplies the third entry, Buzz, which the
        // waiting player then plays.
        handle(managerIntent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio95254_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio95254_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio95254_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio95254_track_types));

        assertEquals("Buzz", player.getCurrentItem().title);
    }

    @Test
    public void fileOlderThanMaxAgeIsNotLoaded() throws Exception {
        // Saves a fresh file, then moves its timestamp back two days; against a one-day maximum
        // age it is about two days old, so the load answers STALE.
        savedPlaylist();
        final Path path = context.getFileStreamPath(FILENAME).toPath();
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        json.put("timestamp", json.getLong("timestamp") - 2 * DAY);
        Files.write(path, json.toString().getBytes(StandardCharsets.UTF_8));

        assertEquals("STALE", handle(loadIntent(DAY)).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void damagedFileIsAnErrorLoading() throws Exception {
        // An object cut off after its first key cannot be parsed, and the load reports
        // ERROR_LOADING.
        Files.write(context.getFileStreamPath(FILENAME).toPath(), "{\"id\":".getBytes(StandardCharsets.UTF_8));

        assertEquals("ERROR_LOADING", handle(loadIntent(DAY)).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelledLoadIsReportedAndItsPlaylistDropped() {
        final Playlist shown = savedPlaylist();
        // CANCEL arrives through onStartCommand as a started intent would, before the load is
        // handled through handle.
        manager.onStartCommand(managerIntent("CANCEL"), 0, 1);

        final Intent reply = handle(loadIntent(DAY));
        assertEquals(BROADCAST + "ERROR", reply.getAction());
        assertEquals("CANCELLED_LOADING", reply.getStringExtra(EXTRA + "STATUS"));
        // The playlist that was current before the cancel stays current, so the cancelled load
        // replaced nothing.
        assertSame(shown, Audio95254_PlaylistManager.getCurrentPlaylist());
    }
}
