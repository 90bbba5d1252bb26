/*
 * Checks the track-information dialog that Audio95254 opens when a playlist entry's context item
 * is chosen. Before each test, a loopback HTTP server starts; it answers /7.html with statusPage
 * and counts the requests. AsyncTask work is sent to a paused executor, and then the screen is
 * started through AppStarter. showTrackInfo picks the menu item, runs the queued background work,
 * then idles the main looper so the result reaches the dialog or a toast.
 */
package com.garvevik.chewing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Lets a test prove that a second view of the same stream reused the first answer and sent no
     * new request.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Written by the test thread and read on the server's handler thread, so volatile makes the
     * new page visible there.
     */
    private volatile String statusPage;
    private HttpServer server;
    private PausedExecutorService executor;
    private Audio95254 activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which stream() reads back, so runs never clash
        // on a fixed port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            final byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, which can differ from the string's
            // character count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The metadata tasks wait here until the test runs them.
        executor = new PausedExecutorService();
        // Set before AppStarter.start() so any task the screen queues lands in this executor
        // rather than running at once.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        activity = AppStarter.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Adds the item to the screen's playlist and returns its index. */
    private int addItem(final AudioItem item) throws ReflectiveOperationException {
        // The playlist field is private, so reflection reaches it and the entry is added without
        // going through the screen.
        final Field field = Audio95254.class.getDeclaredField("playlist");
        field.setAccessible(true);
        final Playlist playlist = (Playlist) field.get(activity);
        playlist.items.add(item);
        return playlist.size() - 1;
    }

    private AudioItem stream() {
        return new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/", "Radio",
            "Talk all day", AudioItem.Source.STREAM);
    }

    private void showTrackInfo(final int index) {
        // The item id carries the playlist index, and the group id selects the track-information
        // action.
        final RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(Audio95254.CONTEXT_TRACK_INFO);
        activity.onContextItemSelected(item);
        // Background work runs first, then the looper idles so the main-thread part of each task
        // can show its dialog or toast.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView text(final Dialog dialog, final int id) {
        return (TextView) dialog.findViewById(id);
    }

    @Test
    public void streamStatusPageFiguresAreShown() throws Exception {
        // The figures must come out as 5 and 3 current listeners, 9 peak, 100 maximum and 128
        // bitrate. The text after them, comma included, must end the title.
        statusPage = "<html><body>5,1,9,100,3,128,Band - Song, live</body></html>";
        showTrackInfo(addItem(stream()));

        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final String title = text(dialog, R.id.title_text).getText().toString();
        assertTrue(title, title.startsWith("Radio") && title.endsWith("Band - Song, live"));
        final String status = text(dialog, R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 5, 3)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_peak_listeners, 9)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
        assertEquals("Talk all day", text(dialog, R.id.description_text).getText().toString());
    }

    @Test
    public void badStatusPageGivesToastAndIsNotFetchedAgain() throws Exception {
        statusPage = "<html><body>Server busy</body></html>";
        final AudioItem stream = stream();
        final int index = addItem(stream);
        showTrackInfo(index);
        assertEquals(activity.getString(R.string.audio_error_invalid_stream_wrapped, stream.uri),
            ShadowToast.getTextOfLatestToast());
        assertEquals(1, statusRequests.get());

        // Same selection as showTrackInfo but without running the executor, so the queue check
        // below proves no new fetch started.
        final RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(Audio95254.CONTEXT_TRACK_INFO);
        activity.onContextItemSelected(item);
        assertFalse(executor.hasQueuedTasks());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, statusRequests.get());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Radio", text(dialog, R.id.title_text).getText().toString());
        // After the failed fetch, the title is only the entry's name and the status view stays
        // hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void assetTrackShowsTitleAndDescription() {
        // Index 0 is the screen's first built-in entry, whose text comes from the first element of
        // each resource array.
        showTrackInfo(0);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getResources().getStringArray(R.array.Audio95254_track_titles)[0],
            text(dialog, R.id.title_text).getText().toString());
        assertEquals(activity.getResources().getStringArray(R.array.Audio95254_track_descriptions)[0],
            text(dialog, R.id.description_text).getText().toString());
    }

    @Test
    public void missingSoundFileGivesToast() throws Exception {
        // The file is never created in the cache directory, so opening the entry must report it
        // missing.
        final String path = new File(activity.getCacheDir(), "gone.wav").getPath();
        showTrackInfo(addItem(new AudioItem(path, "Gone", "", AudioItem.Source.FILE)));
        assertEquals(activity.getString(R.string.audio_error_missing_file_wrapped, path),
            ShadowToast.getTextOfLatestToast());
    }
}
