package com.garvevik.chewing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by extra FILENAME from the app's files into a new AudioCacheMap,
 * registers it under that name (AudioCacheService.registerCacheMap) and answers with a local
 * broadcast LOADED, FILE_NOT_FOUND, CANCELLED or ERROR that carries FILENAME and the
 * MERGE_AND_DELETE extra it was given.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * @return AudioCacheMap read from fileName in the app's files.
     * @throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(final Context context, final String fileName) throws IOException {
        // There is no delete callback, so files deleted while this map is filled are not reported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A file with more items than the default capacity evicts its oldest items as they are
            // read, and deletes their downloaded files.
            map.read(in);
        }
        return map;
    }

    @Override
    public void onDestroy() {
        // Stopped from outside: a load that is running does not register its map.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fileName = intent.getStringExtra("com.garvevik.chewing.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = read(this, fileName);
            // Checked only after the read, so a cancelled load still reads the whole file.
            if (cancelled) {
                result = "CANCELLED";
            }
            else {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            // A null or bad file name, or a file that is not a cache map.
            e.printStackTrace();
            result = "ERROR";
        }
        // The result ends the action, as in "...AudioCacheLoader.broadcast.LOADED".
        Intent answer = new Intent("com.garvevik.chewing.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.garvevik.chewing.extra.FILENAME", fileName);
        answer.putExtra("com.garvevik.chewing.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.garvevik.chewing.extra.MERGE_AND_DELETE", false));
        // A local broadcast reaches only receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
