/*
 * Tests setting a sound from the Audio95254 list as the notification sound, following the choice
 * from the context menu through SetRingtoneService to the system setting. setUp mounts external
 * storage, installs MediaStoreStandIn as the media store provider, starts the screen, and records
 * the actions of the service's local broadcasts. A context-menu choice is checked for the
 * permission request, the storage check and the start of the service, and the service is then run
 * by hand through onHandleIntent. The checks read the default notification sound, the media store
 * row it points to and the copied file on external storage.
 */
package com.garvevik.chewing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;
    private Audio95254 activity;
    private MediaStoreStandIn mediaStore;
    /**
     * Actions of the replies from SetRingtoneService, in the order they arrive.
     */
    private final List<String> answers = new ArrayList<>();

    /**
     * The device's media store as it answers a legacy-storage app, which this one is on a device
     * (targetSdk 28, WRITE_EXTERNAL_STORAGE granted). Robolectric's own answers as for scoped
     * storage: an insert carrying MediaStore.MediaColumns.DATA throws IllegalArgumentException
     * ("Mutation of _data is not allowed"), and a delete that matches no row throws
     * SecurityException ("Could not find entries ..."). Each insert becomes a row whose id is its
     * place in the list, counting from 1.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Copies of each inserted set of values, kept for the tests to read back; index i holds
         * the row whose id is i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(final Uri uri, final ContentValues values) {
            rows.add(new ContentValues(values));
            // The first insert returns the given uri with id 1, which matches rows.get(0).
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
            // Every delete reports zero rows removed and leaves rows unchanged.
            return 0;
        }

        @Override
        public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
            // Every query returns a null cursor.
            return null;
        }

        @Override
        public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(final Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        activity = AppStarter.start();
        // Only the success and error actions of SetRingtoneService are listened for.
        final IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    private void chooseNotificationSound(final int track) {
        // The track index goes in as the item id, and the group id selects the notification sound
        // as the target.
        final RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(Audio95254.CONTEXT_NOTIFICATION);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runService(final Intent intent) {
        // The service is built with its intent and created, then handles it on the test thread;
        // idling delivers its reply broadcasts.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get()
            .onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen may start other services on the way; only SetRingtoneService counts here. */
    private Intent startedRingtoneService() {
        Intent started;
        do {
            // Skips other services' starts; the result is null once the recorded starts run out,
            // which tests use to show no ringtone service was started.
            started = shadowOf(app).getNextStartedService();
        } while (started != null
            && !SetRingtoneService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    private String notificationSound() {
        // Reads the raw setting so that the values before and after can be compared, even when
        // nothing was ever set.
        return Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
    }

    @Test
    public void contextMenuSetsACopyOfTheAssetAsNotificationSound() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Track 1 is Chime, whose asset the copy is compared with below.
        chooseNotificationSound(1);
        final Intent started = startedRingtoneService();
        assertNotNull(started);

        runService(started);

        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), answers);
        final Uri defaultUri = RingtoneManager.getActualDefaultRingtoneUri(app,
            RingtoneManager.TYPE_NOTIFICATION);
        // The new default must be a media store audio URI with an id appended.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(defaultUri));
        // Ids count from 1, so subtracting 1 gives the row's index in the list.
        final ContentValues row = mediaStore.rows.get((int) ContentUris.parseId(defaultUri) - 1);
        assertEquals(true, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // The DATA column holds the copy's path, and the copy must sit directly in the public
        // Notifications directory.
        final File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
        try (InputStream asset = app.getAssets().open("Audio95254/playlist_0/chime.wav")) {
            // The copy must equal the packaged asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void deniedStoragePermissionSetsNothing() {
        final String before = notificationSound();
        // With storage denied the screen requests it, and the denial is then fed back as the
        // request's result.
        shadowOf(app).denyPermissions(STORAGE);
        chooseNotificationSound(1);
        final ShadowActivity.PermissionsRequest request
            = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[]{PackageManager.PERMISSION_DENIED});

        // After the denial no ringtone service is started and the setting keeps its earlier value.
        assertNull(startedRingtoneService());
        assertEquals(before, notificationSound());
    }

    @Test
    public void noExternalStorageIsRefusedWithAToast() {
        shadowOf(app).grantPermissions(STORAGE);
        // Permission is granted but storage is unmounted, so the screen refuses with a toast
        // naming the notification sound and starts nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        chooseNotificationSound(1);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
            activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(startedRingtoneService());
    }

    @Test
    public void missingSoundFileAnswersError() {
        final String before = notificationSound();
        final Intent intent = new Intent(app, SetRingtoneService.class);
        // A FILE item pointing at a path in the cache directory that was never created.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(
            new File(app.getCacheDir(), "gone.wav").getPath(), "Gone", "", AudioItem.Source.FILE));
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        runService(intent);
        // The service answers only ERROR and leaves the setting as it was.
        assertEquals(List.of(SetRingtoneService.ACTION_ERROR), answers);
        assertEquals(before, notificationSound());
    }
}
