/*
 * Drives AudioCacheService, FileDownloader, AudioCacheSaver, AudioCacheUpdater, AudioCacheLoader
 * and AudioCacheMap under Robolectric, against a loopback HTTP server that serves seeded random
 * audio bytes and a tiny HTML page. setUp starts the server and creates the service, and the
 * recorder keeps every local broadcast of the listed actions in arrival order, which answered
 * turns into short strings to compare. Most tests call a helper's onHandleIntent directly on the
 * test thread and then idle the main looper so posted broadcasts arrive; only the cancel test lets
 * the downloader's worker thread run. tearDown unregisters the recorder, destroys the service and
 * stops the server.
 */
package com.garvevik.chewing;

import static com.garvevik.chewing.CacheItem.CacheItemStatus.DOWNLOADED;
import static com.garvevik.chewing.CacheItem.CacheItemStatus.ERROR;
import static com.garvevik.chewing.CacheItem.CacheItemStatus.PAUSED;
import static com.garvevik.chewing.CacheItem.CacheItemStatus.QUEUED;
import static com.garvevik.chewing.CacheItem.CacheItemStatus.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Package prefix of actions and extras; answered strips it from each action.
     */
    private static final String P = "com.garvevik.chewing.";
    private static final String EXTRA = P + "extra.";
    /**
     * Filled from Random(7) in setUp, so each run serves the same 3000 bytes; /slow.wav sends them
     * twice.
     */
    private final byte[] sound = new byte[3000];
    private final List<Intent> answers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            answers.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    /**
     * Accept header of the last request reply handled, written on the server's thread.
     */
    private String accept;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        new Random(7).nextBytes(sound);
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 means the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/beep.wav", exchange -> reply(exchange, "audio/wav", sound));
        server.createContext("/page", exchange -> reply(exchange, "text/html; charset=utf-8", "<p>".getBytes()));
        server.start();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // An intent with no categories still matches a filter that lists CATEGORY_DEFAULT, and
        // intents that carry it need it listed; actions not named here, such as the downloader's
        // error answer, are never recorded.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DELETED", "FileDownloader.broadcast.CANCELLED",
                "AudioCacheSaver.broadcast.SAVED", "AudioCacheUpdater.broadcast.SAVED",
                "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        server.stop(0);
    }

    private void reply(final HttpExchange exchange, final String type, final byte[] body) throws IOException {
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is the exact body size, so the response goes out with a fixed Content-Length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Asks the service for uri, runs the downloader it started on this thread, delivers the broadcasts. */
    private void download(final String uri) {
        // Robolectric records started services without running them, so the intent is taken from
        // the shadow application and handled synchronously here.
        assertTrue(service.downloadIfNeeded(uri));
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds: background work posts its results to it. */
    private static void await(final BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, before the final assertion fails the
        // test.
        for (int i = 0; (i < 1000) && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Answer actions without the package, each with the FILENAME, KEY or FROM_URI it names. */
    private List<String> answered() {
        List<String> result = new ArrayList<>();
        for (Intent answer : answers) {
            // The first of FILENAME, KEY and FROM_URI present names the subject; with none,
            // concatenation writes "null", as in "FileDownloader.broadcast.CANCELLED null".
            String subject = answer.getStringExtra(EXTRA + "FILENAME");
            subject = (subject != null) ? subject : answer.getStringExtra(EXTRA + "KEY");
            subject = (subject != null) ? subject : answer.getStringExtra(EXTRA + "FROM_URI");
            result.add(answer.getAction().substring(P.length()) + " " + subject);
        }
        return result;
    }

    @Test
    public void downloadEndsDownloadedWithTheServedBytesAndDeleteUndoesIt() throws Exception {
        String uri = url("/beep.wav");
        download(uri);

        assertEquals(DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.isCached(uri));
        // Accept header the downloader sent, as recorded by reply.
        assertEquals("audio/*", accept);
        File file = new File(service.getFilePath(uri));
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));

        assertTrue(service.delete(uri));
        // DELETED arrives from background work posted to the main looper, hence await rather than
        // a single idle.
        await(() -> !answers.isEmpty());
        assertEquals(Arrays.asList("AudioCache.broadcast.DELETED " + uri), answered());
        assertFalse(file.exists());
        // The item stays in the map after delete, back in READY.
        assertEquals(READY, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutAFile() {
        String uri = url("/page");
        download(uri);

        // The /page answer is text/html, so the download ends in ERROR and nothing is left at the
        // item's path.
        assertEquals(ERROR, service.getItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelOfTheRunningDownloadStopsItAndLeavesNoFile() throws Exception {
        CountDownLatch halfSent = new CountDownLatch(1);
        CountDownLatch cancelSent = new CountDownLatch(1);
        // Declares 6000 bytes but sends 3000, then holds the exchange open until the cancel is
        // sent, for at most ten seconds; an interrupt ends the handler without the second half.
        server.createContext("/slow.wav", exchange -> {
            exchange.sendResponseHeaders(200, 2 * sound.length);
            OutputStream out = exchange.getResponseBody();
            out.write(sound);
            out.flush();
            halfSent.countDown();
            try {
                cancelSent.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            out.write(sound);
            out.close();
        });
        String uri = url("/slow.wav");
        assertTrue(service.downloadIfNeeded(uri));
        Intent intent = shadowOf(app).getNextStartedService();
        // Here the download runs on the downloader's own worker thread, so the cancel can reach it.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        // Waiting for the first half makes sure the download is mid-transfer when the cancel
        // arrives.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(EXTRA + "FROM_URI", uri);
        // Start id 2, after the download's 1; the server is released only once the cancel has been
        // delivered.
        downloader.withIntent(cancel).startCommand(0, 2);
        cancelSent.countDown();

        // One CANCELLED answers the cancel, the other ends the download on the worker thread.
        await(() -> answers.size() == 2);
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED " + uri,
                "FileDownloader.broadcast.CANCELLED " + uri), answered());
        // Cancelling leaves no partial file at the item's path.
        assertFalse(new File(service.getFilePath(uri)).exists());
        // The cancel intent then reaches the worker too, which answers ERROR (no TO_PATH), as
        // FileDownloader says; waiting for it keeps it out of the next test.
        await(() -> service.getItem(uri).status == ERROR);
    }

    @Test
    public void requestThatStartsNoDownloadLeavesNoDownloadNotification() {
        String uri = url("/beep.wav");
        download(uri);
        // The finished download has already dropped the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The cached uri is still answered true and the empty uri false; neither brings the
        // foreground notification back.
        assertTrue(service.downloadIfNeeded(uri));
        assertFalse(service.downloadIfNeeded(""));

        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelWithNoExtrasIsAnsweredWithoutACrash() {
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        // Built, started and destroyed at once, so the CANCELLED answer comes from the start
        // command with nothing downloading.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1).destroy();
        // The cancel intent reaches the worker too, which answers ERROR (no FROM_URI); here on this thread.
        downloader.get().onHandleIntent(cancel);
        shadowOf(Looper.getMainLooper()).idle();

        // The worker's ERROR answer is not among the recorded actions, so only the CANCELLED with
        // no subject appears.
        assertEquals(Arrays.asList("FileDownloader.broadcast.CANCELLED null"), answered());
    }

    @Test
    public void saverUpdaterAndLoaderCarryEachItemThroughTheAppFiles() {
        String a = "http://host/a.mp3";
        String b = "http://host/b.mp3";
        // Capacity 8 and no eviction listener; a ends DOWNLOADED and PAUSED at 1500 ms with file
        // a.mp3, while b is only QUEUED.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setLocalFileName(a, "a.mp3");
        map.setDownloaded(a, true);
        map.setPositionStatus(a, 1500, PAUSED);
        map.setStatus(b, QUEUED);
        // The saver, given only a file name, finds the map to write through this registry under
        // that name.
        AudioCacheService.registerCacheMap("test_cache.dat", map);
        Intent save = new Intent().putExtra(EXTRA + "FILENAME", "test_cache.dat");
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Unregistered, the updater and the loader have only the file to go by.
        AudioCacheService.registerCacheMap("test_cache.dat", null);

        // Marks b downloaded in the saved file, and its SAVED answer carries AUTOPLAY back,
        // checked through answers.get(1).
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "test_cache.dat").putExtra(EXTRA + "KEY", b)
                .putExtra(EXTRA + "PATH", map.getDirectory() + "/b.mp3").putExtra(EXTRA + "AUTOPLAY", true);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        Intent load = new Intent().putExtra(EXTRA + "FILENAME", "test_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        // A file that does not exist gives FILE_NOT_FOUND, carrying MERGE_AND_DELETE back, checked
        // through answers.get(3).
        Intent missing = new Intent().putExtra(EXTRA + "FILENAME", "missing.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class, missing).create().get().onHandleIntent(missing);
        shadowOf(Looper.getMainLooper()).idle();

        // The loader leaves the map it read registered under the file name; it is unregistered
        // again so later tests start without it.
        AudioCacheMap loaded = AudioCacheService.getCacheMap("test_cache.dat");
        AudioCacheService.registerCacheMap("test_cache.dat", null);
        CacheItem item = loaded.getItem(a);
        assertEquals("PAUSED 1500 a.mp3 true", item.status + " " + item.position + " " + item.fileName + " " + item.persistent);
        assertEquals("DOWNLOADED b.mp3", loaded.getStatus(b) + " " + loaded.getFileName(b));
        assertTrue(loaded.isCached(b));
        // Answers arrive in the order the four handlers ran.
        assertEquals(Arrays.asList("AudioCacheSaver.broadcast.SAVED test_cache.dat",
                "AudioCacheUpdater.broadcast.SAVED " + b, "AudioCacheLoader.broadcast.LOADED test_cache.dat",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND missing.dat"), answered());
        assertTrue(answers.get(1).getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertTrue(answers.get(3).getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each reported deletion as key and result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        map.setLocalFileName("a", "evicted.bin");
        map.setDownloaded("a", true);
        File file = new File(map.getFilePath("a"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), sound);
        map.setStatus("b", READY);
        // Reading a makes b the least recently used, so adding c evicts b rather than a.
        map.getItem("a");
        map.setStatus("c", READY);
        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));

        // d now pushes out a, the older of a and c; its file is deleted in the background and
        // reported as "a true", and the test expects no report for b, which had no file.
        map.setStatus("d", READY);
        await(() -> !deleted.isEmpty());
        assertFalse(file.exists());
        assertEquals(Arrays.asList("a true"), deleted);
    }
}
