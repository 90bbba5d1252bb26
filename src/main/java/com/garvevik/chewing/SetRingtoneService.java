/*
 * Handles one intent at a time on the IntentService worker thread: onHandleIntent reads the item,
 * folder and type, copySound writes the sound into the public directory that directoryFor names,
 * register records that copy in the media store under the column that flagFor names, and
 * RingtoneManager then points the chosen default at the uri the store returned. An IOException or
 * runtime exception at any step switches the single answer to ERROR.
 */
package com.garvevik.chewing;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a sound the device's default ringtone, notification sound or alarm sound: the sound is
 * copied to the shared folder for that type, registered with the media store and set as the
 * default. Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The folder extra is read only for asset items, as the asset directory their uri is relative
     * to.
     */
    static final String EXTRA_AUDIO_ITEM = "com.garvevik.chewing.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.garvevik.chewing.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.garvevik.chewing.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Exactly one of these answer actions is broadcast for each handled intent.
     */
    static final String ACTION_RINGTONE_SET = "com.garvevik.chewing.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.garvevik.chewing.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A missing item makes copySound throw a NullPointerException, which the catch below turns
        // into ERROR.
        final AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Defaults to the ringtone; types other than notification and alarm also use the ringtone
        // directory and flag.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ACTION_RINGTONE_SET;
        try {
            final File copy = this.copySound(audioItem, folder, type);
            final Uri uri = this.register(copy, audioItem.title, type);
            // Reached only after the copy and the registration succeeded, so a failed step leaves
            // the current default unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // The media store and the settings refuse with runtime exceptions (for example a
            // SecurityException), so those are failures too.
            e.printStackTrace();
            action = ACTION_ERROR;
        }
        final Intent answer = new Intent(action);
        // Every category of an intent must appear in a receiver's filter, so listeners of this
        // answer must list CATEGORY_DEFAULT.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private File copySound(final AudioItem audioItem, final String folder, final int type)
        throws IOException {
        final File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // The copy takes the last segment of the item's uri as its name: "clips/bell.mp3" is
        // written as bell.mp3, overwriting a file of that name from an earlier call.
        final File copy = new File(directory, new File(audioItem.uri).getName());
        // Assets open from folder plus uri, so folder "sfx" and uri "bell.mp3" give
        // "sfx/bell.mp3"; other items open as file system paths.
        try (InputStream in = audioItem.isAsset()
                ? this.getAssets().open(folder + "/" + audioItem.uri)
                : new FileInputStream(audioItem.uri);
             OutputStream out = new FileOutputStream(copy)) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return copy;
    }

    private Uri register(final File copy, final String title, final int type) throws IOException {
        final String path = copy.getAbsolutePath();
        final String name = copy.getName();
        // Text after the last dot, lowercased: "Bell.MP3" gives "mp3"; with no dot lastIndexOf is
        // -1, so the whole name is used.
        final String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(flagFor(type), true);
        final ContentResolver resolver = this.getContentResolver();
        // A sound set before is already registered under the same path; its old entry is
        // removed so the store keeps one entry per file.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert gives null when the store takes no row; the IOException keeps a null uri from
        // becoming the default.
        if (uri == null) {
            throw new IOException("The media store did not register " + path);
        }
        return uri;
    }

    /**
     * Same fallback as flagFor, so a copy's directory and its media store flag always name the
     * same type.
     */
    private static String directoryFor(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String flagFor(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            case RingtoneManager.TYPE_ALARM:
                return MediaStore.Audio.AudioColumns.IS_ALARM;
            default:
                return MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
    }
}
