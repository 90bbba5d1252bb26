package com.garvevik.chewing;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: action
 * SET_DOWNLOADED marks extra KEY downloaded at extra PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file read in) and saves the file. Answers
 * with a local broadcast SAVED, CANCELLED or ERROR that carries the extras it was given (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        // Stopped from outside: an update that has not been saved yet is not saved.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        AudioCacheSaver.startForegroundNotification(this, R.id.audio_cache_updater_notification);
        String fileName = intent.getStringExtra("com.garvevik.chewing.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garvevik.chewing.extra.KEY");
        String path = intent.getStringExtra("com.garvevik.chewing.extra.PATH");
        String result = "ERROR";
        // Any other action, or a missing or empty extra, gives ERROR without touching a file.
        if ("com.garvevik.chewing.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && (fileName != null) && (fileName.length() > 0) && (key != null) && (key.length() > 0)
                && (path != null) && (path.length() > 0)) {
            try {
                // A registered map is changed in place, so its users see the download at once.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // When there is no file yet, an empty map is started, and the save below
                        // creates the file.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    }
                }
                // Every cache map keeps its files in the same directory, so the name is enough.
                map.setLocalFileName(key, new File(path).getName());
                // The file name is set before the flag and the status, so a listener told of
                // either can already read the path.
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                // A registered map keeps the change even when cancelled; only the file write is
                // skipped.
                if (cancelled) {
                    result = "CANCELLED";
                }
                else {
                    AudioCacheSaver.write(this, fileName, map);
                    result = "SAVED";
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent("com.garvevik.chewing.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        stopForeground(true);
    }
}
