/*
 * Runs an Android service that keeps a map of cached audio items for a named cache file. It starts
 * downloads by sending requests to a downloader service, follows their progress through local
 * broadcasts, and loads or saves the map through loader and saver services. The public API methods
 * act on the current map held in cacheMap, and a static registry keyed by file name holds the maps
 * used when switching, loading or saving. Four inner receivers, registered in onCreate and removed
 * in onDestroy, share the pendingDownloads set and the activeDownloads counter; these decide when
 * the foreground notification ends and when a save is triggered. Status changes stamp
 * lastChangeTime and a confirmed save stamps lastSavedTime, and comparing the two tells whether
 * the map needs saving.
 */
package com.garvevik.chewing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file that the current map belongs to. It stays empty until switchCache
     * sets it, and every download request carries it so that the downloader's broadcasts can be
     * matched back to this cache.
     */
    String currentFileName = "";
    /**
     * Name of the load in progress. startLoader skips any request for the same name until a loader
     * broadcast resets this to an empty string.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress. startSaver skips a second save of the same name while this is
     * set, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFileName;
    /**
     * File name waiting to be loaded. When it is non-empty, the saver receiver starts a load for
     * it once the current save ends in any way, then clears it.
     */
    private String pendingFileName = "";
    /**
     * Map that every API call reads and changes. switchCache and a merge-and-delete load replace
     * it, and onDestroy sets it to null, which is why each accessor checks for null.
     */
    AudioCacheMap cacheMap;
    /**
     * Wall-clock time of the last status change or load. It is compared with lastSavedTime to
     * decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Wall-clock time at which the saver last reported SAVED for the file being saved.
     */
    private long lastSavedTime;
    /**
     * Optional listener that receives each status change after the local broadcast is sent.
     */
    private AudioCacheApi.AudioCacheListener apiListener;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads counted as running. showForegroundNotification raises it, and each
     * completion, cancel or error of a pending download lowers it. When it reaches zero, the map
     * is saved if it changed and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * URIs whose download was requested and has not finished. The field is set back to null
     * whenever the set becomes empty, so every reader has to handle null.
     */
    private Set<String> pendingDownloads;

    /**
     * Registry of cache maps by file name, shared by all instances through a static field. It is
     * created on first registration, and is a ConcurrentHashMap so that lookups from other threads
     * see consistent entries.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity given to each AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {return 1024;}

    /**
     * Builds one notification builder on first use and reuses it. Progress updates change its text
     * and progress in place, so each later build carries the last values set. The "audio_cache"
     * channel id matches the channel created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counts one more active download and posts the notification as the service's foreground
     * notification under a fixed id. Progress updates post under the same id, so they replace this
     * notification instead of adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads += 1;
        int notificationId = R.id.audio_download_notification;
        startForeground(notificationId, notification);
    }

    /**
     * Registers the cache map for a file name.
     * Does nothing if fileName is null or empty.
     * If data is null, removes the record for fileName.
     * @param fileName File name the cache map belongs to.
     * @param data CacheMap to associate with fileName.
     */
    public static void registerCacheMap(
            final String fileName,
            final AudioCacheMap data)
    {
        // A null or empty name is ignored, so the registry never holds an empty key.
        if ((fileName == null) || (fileName.length() <= 0)) return;
        // The registry is created on the first registration. Until then, getCacheMap returns null
        // for every name.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (data != null) {
                cacheMaps.put(fileName, data);
            }
            else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(final String fileName)
    {
        AudioCacheMap result = null;
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps != null) {
                result = cacheMaps.get(fileName);
            }
        }
        return result;
    }

    /**
     * Reads the flag "notfound_" + fileName from the private preferences file "AudioCacheService".
     * For example, "a.cache" looks up "notfound_a.cache", which defaults to false. The name must
     * not be null; an empty name returns false without reading preferences.
     */
    static boolean wasNotFound(final Context context, final String fileName)
    {
        boolean result = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Sets the not-found flag that wasNotFound reads. apply() writes to disk in the background,
     * but the in-memory preferences show the new value at once. A null or empty name writes
     * nothing.
     */
    private static void markNotFound(final Context context, final String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Callback given to every map this service owns. It turns the map's report of a file deletion
     * into a DELETED broadcast on success, or into an ERROR broadcast carrying the URI and a
     * message on failure.
     */
    private AudioCacheMap.CacheDeleteCallback cacheDeleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override public final void onFileDeleted(
                final String fromUri,
                final String deletedFilePath,
                final boolean result)
        {
            if (result) {
                notifyDeleted(fromUri, deletedFilePath);
            }
            else {
                notifyErrorFor(fromUri,
                        getString(R.string.unable_to_delete_file, deletedFilePath));
            }
        }
    };

    {
        // Instance initializer, so cacheMap is non-null from construction onward. Its status
        // listener is attached in onCreate.
        cacheMap = new AudioCacheMap(getDefaultCapacity(), cacheDeleteCallback);
    }

    public final void setPersistent(final String fromUri, final boolean saved) {
        // Like the other setters below, this does nothing once onDestroy has set cacheMap to null.
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, saved);
        }
    }

    /**
     * Set the position of the item referenced by fromUri.
     * @param fromUri URI that points to the audio file to cache.
     * @param position Position of the item.
     */
    public final void setPosition(final String fromUri, final int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(fromUri, position);
        }
    }

    /**
     * Set position and status of the item referenced by fromUri in one operation.
     * @param fromUri URI that points to the audio file to cache.
     * @param position Position of the item.
     * @param status Status to set.
     */
    public final void setPositionStatus(
            final String fromUri,
            final int position,
            final CacheItem.CacheItemStatus status)
    {
        if (cacheMap != null) {
            cacheMap.setPositionStatus(fromUri, position, status);
        }
    }

    /**
     * Set the status of the item referenced by fromUri.
     * @param fromUri URI that points to the audio file to cache.
     * @param status Status that should be set.
     */
    public final void setStatus(final String fromUri, final CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    /**
     * Listener attached to every map made current. Each status change stamps lastChangeTime, so
     * the next saveIfChanged writes the map. It then broadcasts STATUS_CHANGE with the enum
     * constant's name and the file name, and finally calls apiListener. It relies on
     * broadcastManager, which onCreate sets.
     */
    private AudioCacheApi.AudioCacheListener statusListener = new AudioCacheApi.AudioCacheListener() {
        @Override public final void onStatusChanged(final String fileName, final CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garvevik.chewing.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garvevik.chewing.extra.STATUS", status.name());
            intent.putExtra("com.garvevik.chewing.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);
            if (apiListener != null) {
                apiListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Switch to the cache map registered for fileName, loading it if none is registered.
     * @param fileName Filename of the cache.
     * @param copyCurrent true to merge the current cache map into the registered one.
     */
    final void switchCache(String fileName, boolean copyCurrent)
    {
        // The registry decides the path: a registered map is reused, and an unregistered name gets
        // a fresh map plus a load.
        AudioCacheMap prev = getCacheMap(fileName);
        // When no map is registered, an empty map is registered under fileName at once and becomes
        // current, and the loader is started. When the loader's LOADED broadcast arrives for the
        // current name, switchCache runs again with copyCurrent true and uses whatever map is then
        // registered under the name. If that map is still this one, the prev != cacheMap check
        // skips the merge.
        if (prev == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), cacheDeleteCallback);
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, cacheMap);
            startLoader(fileName);
        }
        else {
            // Callbacks are attached again because a map taken from the registry may have been set
            // up by another owner or detached by onDestroy.
            prev.deleteCallback = cacheDeleteCallback;
            prev.statusListener = statusListener;
            if (copyCurrent) {
                // The merge runs from the current map into the registered one, and the registered
                // map then becomes current. The old map stays registered under any name it had
                // before.
                if ((cacheMap != null) && (prev != cacheMap)) {
                    prev.merge(cacheMap);
                }
            }
            cacheMap = prev;
        }
        // Set in both branches, so later download requests are tagged with the new name.
        currentFileName = fileName;
    }

    final void startLoader(String fileName)
    {
        // Null or empty names are ignored. Because loadingFileName is set before startService, a
        // second request for the same name is dropped until a loader broadcast clears it.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.chewing.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                // A load that was waiting for a save is no longer pending once it has started
                // here.
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Saves the current map under the given name even when that name differs from currentFileName;
     * startSaver registers the map under that name.
     */
    final void saveCache(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * Saves under currentFileName. If that name is still empty, startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Example: a status change at 1000 ms after a save stamped at 900 ms gives true. A SAVED
     * report stamped at 1200 ms makes it false until the next change.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * ArraySet keeps one entry per URI, so marking a URI that is already pending changes nothing,
     * and one completion removes it.
     */
    private void markPending(final String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Handles the downloader's broadcasts. An event is applied only when it is tagged with the
     * current cache file name or when the current map already contains the URI. Events for other
     * cache files are also handed to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String fileName = intent.getStringExtra(
                    "com.garvevik.chewing.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested while the current cache file had the same name.
            final boolean isForegroundFileName =
                    ((fileName != null) && (fileName.equals(currentFileName)));
            // DOWNLOADING sets the item's status, marks the URI pending and broadcasts DOWNLOADING
            // with its destination path.
            if ("com.garvevik.chewing.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.chewing.extra.FROM_URI");
                boolean isValidUri = ((fromUri != null) && (fromUri.length() > 0));
                if (isValidUri && (isForegroundFileName || cacheMap.contains(fromUri))) {
                    String path = intent.getStringExtra("com.garvevik.chewing.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    markPending(fromUri);
                    notifyDownloading(fromUri, path);
                }
            }
            if ("com.garvevik.chewing.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.chewing.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isForegroundFileName || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.garvevik.chewing.extra.TO_PATH");
                        // The downloaded flag is set before the status, so listeners that react to
                        // DOWNLOADED find the item already marked as downloaded. The status change
                        // also stamps lastChangeTime through statusListener.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        // With autoplay requested, the PendingIntent passed with the request is
                        // sent. A cancelled PendingIntent is ignored.
                        boolean autoplay = intent.getBooleanExtra("com.garvevik.chewing.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.garvevik.chewing.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Events for the current cache file always count as pending; others count
                        // only if the URI is in pendingDownloads. This has to be checked before
                        // the removal below, which would make isPending false.
                        boolean wasPending = true;
                        if (!isForegroundFileName && !isPending(fromUri)) wasPending = false;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(fromUri, path);
                        // The counter is clamped at zero so that extra completion events cannot
                        // push it negative. When the last download ends, the map is saved if it
                        // changed, and stopForeground(true) removes the notification.
                        if (wasPending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are handed to AudioCacheUpdater
                    if (!isForegroundFileName) {
                        String path = intent.getStringExtra("com.garvevik.chewing.extra.TO_PATH");
                        // File name, URI and path must all be non-empty, otherwise nothing is
                        // forwarded. This step runs even when the current map contained the URI
                        // and was updated above.
                        if ((fileName != null) && (!fileName.isEmpty())) {
                            if ((fromUri != null) && (!fromUri.isEmpty())) {
                                if ((path != null) && (!path.isEmpty())) {
                                    // Explicit intent with the SET_DOWNLOADED action for
                                    // AudioCacheUpdater. It copies every extra of the original
                                    // broadcast, including the autoplay ones, then sets the cache
                                    // file name, the URI as KEY and the path as PATH. The
                                    // updater's reply is handled by AudioCacheUpdaterReceiver.
                                    Intent forwardingIntent = new Intent(
                                            "com.garvevik.chewing.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class);
                                    if (intent != null) {
                                        forwardingIntent.putExtras(intent.getExtras());
                                    }
                                    forwardingIntent.putExtra(
                                            "com.garvevik.chewing.extra.AUDIO_CACHE_FILENAME",
                                            fileName);
                                    forwardingIntent.putExtra(
                                            "com.garvevik.chewing.extra.KEY",
                                            fromUri);
                                    forwardingIntent.putExtra(
                                            "com.garvevik.chewing.extra.PATH",
                                            path);
                                    // ContextCompat uses startForegroundService on Android O and
                                    // later, and startService before that.
                                    ContextCompat.startForegroundService(AudioCacheService.this, forwardingIntent);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.garvevik.chewing.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.chewing.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isForegroundFileName || (cacheMap.contains(fromUri))) {
                        // Both byte counts default to 0 when missing and are cast to int, the type
                        // setProgress takes.
                        long progress = intent.getLongExtra("com.garvevik.chewing.extra.PROGRESS_BYTES", 0);
                        long goal = intent.getLongExtra("com.garvevik.chewing.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.garvevik.chewing.extra.TO_PATH");
                        // The display name is the part of the path after the last '/', or after
                        // the last '\' when there is no '/'. For example, "/cache/ep1.mp3" gives
                        // "ep1.mp3", a path without separators is used whole, and a null path
                        // gives an empty string.
                        String displayName = "";
                        if (path != null) {
                            int separator = path.lastIndexOf('/');
                            if (separator < 0) {
                                separator = path.lastIndexOf('\\');
                            }
                            displayName = ((separator < 0) ? path : path.substring(separator + 1));
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)goal, (int)progress, false)
                                .build();
                        // Posting under the foreground notification's id updates it in place, and
                        // setOnlyAlertOnce keeps repeated updates silent.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.garvevik.chewing.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.chewing.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isForegroundFileName || (cacheMap.contains(fromUri))) {
                        // A cancel marks the item CANCELLED and sends no broadcast of its own; the
                        // status change is still broadcast through statusListener.
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        // Same pending rule and counter handling as for DOWNLOADED, with no
                        // autoplay and no forwarding to the updater.
                        boolean wasPending = (isForegroundFileName || isPending(fromUri));
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.garvevik.chewing.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.chewing.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isForegroundFileName || (cacheMap.contains(fromUri))) {
                        // The item is marked ERROR. A non-empty message is broadcast with the URI
                        // as FILE; otherwise a generic ERROR with an empty FILE is sent.
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.garvevik.chewing.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            notifyErrorFor(fromUri, errorMessage);
                        }
                        else {
                            notifyError();
                        }
                        boolean wasPending = (isForegroundFileName || isPending(fromUri));
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Like every notify method here, this sends a local broadcast through LocalBroadcastManager,
     * so only receivers in this app get it. CATEGORY_DEFAULT is added so that filters declaring
     * that category match.
     */
    final void notifyDeleted(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.chewing.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.chewing.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvevik.chewing.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.chewing.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.chewing.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvevik.chewing.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.chewing.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.chewing.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvevik.chewing.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void notifyAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.chewing.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.chewing.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvevik.chewing.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the cache file name as FILENAME, not an item URI, because it reports a cancelled
     * load or save.
     */
    final void notifyCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.chewing.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.chewing.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is empty, so receivers cannot tie this error to an item or a cache file.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.chewing.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.chewing.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Here FILE holds the item's URI, not a cache file name, together with the error text.
     */
    final void notifyErrorFor(final String fromUri, final String errorText) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.chewing.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.chewing.extra.ERROR_MESSAGE", errorText);
        intent.putExtra("com.garvevik.chewing.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load has been switched in or merged; FILENAME is the file that was loaded.
     */
    final void notifyLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.chewing.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.chewing.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either delete file from disk in a separate task, or just mark as not downloaded if it doesn't exist.
     * @param fromUri Key of the item to delete.
     * @return boolean true if the item was cached, false otherwise.
     */
    public final boolean delete(final String fromUri)
    {
        // Returns true only when a map exists, the URI is non-empty, ConnectivityChecker reports
        // availability and the map says the item is cached. The connectivity check applies even
        // though only a local file is removed. True does not mean the file is gone: the result
        // arrives later as a DELETED or ERROR broadcast, and an empty path returns true with
        // nothing changed.
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (ConnectivityChecker.isAvailable()) {
                    if (cacheMap.isCached(fromUri)) {
                        final String path = cacheMap.getFilePath(fromUri);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The item keeps its downloaded flag until the delete task reports
                                // back. Only a successful delete resets it to not downloaded and
                                // READY and broadcasts DELETED.
                                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public final void onDeleted(final boolean result) {
                                        if (result) {
                                            cacheMap.setDownloaded(fromUri, false);
                                            cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                            notifyDeleted(fromUri, path);
                                        }
                                        else {
                                            notifyErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            }
                            else {
                                // If the file is already missing on disk, only the item's state is
                                // reset, and no DELETED broadcast is sent.
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Get an CacheItem by fromUri key.
     * Returns an empty CacheItem if there is no cache.
     * @param fromUri Key of the item to get.
     * @return CacheItem assigned to the fromUri key.
     */
    public final CacheItem getItem(final String fromUri)
    {
        // After onDestroy this returns CacheItem.empty() instead of null.
        return (cacheMap == null ? CacheItem.empty() :
                cacheMap.getItem(fromUri));
    }

    /**
     * Whether the cache has an item for fromUri.
     * @param fromUri URI of the audio file to look for.
     * @return boolean true if the cache has an item for fromUri, false otherwise.
     */
    public final boolean isQueued(final String fromUri)
    {
        // True for any item in the map, whatever its status or download state.
        return ((cacheMap != null) && cacheMap.contains(fromUri));
    }

    /**
     * Whether a file referenced by fromUri is in the cache.
     * @param fromUri URI of the audio file to look for in the cache.
     * @return boolean true if the file is in the cache, false otherwise.
     */
    public final boolean isCached(final String fromUri)
    {
        return ((cacheMap != null) && cacheMap.isCached(fromUri));
    }

    /**
     * Get the full file path for this cache given a fromUri filter.
     * @param fromUri URI of the audio file to get in the cache directory.
     * @return String full file path of the file, or an empty string if there is no cache.
     */
    public final String getFilePath(final String fromUri)
    {
        // Like getFileName and getCacheDirectory below, this returns an empty string instead of
        // null after onDestroy.
        return ((cacheMap == null) ? "" : cacheMap.getFilePath(fromUri));
    }

    /**
     * Get the local file name for this cache given a fromUri filter.
     * @param fromUri URI of the audio file to get in the cache directory.
     * @return String local file name of the file, or an empty string if there is no cache.
     */
    public final String getFileName(final String fromUri)
    {
        return ((cacheMap == null) ? "" : cacheMap.getFileName(fromUri));
    }

    /**
     * Get the cache directory.
     * @return String the cache directory, or an empty string if there is no cache.
     */
    public final String getCacheDirectory()
    {
        return ((cacheMap == null) ? "" : cacheMap.getDirectory());
    }

    /**
     * Download an audio file unless it is already in the cache.
     * @param fromUri URI of the audio file to get into the cache directory.
     * @return boolean true if the file is downloaded already or enqueued, false otherwise.
     */
    public final boolean downloadIfNeeded(final String fromUri) {
        // Same as download without overwrite and without autoplay.
        return download(fromUri, false, false, null);
    }

    /**
     * Download an audio file.
     * @param fromUri URI of the audio file to get and merge into the cache directory.
     * @param overwrite boolean true if this file should be downloaded again even if it's downloaded already.
     * @param autoplay true if this file should be played automatically from autoplayIntent once downloaded.
     * @param autoplayIntent PendingIntent that will run after a successful download if autoplay is true.
     * @return boolean true if the file is downloaded already or enqueued, false if no file was saved to queue.
     */
    public final boolean download(
            final String fromUri,
            final boolean overwrite,
            final boolean autoplay,
            final PendingIntent autoplayIntent) {
        // A URI already pending returns true before any other check, so no second request is sent.
        // isPending handles a null URI itself.
        if (isPending(fromUri)) return true;
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Counts as a cache hit only when the map says the item is cached and the file exists on
        // disk. A cached entry whose file is missing falls through and is downloaded again.
        if (!overwrite && (cacheMap.isCached(fromUri))) {
            String localPath = cacheMap.getFilePath(fromUri);
            if (new File(localPath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                notifyAlreadyInCache(fromUri, localPath);
                return true;
            }
        }
        // Without connectivity nothing is changed and false is returned.
        if (ConnectivityChecker.isAvailable()) {
            // activeDownloads is raised only for a download that is started and marked pending
            // below, so its completion event lowers it again.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            // Setting QUEUED stamps lastChangeTime through statusListener. The directory is
            // created if needed; mkdirs returns false when it already exists, and that result is
            // not used.
            cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
            new File(cacheMap.getDirectory()).mkdirs();
            String destination = cacheMap.makeLocalFileName(fromUri);
            // The local name is stored before the intent is built, so getFilePath below returns
            // the new destination.
            cacheMap.setLocalFileName(fromUri, destination);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.garvevik.chewing.extra.FROM_URI", fromUri);
            intent.putExtra("com.garvevik.chewing.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            intent.putExtra("com.garvevik.chewing.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.garvevik.chewing.extra.AUTOPLAY", autoplay);
            // The current cache file name is stored with the request so that broadcasts can be
            // routed to this map or forwarded to the updater.
            intent.putExtra("com.garvevik.chewing.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.garvevik.chewing.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.garvevik.chewing.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The overwrite parameter only decides whether the cache check above is skipped; the
            // downloader is always sent OVERWRITE false.
            intent.putExtra("com.garvevik.chewing.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.garvevik.chewing.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            // Marked pending so that repeated calls for the same URI return early at the top.
            markPending(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Find out whether a download was requested.
     */
    final boolean isPending(final String fromUri) {
        // False for a null URI or when no download is pending.
        return (pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri));
    }

    /**
     * Handles the saver's broadcasts only for the file in savingFileName. Every outcome clears
     * savingFileName so another save can start, then starts any load waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.chewing.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.chewing.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        // lastSavedTime is stamped only on confirmed success, so a cancelled or
                        // failed save leaves hasChangedSinceSave true.
                        lastSavedTime = System.currentTimeMillis();
                        intent = new Intent();
                        intent.setAction("com.garvevik.chewing.AudioCache.broadcast.SAVED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.garvevik.chewing.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(intent);

                        // Cleared before the waiting load starts, so a save started from that
                        // load's events is not rejected as a duplicate.
                        savingFileName = "";
                        if (pendingFileName != null && (pendingFileName.length() > 0)) {
                            startLoader(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
            else if ("com.garvevik.chewing.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.chewing.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        // The cancel is reported with the cache file name through notifyCancelled.
                        notifyCancelled(fileName);
                        savingFileName = "";

                        if (pendingFileName != null && (pendingFileName.length() > 0)) {
                            startLoader(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
            else if ("com.garvevik.chewing.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.chewing.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        // Saver errors are reported as a generic ERROR with an empty FILE.
                        notifyError();
                        savingFileName = "";

                        if (pendingFileName != null && (pendingFileName.length() > 0)) {
                            startLoader(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Save data store to local file cache.
     * @param fileName Filename for file to contain saved data.
     */
    private void startSaver(String fileName, AudioCacheMap data)
    {
        // A null or empty name or null data does nothing. A second save of the same name while one
        // is running is dropped, not queued.
        if ((fileName != null) && (fileName.length() > 0) && (data != null)) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The data is registered under fileName before the saver starts, replacing any map
                // registered there.
                registerCacheMap(fileName, data);
                intent.putExtra("com.garvevik.chewing.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Handles the loader's broadcasts. A normal load of the current file is switched in, a
     * merge-and-delete load folds an old cache file into the current map, and failures clear
     * loadingFileName so loads can continue.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.chewing.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.chewing.extra.FILENAME");
                if (fileName != null && (fileName.length() > 0)) {
                    // Merge-and-delete applies only when the loaded name differs from the current
                    // one and a map is registered under it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.chewing.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean mergeSuccess = false;
                        if ((fileName != null) && (!fileName.isEmpty()) && (!fileName.equals(currentFileName))) {
                            AudioCacheMap data = getCacheMap(fileName);
                            if (data != null) {
                                data.deleteCallback = cacheDeleteCallback;
                                data.statusListener = statusListener;
                                if ((data != cacheMap) && (cacheMap != null)) {
                                    // The current map is merged into the loaded map, and the
                                    // loaded map becomes current and is registered under
                                    // currentFileName.
                                    data.merge(cacheMap);
                                }
                                cacheMap = data;
                                registerCacheMap(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is ignored.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public final void onDeleted(final boolean result) {
                                        }

                                    }).execute(path);
                                }

                                // The old file is flagged not found so wasNotFound reports true
                                // for it, and its registry entry is removed, leaving the merged
                                // map only under currentFileName.
                                markNotFound(AudioCacheService.this, fileName);
                                if ((fileName != null) && (fileName.length() > 0)) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }

                                mergeSuccess = true;
                            }
                        }
                        // On success the change time is stamped, so the next saveIfChanged writes
                        // the merged map, and LOADED is broadcast with the old file's name.
                        if (mergeSuccess) {
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // The loaded map is switched in with the current map merged into it. The
                        // change time is stamped so that the merged result gets saved.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(fileName);
                        loadingFileName = "";
                    }
                    else if (fileName.equals(loadingFileName)) {
                        loadingFileName = ""; // allow more loads to take place
                    }
                }
            }
            else if ("com.garvevik.chewing.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.chewing.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(loadingFileName)) {
                        notifyCancelled(fileName);
                        loadingFileName = ""; // allow more loads to take place
                    }
                }
            }
            else if ("com.garvevik.chewing.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.chewing.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.chewing.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    notifyError();
                    loadingFileName = ""; // allow more loads to take place
                }
            }
            else if ("com.garvevik.chewing.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.garvevik.chewing.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.garvevik.chewing.extra.MERGE_AND_DELETE", false);
                // A failed merge-and-delete load is ignored; only the load in progress reports an
                // error and frees the loader.
                if (!mergeAndDelete) {
                    if (fileName != null) {
                        if (fileName.equals(loadingFileName)) {
                            notifyError();
                            loadingFileName = ""; // allow more loads to take place
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the results of AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the updater's replies to forwarded downloads, where KEY is the item's URI. Only
         * keys in pendingDownloads change the counter, which keeps the count matched to downloads
         * this service started.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.chewing.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.chewing.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.garvevik.chewing.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.garvevik.chewing.extra.AUTOPLAY", false);
                    // The autoplay extras copied into the forwarded request are used here.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.garvevik.chewing.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches, but only a pending key is removed
                    // and lowers the counter, possibly ending the foreground state.
                    final boolean isPendingService = isPending(key);
                    if (isPendingService) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        notifyDownloaded(key, path);
                    }
                }
            }
            else if ("com.garvevik.chewing.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error replies send no broadcast. They only release a pending key and
                // the counter in the same way as SAVED.
                String key = intent.getStringExtra("com.garvevik.chewing.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.garvevik.chewing.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garvevik.chewing.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because statusListener and every notify method send through it and every
        // receiver below registers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. This one has low importance, is
        // hidden on the lock screen, and shows no badge, lights or vibration. Its id matches the
        // builder's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map made by the instance initializer unless it was replaced by null or the
        // EMPTY map. The status listener is attached here because broadcastManager only now
        // exists.
        if (cacheMap == null || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), cacheDeleteCallback);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered once, guarded by its null check. Each filter requires
        // CATEGORY_DEFAULT, so the incoming broadcasts must carry that category. Registering the
        // saver and loader receivers also resets their in-progress names.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.chewing.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvevik.chewing.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvevik.chewing.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garvevik.chewing.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.chewing.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.chewing.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvevik.chewing.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvevik.chewing.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.chewing.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvevik.chewing.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garvevik.chewing.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.chewing.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garvevik.chewing.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garvevik.chewing.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garvevik.chewing.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before saving, so the saver's reply to this last save is not
        // received here. The in-progress names are reset with their receivers.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If the map changed, it is registered under currentFileName and the saver is started
        // before the map is detached below.
        saveIfChanged();

        // Detaching the callbacks stops a map still held in the registry from calling into this
        // destroyed service. Setting cacheMap to null makes later API calls no-ops.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Nothing is freed on low memory beyond the default handling.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action; START and SET_ITEM do nothing further. SAVE_CACHE and
        // LOAD_CACHE use currentFileName when no file name is given. ONLY_IF_CHANGED skips the
        // save when nothing changed since the last confirmed save.
        String action = intent.getAction();
        if (action.equals("com.garvevik.chewing.AudioCache.action.START")) {
        }
        else if (action.equals("com.garvevik.chewing.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.garvevik.chewing.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.garvevik.chewing.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.garvevik.chewing.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.garvevik.chewing.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        }
        else if (action.equals("com.garvevik.chewing.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.garvevik.chewing.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.garvevik.chewing.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garvevik.chewing.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garvevik.chewing.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.garvevik.chewing.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.garvevik.chewing.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.garvevik.chewing.extra.FROM_URI");
            delete(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until it is
        // started or bound again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // No extra handling when the app's task is removed.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

}
