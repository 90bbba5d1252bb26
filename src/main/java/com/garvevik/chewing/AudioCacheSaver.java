package com.garvevik.chewing;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the cache map registered under extra FILENAME (AudioCacheService.registerCacheMap) to
 * that file in the app's files and answers with a local broadcast SAVED, CANCELLED or ERROR that
 * carries FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Put service in the foreground with a notification on the channel "audio_cache", which
     * AudioCacheService creates; it is created here when missing.
     */
    static void startForegroundNotification(final Service service, final int notificationId) {
        // Notification channels exist only from Android 8.0 (API 26). Earlier versions ignore the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // AudioCacheService may have created the channel already.
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        // A service started with startForegroundService must call startForeground soon after, or
        // the system stops it. That is why onHandleIntent does this first.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    /**
     * Write map to fileName in the app's files. It is written to a temporary file first and then
     * renamed, so a failed write keeps the old file whole. Synchronized because the saver and the
     * updater may write the same file on their own threads.
     */
    static synchronized void write(final Context context, final String fileName, final AudioCacheMap map)
            throws IOException
    {
        // "cache.dat", for example, is first written as "cache.dat.tmp".
        String tempName = fileName + ".tmp";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)))) {
            // map.write holds the map's lock, so the map cannot change in the middle of the write.
            map.write(out);
        }
        File temp = context.getFileStreamPath(tempName);
        // If the rename fails, the old file stays and the temporary file is removed.
        if (!temp.renameTo(context.getFileStreamPath(fileName))) {
            temp.delete();
            throw new IOException("Unable to write " + fileName);
        }
    }

    @Override
    public void onDestroy() {
        // Stopped from outside: a save that has not written yet does not write.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        startForegroundNotification(this, R.id.audio_cache_saver_notification);
        String fileName = intent.getStringExtra("com.garvevik.chewing.extra.FILENAME");
        // Null when no map is registered under fileName; the answer is then ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            if (cancelled) {
                result = "CANCELLED";
            }
            else {
                try {
                    write(this, fileName, map);
                    result = "SAVED";
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent answer = new Intent("com.garvevik.chewing.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.garvevik.chewing.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        // true also removes the notification.
        stopForeground(true);
    }
}
