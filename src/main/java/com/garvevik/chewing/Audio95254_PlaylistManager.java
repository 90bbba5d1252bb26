/*
 * Loads, expands and saves playlists, one request at a time on the IntentService worker thread,
 * and reports each result to in-app receivers through LocalBroadcastManager. Callers build a load
 * intent with createLoadIntent. Expand and save requests then work on the static currentPlaylist,
 * which a successful load or expansion sets. Each step records a LoadStatus both in the volatile
 * field and in private SharedPreferences, so other components can poll progress through readStatus
 * and the is... helpers. A CANCEL intent is acted on in onStartCommand on the main thread: it
 * flags the running loader or expander, and the worker's next check turns the result into an error
 * broadcast.
 */
package com.garvevik.chewing;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audio95254_PlaylistManager extends IntentService {
    /**
     * Request actions that onHandleIntent dispatches on; each is the shared prefix plus a suffix,
     * so they always match what getActionPrefix returns.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Actions of the local broadcasts sent back to receivers; PLAYLIST_NOT_LOADED carries the
     * failure status, and ERROR covers the other failure paths, cancellation included.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";


    /**
     * Extra keys use their own fixed prefix, which differs from getActionPrefix, so both sides
     * must use these constants rather than rebuild them.
     */
    private static final String EXTRA_FILENAME = "com.garvevik.chewing.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.garvevik.chewing.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvevik.chewing.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.garvevik.chewing.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garvevik.chewing.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvevik.chewing.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvevik.chewing.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garvevik.chewing.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.garvevik.chewing.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Also names the SharedPreferences file: readStatus and storeStatus both drop the trailing dot
     * from this string, so changing it moves where status is stored and hides values saved
     * earlier.
     */
    public static String getActionPrefix() {
        return "com.garvevik.chewing.Audio95254.PlaylistManager.";
    }

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel work.
     */
    volatile private Playlist.PlaylistLoader playlistLoader;
    volatile private Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the last value persisted by setStatus; broadcastError reads it, so the status must
     * be set before an error broadcast is built.
     */
    volatile private LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Set only from onStartCommand when a CANCEL intent arrives; onHandleIntent checks it after
     * loading and before expanding.
     */
    volatile private boolean cancelled;

    /**
     * Static, so the playlist outlives a single service instance and callers can reach it through
     * getCurrentPlaylist without binding.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio95254_PlaylistManager() {
        super("Audio95254_PlaylistManager");
    }

    // ********* Main Commands *********

    static Intent createLoadIntent(Context callingContext, String filename) {
        // A max age of 0 turns off the staleness test in loadPlaylist, so a playlist loaded this
        // way is never reported STALE, however old its timestamp.
        Intent loadIntent = new Intent(ACTION_LOAD, null, callingContext, Audio95254_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }


    /**
     * Reads the persisted status, not the field, so it works from any context that shares the
     * app's preferences, even when no service instance is alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper callingContextWrapper) {
        LoadStatus status = readStatus(callingContextWrapper);

        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }


    static boolean isExpanding(ContextWrapper callingContextWrapper) {
        LoadStatus status = readStatus(callingContextWrapper);

        return (status == LoadStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper callingContextWrapper) {
        LoadStatus status = readStatus(callingContextWrapper);

        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // ********* Internal Commands *********

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A fresh loader for each request; keeping it in the field is what lets onStartCommand and
        // onDestroy mark it cancelled mid-load.
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist loadedList = null;

        try {
            // Taken before load, so the age is measured from when the request started rather than
            // when reading finished.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, filename);
            // A cancelled load sets no status here and returns null; onHandleIntent then detects
            // the cancel and reports CANCELLED_LOADING.
            if (!(playlistLoader.isCancelled())) {
                boolean errorLoading = (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED);
                if (errorLoading) {
                    setStatus(LoadStatus.ERROR_LOADING);
                } else {
                    // Example: with the default max age of 86,400,000 ms, a timestamp 90,000,000
                    // ms old gives age > max, so STALE; a timestamp in the future gives a negative
                    // age and is also STALE.
                    long age = now - playlistLoader.timestamp;
                    if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        loadedList = new Playlist(playlistLoader, this);
                        setStatus(LoadStatus.FRESH);

                        // AudioService is told before onHandleIntent publishes currentPlaylist and
                        // sends the broadcast.
                        AudioService.onPlaylistLoaded(loadedList);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException, so a missing file
            // yields NOT_FOUND rather than ERROR_LOADING.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return loadedList;
    }


    static LoadStatus readStatus(ContextWrapper callingContextWrapper) {
        LoadStatus result = LoadStatus.UNKNOWN;

        // Get Preferences
        SharedPreferences prefs = callingContextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        // With no stored key the result stays UNKNOWN; a stored string that is not a LoadStatus
        // name makes valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains("STATUS")) {
            result = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        currentPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // The loader is built around the playlist to write it out; a failed write is printed
            // and falls through to ERROR_SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            try {
                playlistLoader.save(this, filename);

                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from reaching the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(LoadStatus newStatus) {
        status = newStatus;

        // Persisted under the fixed key STATUS, the same key readStatus looks up.
        storeStatus("STATUS", newStatus);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key,
                             LoadStatus status) {
        // Get Preferences
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {

                prefsEdit.putString(key, status.name());

                // commit writes synchronously, so a readStatus call made afterwards sees the new
                // value.
                prefsEdit.commit();
            }
        }
    }


    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the kind of failure from this status, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any broadcast is sent; onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save also runs through playlistLoader, so this check keeps an ongoing save from being
        // marked cancelled when the service is destroyed.
        boolean savingInProgress = status == LoadStatus.SAVING;

        if (!savingInProgress && playlistLoader != null &&
                (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                        || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                        || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is missing; createLoadIntent
                // always puts 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation takes precedence over a loaded playlist, so a list read just before
                // the cancel is dropped and currentPlaylist keeps its old value.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    // Build broadcast intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Build broadcast intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                // The caller must supply all four array resource ids; the 0 default is not a
                // resource id that getStringArray can resolve.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, so the later save ends in ERROR_SAVING;
                // only an empty string turns saving off.
                boolean saveAfterExpand = (!("".equals(filename))) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;

                // Only the flag is checked here; a CANCEL that arrives during expansion is caught
                // afterwards through the expander.
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.ownerClassName);
                        String[] audioFiles = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descrsResId);
                        String[] trackTypes = resources.getStringArray(typesResId);

                        // The expander starts from the current items and adds the entries from the
                        // four arrays; its result replaces currentPlaylist only on success.
                        playlistExpander.items = playlist.items;

                        Playlist.PlaylistExpander expander = playlistExpander.expand(audioFiles, titles, descriptions, trackTypes);

                        expandedPlaylist = expander.toPlaylist();
                    }
                }

                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);

                    // AudioService is given the expanded playlist, the same one currentPlaylist
                    // and the broadcast use.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Build broadcast intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Saving follows the EXPANDED broadcast, so receivers get the expanded list
                    // before SAVING, then SAVED or ERROR_SAVING, is recorded.
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well as in savePlaylist, so the status changes even before
                // the arguments are checked.
                setStatus(LoadStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancellation
        // takes effect while the worker is still busy with an earlier request.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats the cancel checks for any
            // loader or expander still pending or running.
            stopSelf();
        }

        // The CANCEL intent is still queued; onHandleIntent receives it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
