/*
 * Shows a list of audio tracks, plays them through a bound audio service, and lets the user set a
 * track as ringtone, notification or alarm sound, share it, download it to a cache, or view its
 * metadata. The playlist is either built at once from resource arrays in onCreate or requested
 * from the playlist manager service, whose local broadcasts replace the playlist field, copy it
 * into the audio service and redraw the adapter. onStart binds the audio and cache services and
 * registers three local receivers, and onStop saves the playlist, cancels the cache sync task and
 * undoes every binding and registration. Setting a sound may pass through a write-settings screen
 * and a storage permission request, so the chosen request code and track index wait in
 * pendingGroupId and pendingItemId. Track info runs a metadata task behind a progress dialog and
 * then fills an info dialog whose fields are kept in the saved-state bundle.
 */
package com.garvevik.chewing;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu callback; refreshList builds the adapter with this activity passed in all three
 * roles.
 */
public class Audio95254
extends AndromoActivity
implements View.OnClickListener, AudioAdapter.OnItemClickListener, AudioAdapter.OnItemContextMenuListener {

    /**
     * Cache file the cache service is switched to on each connection; a different file that the
     * service already holds is registered and saved under its own name before the switch.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Cache file handed to AudioCacheLoader with merge-and-delete set on each cache connection,
     * unless the service reports it as not found or already has it as its current file.
     */
    private static final String CACHE_GROUP_FILENAME = "Audio95254_cache.dat";
    private static boolean debugEnabled = true;
    /**
     * File name sent to the playlist manager with every load, save and expand request, and used
     * for the reload intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio95254_playlist.json";
    /**
     * Shared preferences file that holds the repeat mode; the list scroll index goes to the
     * activity's own getPreferences file instead.
     */
    protected static final String SHARED_PREF_FILENAME = "com.garvevik.chewing.SoundBoardActivity";

    private static final String PREF_NAME_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog
     * fills the dialog for each id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes 1 to 3 name the sound to set; they are also the runtime permission request
     * codes, so onRequestPermissionsResult can tell which sound to apply after the grant.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen; onActivityResult uses it to
     * resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Shared by every instance of the class; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    /**
     * Last text shown in the title view; it is saved in the bundle and put back into the view in
     * onCreate.
     */
    private String statusText;
    /**
     * Position of this class's name in the activity_000_classes array, found in onCreate; it stays
     * -1 when no entry matches and picks the title for the share fallback text.
     */
    int activityIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Set when the refresh spinner is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner once the item is found, and the flag survives
     * recreation through the bundle.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps the refresh item; when false onCreateOptionsMenu removes it
     * and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager; onStop saves it and onRestart reloads
     * or expands it only when this is true.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item whose action view is expanded and collapsed to show and hide the spinner;
     * null while the menu is not built or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    /**
     * Request code and track index of a sound change that waits for a permission or settings
     * result; both go back to -1 once the change is applied, refused or cancelled.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    /**
     * Read from the podcast preferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Context menu group ids:
    protected static final int CONTEXT_RINGTONE = 1;
    /**
     * Each context menu entry carries one of these as its group id, which picks the action in
     * onContextItemSelected, and the track index as its item id.
     */
    protected static final int CONTEXT_NOTIFICATION = 2;
    protected static final int CONTEXT_ALARM = 3;
    protected static final int CONTEXT_SHARE = 4;
    protected static final int CONTEXT_TRACK_INFO = 6;
    /**
     * Download, playback and cache actions, handled in onContextItemSelected with the item id
     * taken as the track index.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_AGAIN = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_STOP_AND_START_FROM_BEGINNING = 18;
    private static final int CONTEXT_DELETE_DOWNLOAD = 19;

    /**
     * Analytics category; getAnalyticsEventAction lowercases it and adds "_event", giving
     * "soundboard_event".
     */
    private static final String SEND_EVENT_CATEGORY_NAME = "Soundboard";

    /**
     * The list being shown; broadcasts from the playlist manager replace it, and the audio service
     * may be handed this same instance to play.
     */
    private Playlist playlist;
    /**
     * Kept so that repeat-mode messages from quick taps reuse one toast and replace its text
     * instead of stacking new toasts.
     */
    private Toast toast = null;
    private int flagOne = -536870913;
    private int flagTwo = -536870913;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean audioBoundFlag = false;
    /**
     * True from the bindService call until onStop unbinds, so onStart does not bind twice while a
     * connection is still pending.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder carries a reference to the service object, which works because the
            // service runs in this app's process.
            Audio95254.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBoundFlag = true;
            // When the service has no playlist it takes ours; when it already has one that matches
            // ours the activity adopts the service's instance, so the list shows the service's
            // current track, and a playlist that does not match is left alone.
            if (Audio95254.this.playlist != null && Audio95254.this.audioService != null) {
                final Playlist playlist = Audio95254.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Audio95254.this.audioService.setPlaylist(Audio95254.this.playlist);
                    Audio95254.this.audioService.playerType = 1;
                    Audio95254.this.audioService.setAutoStart(false);
                } else {
                    if (Audio95254.this.playlist.matches(playlist)) {
                        Audio95254.this.playlist = playlist;
                        Audio95254.this.audioService.playerType = 1;
                        Audio95254.this.audioService.setAutoStart(false);
                        final AudioAdapter audioAdapter = (AudioAdapter) Audio95254.this.recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(playlist);
                        }
                    }
                }
                // An index from the launch intent wins over a plain pending auto-play, which
                // starts at track 0; both are cleared so playback starts once, and playTrack does
                // nothing if the adapter has no item at that index.
                if (Audio95254.this.autoPlayTrackIndex >= 0) {
                    Audio95254.this.playTrack(Audio95254.this.autoPlayTrackIndex);
                    Audio95254.this.autoPlayTrackIndex = -1;
                    Audio95254.this.autoPlayPending = false;
                } else if (Audio95254.this.autoPlayPending) {
                    Audio95254.this.playTrack(0);
                    Audio95254.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; the service reference is kept, so calls through
            // audioService still reach the old object.
            audioBoundFlag = false;
        }
    };
    /**
     * cacheBound tracks a live cache connection and cacheBindRequested a bind call not yet undone,
     * mirroring the pair used for the audio service.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Metadata task behind the track-info progress dialog; cancelling that dialog or destroying
     * the activity cancels it.
     */
    MetadataTask currentTask;
    private Audio95254.CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            Audio95254.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            final AudioCacheService service = Audio95254.this.audioCacheService;
            // With a cache map already loaded under another non-empty name, that map is registered
            // and saved before switching; an empty name or no map at all just switches, with the
            // boolean argument differing between the two cases.
            if (CACHE_FILENAME.length() > 0) {
                if (service.cacheMap != null) {
                    if (!CACHE_FILENAME.equals(service.currentFileName)) {
                        if (service.currentFileName == null || service.currentFileName.length() <= 0) {
                            service.switchCache(CACHE_FILENAME, true);
                        } else {
                            AudioCacheService.registerCacheMap(service.currentFileName, service.cacheMap);
                            service.saveCache(service.currentFileName);
                            service.switchCache(CACHE_FILENAME, false);
                        }
                    }
                } else {
                    service.switchCache(CACHE_FILENAME, false);
                }
            }
            // Asks AudioCacheLoader to merge the group cache file into the current cache and
            // delete it; the service's not-found record keeps a missing file from being requested
            // again.
            if (CACHE_GROUP_FILENAME.length() > 0 && !AudioCacheService.wasNotFound(service, CACHE_GROUP_FILENAME) && !CACHE_GROUP_FILENAME.equals(service.currentFileName)) {
                final Intent merge = new Intent(service, AudioCacheLoader.class);
                merge.putExtra("com.garvevik.chewing.extra.FILENAME", CACHE_GROUP_FILENAME);
                merge.putExtra("com.garvevik.chewing.extra.MERGE_AND_DELETE", true);
                service.startService(merge);
            }
            // A fresh sync task starts on each cache connection and brings cache statuses in line
            // with the playlist and the player; its activity field must be set before execute
            // because doInBackground reads everything through it.
            Audio95254.this.cacheSyncTask = new CacheSyncTask();
            Audio95254.this.cacheSyncTask.activity = Audio95254.this;
            Audio95254.this.cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // The cache service reference itself is kept after disconnect; only the flag and the
            // helper are cleared.
            cacheBound = false;
            Audio95254.this.cacheHelper = null;
        }
    };
    /**
     * Built while the activity is constructed on the main thread, so runnables posted from
     * metadata callbacks run on the main thread and may touch views.
     */
    private final Handler handler = new Handler();
    private boolean timeVisible = false;
    /**
     * Each run flips the current-time view between visible and invisible, so running it on a
     * period makes the time blink.
     */
    private PeriodicRunner timeBlinker = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            if (Audio95254.this.currentTimeView != null) {
                Audio95254.this.currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Copies the service's playback position into the seek bar and time label, then posts itself
     * again after 1000 ms only while the service is playing, so the loop ends on its own when
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (Audio95254.this.audioService != null) {
                if (Audio95254.this.seekBar != null) {
                    final int currentPosition = Audio95254.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the label then shows
                    // "0:00" while the seek bar still receives -1.
                    if (currentPosition != -1) {
                        Audio95254.this.seekBar.setProgress(currentPosition);
                        // The time view is looked up lazily because the layout may not have it
                        // when the activity starts; once found it is reused.
                        if (Audio95254.this.currentTimeView == null) {
                            Audio95254.this.currentTimeView = Audio95254.this.findViewById(R.id.time_current);
                        }
                        if (Audio95254.this.currentTimeView != null) {
                            Audio95254.this.currentTimeView.setText(TimeFormatter.format(currentPosition));
                        }
                    } else {
                        Audio95254.this.seekBar.setProgress(currentPosition);
                        if (Audio95254.this.currentTimeView == null) {
                            Audio95254.this.currentTimeView = Audio95254.this.findViewById(R.id.time_current);
                        }
                        if (Audio95254.this.currentTimeView != null) {
                            Audio95254.this.currentTimeView.setText("0:00");
                        }
                    }
                    if (Audio95254.this.audioService.isPlaying()) {
                        Audio95254.this.seekBar.postDelayed(Audio95254.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Rotation of the default display captured in onCreate; onPause compares it with the current
     * rotation to tell a rotation from the user leaving.
     */
    private int displayRotation = -1;
    /**
     * Requests playback from track 0 once the service and playlist are both ready; cleared when
     * onServiceConnected or refreshList acts on it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's EXTRA_AUTO_PLAY_TRACK, or -1; consumed by
     * onServiceConnected or refreshList, whichever first has both service and playlist.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set when the activity is being kept across a configuration change, which happens after
     * onStop and before onDestroy; onDestroy and onUserLeaveHint then leave playback running, and
     * onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * Feature switches: each decides both whether its context menu entry is added and whether
     * onContextItemSelected acts on it; shareOptionVisible instead controls the share item in the
     * options menu.
     */
    private boolean shareEnabled = false;
    private boolean shareOptionVisible = false;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * Bundle key for lastBadHtml.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * URI of the last track whose metadata load failed; a live stream with this same URI skips the
     * metadata task and shows empty metadata, and the value survives recreation through the
     * bundle.
     */
    volatile String lastBadHtml;

    /**
     * Scrolls to the index saved by saveScrollPosition, or to 0 when nothing was saved yet.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; RecyclerView.NO_POSITION, which comes back for an empty
     * list or when no row is fully visible, is stored as 0 so restoreScrollPosition never scrolls
     * to -1.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // commit writes at once, so the index is on disk before the activity can be
                    // killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns the stored repeat mode, or OFF when none was stored; valueOf throws
     * IllegalArgumentException if the stored text is not the name of a RepeatMode constant, and
     * null comes back only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_NAME_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The stored preference wins, so the playlist's and the service's modes are read only when
     * loadRepeatModePref returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatModePref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
        } else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * True when the service's playlist matches ours, whether the service is playing, paused or
     * stopped; receivers and the prev and next buttons use it to decide whether to talk to the
     * service.
     */
    private boolean isPlaylistPlaying() {
        return (this.audioService != null) && (this.playlist != null)
            && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API 23) writing system settings needs no user grant, so only newer
     * versions consult Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || Settings.System.canWrite(this);
    }

    /**
     * Needs a bound cache service and a non-empty name; the file is checked inside the service's
     * cache directory.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Records the request first so asynchronous results can find it, then asks for the storage
     * permission if it is missing, through a rationale dialog when the platform advises one; when
     * the permission is already held the sound is applied at once and the request is cleared.
     */
    private void checkPermissionAndApply(final int requestCode, final int id) {
        this.pendingGroupId = requestCode;
        this.pendingItemId = id;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener
                    = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read back from pendingGroupId, which this
                                // method set on entry, so the result reaches the matching case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio95254.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Audio95254.this.pendingGroupId);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Refusing or dismissing clears the pending pair so a later permission
                            // result or settings return cannot apply a stale request.
                            default:
                                Audio95254.this.pendingGroupId = -1;
                                Audio95254.this.pendingItemId = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener
                    = new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(final DialogInterface dialog) {
                        Audio95254.this.pendingGroupId = -1;
                        Audio95254.this.pendingItemId = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                    listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps request codes 1, 2 and 3 to the RingtoneManager ringtone, notification and
            // alarm types; any other code applies nothing but still clears the pending pair.
            switch (requestCode) {
                case REQUEST_RINGTONE: {
                    this.applyAsSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION: {
                    this.applyAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM: {
                    this.applyAsSound(id, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingGroupId = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Treats the device as a phone unless the telephony manager exists and reports
     * PHONE_TYPE_NONE, so a missing manager still counts as telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        final TelephonyManager manager = (TelephonyManager) this.getSystemService(
            Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Requires full read-write mounting; the cache sync task also accepts read-only media.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Keeps the request pending and asks the user to open the system write-settings screen;
     * onActivityResult with code 50 checks the grant and then goes on to checkPermissionAndApply
     * with the stored pair.
     */
    private void requestWriteSettingsThenApply(final int requestCode, final int id) {
        this.pendingGroupId = requestCode;
        this.pendingItemId = id;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent permissionIntent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry.
                        permissionIntent.setData(Uri.parse("package:com.garvevik.chewing"));
                        startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener
            = new DialogInterface.OnCancelListener() {
            @Override public void onCancel(final DialogInterface dialog) {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    /**
     * The max age is in milliseconds, and 0 forces a fresh load.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.garvevik.chewing.Audio95254.PlaylistManager.action.LOAD", null,
            this, Audio95254_PlaylistManager.class);
        intent.putExtra("com.garvevik.chewing.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garvevik.chewing.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it only records the
     * wish in progressStarted so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressStarted = false;
        } else {
            this.progressStarted = true;
        }
    }

    /**
     * Always clears progressStarted, so a spinner that was only requested is dropped too.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStarted = false;
    }

    /**
     * Gives the manager an empty template playlist with folder, modes and owner, plus the resource
     * array ids for files, titles, descriptions and track types; the expanded list arrives in a
     * PLAYLIST_EXPANDED broadcast and is saved by the manager.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.garvevik.chewing.Audio95254.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Audio95254_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.folder = "Audio95254/playlist_0";
        builder.sourceType = Playlist.SourceType.MANUAL;
        builder.shuffleMode = this.currentShuffleMode();
        builder.repeatMode = this.currentRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template must be in place before startService, since the manager reads its current
        // playlist when it handles the intent.
        Audio95254_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garvevik.chewing.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio95254_track_files);
        intent.putExtra("com.garvevik.chewing.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio95254_track_titles);
        intent.putExtra("com.garvevik.chewing.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio95254_track_descriptions);
        intent.putExtra("com.garvevik.chewing.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio95254_track_types);
        intent.putExtra("com.garvevik.chewing.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garvevik.chewing.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Hands our playlist to the manager through its static current-playlist slot and requests a
     * save to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.garvevik.chewing.Audio95254.PlaylistManager.action.SAVE", null,
            this, Audio95254_PlaylistManager.class);
        intent.putExtra("com.garvevik.chewing.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio95254_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist; auto-play starts only
     * when the service is stopped, or paused on a different playlist, so a track the user is
     * playing or has paused is not interrupted.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        AudioAdapter audioAdapter = (AudioAdapter) recyclerView.getAdapter();
        if (audioAdapter == null) {
            audioAdapter = new AudioAdapter(this, this, this, this.playlist);
            recyclerView.setAdapter(audioAdapter);
        } else {
            audioAdapter.setPlaylist(this.playlist);
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                // The launch index is used at most once, even if playback was not started because
                // the service was busy.
                this.autoPlayTrackIndex = -1;
            } else if (this.autoPlayPending) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither auto-play request is pending, so nothing needs clearing.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Marks the index as current in our playlist, gives the service the playlist and sends its
     * play action with the index; without an adapter item at that index or without a service
     * reference nothing is sent.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioAdapter audioAdapter = (AudioAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (audioAdapter != null) {
            audioItem = audioAdapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(),
                null, this, this.audioService.getClass());
            intent.putExtra("com.garvevik.chewing.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropped so setStatusText finds the title view again.
            this.titleView = null;
            // Reached only while a service reference is held but the flag is false, as after
            // onServiceDisconnected, so the service is bound again with the play intent.
            if (!audioBoundFlag) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Keeps the service's current track selected when a reloaded playlist replaces the old one.
    private void syncServicePlaylist(final Playlist playlist) {
        // Both callers pass this.playlist, so the field-by-field comparison below is between the
        // service's old playlist and the new one.
        if (this.audioService != null && playlist != null) {
            final Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                final Playlist newPlaylist = this.playlist;
                // If every listed field is equal, only the playback position is copied; instanceof
                // here is false only for null.
                final boolean equal = newPlaylist == oldPlaylist || (newPlaylist instanceof Playlist
                    && ObjectUtil.equal(oldPlaylist.sourceType, newPlaylist.sourceType)
                    && ObjectUtil.equal(oldPlaylist.id, newPlaylist.id)
                    && ObjectUtil.equal(oldPlaylist.title, newPlaylist.title)
                    && ObjectUtil.equal(oldPlaylist.folder, newPlaylist.folder)
                    && ObjectUtil.equal(oldPlaylist.shuffleMode, newPlaylist.shuffleMode)
                    && ObjectUtil.equal(oldPlaylist.description, newPlaylist.description)
                    && ObjectUtil.equal(oldPlaylist.repeatMode, newPlaylist.repeatMode)
                    && ObjectUtil.equal(oldPlaylist.category, newPlaylist.category)
                    && ObjectUtil.equal(oldPlaylist.items, newPlaylist.items)
                    && ObjectUtil.equal(oldPlaylist.ownerClassName, newPlaylist.ownerClassName));
                if (!equal) {
                    // A playlist that does not match the service's is not handed over, so the
                    // service keeps playing its own list.
                    if (!oldPlaylist.matches(playlist)) {
                        return;
                    }
                    // Keeps the old index when it still points at the service's current item;
                    // otherwise searches the new list by item equality and then by URI ignoring
                    // case, e.g. a current item whose URI now sits at position 5 moves the current
                    // index to 5.
                    int newCurrentPosition = oldPlaylist.getCurrentIndex();
                    if (newCurrentPosition == -1
                        || !AudioItem.isSame(oldPlaylist.getItem(newCurrentPosition), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        newCurrentPosition = -1;
                        if (currentItem != null) {
                            if (playlist.items != null) {
                                for (int i = 0, n = playlist.items.size(); i < n; i++) {
                                    if (currentItem.equals(playlist.items.get(i))) {
                                        newCurrentPosition = i;
                                        break;
                                    }
                                }
                            }
                            if (newCurrentPosition == -1) {
                                final String uri = currentItem.uri;
                                if (playlist.items != null && uri != null) {
                                    for (int i = 0, n = playlist.items.size(); i < n; i++) {
                                        if (uri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                            newCurrentPosition = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is -1 or outside the new list leaves the new playlist's own
                    // current index alone.
                    if (playlist.isValidIndex(newCurrentPosition)) {
                        playlist.setCurrentIndex(newCurrentPosition);
                    }
                }
                // Carries the playback position over so playing the new instance resumes where the
                // old one was.
                playlist.playbackPosition = this.audioService.getPlaybackPosition();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Both buttons share one listener that branches on which; cancelling with back or a touch
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(final String messageString,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(messageString)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, that the item is not a live
     * stream, and that a ringtone is only set on a phone; failing any step shows a toast,
     * otherwise SetRingtoneService gets the item, its folder and the type.
     */
    private void applyAsSound(final int itemId, final int type) {
        if (isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(itemId)) {
                    audioItem = this.playlist.getItem(itemId);
                }
                if(audioItem != null) {
                    if(!audioItem.source.isLiveStream()) {
                        if(hasTelephony() || !(type == RingtoneManager.TYPE_RINGTONE)) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garvevik.chewing.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.garvevik.chewing.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                            intent.putExtra("com.garvevik.chewing.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                soundTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    soundTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display labels and throws for any other type; every
     * call in this class passes one of the three.
     */
    private String soundTypeLabel(final int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(labelId);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return SEND_EVENT_CATEGORY_NAME;
    }

    private static String getAnalyticsEventAction() {
        return SEND_EVENT_CATEGORY_NAME.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio95254_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared resolver whether the parent is reachable with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingTrackInfo = false;

        this.setToolbarTitle(R.string.Audio95254_activity_title);

        this.recyclerView = this.findViewById(R.id.recycler);
        // Content changes will not change the list's own size, so RecyclerView can skip
        // re-measuring itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Matches the full class name against the package name plus "." plus each array entry;
        // with package com.garvevik.chewing the entry "Audio95254" matches, and its position
        // becomes activityIndex.
        if (this.activityIndex == -1) {
            final String[] activityClasses
                = this.getResources().getStringArray(R.array.activity_000_classes);
            final String currentActivityName = this.getClass().getName();
            final String prefix = this.getPackageName() + ".";
            for (int i = 0, n = activityClasses.length; i < n; i++) {
                final String activityClass = activityClasses[i];
                if (currentActivityName.equals(prefix + activityClass)) {
                    this.activityIndex = i;
                    break;
                }
            }
        }

        // A restored pending track item means the progress dialog was open at recreation, so it
        // counts as showing track info and forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text puts it straight back into the title view.
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.progressStarted
                = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra(Audio95254.EXTRA_AUTO_PLAY_TRACK, -1);
        }
        // Auto-play from track 0 starts switched off; only the intent's track index can request
        // playback on launch.
        this.autoPlayPending = false;
        // If the manager is not already busy, an expandable playlist is loaded from file and a
        // fixed one is built from resource arrays and shown at once; if it is busy, its coming
        // broadcast supplies the playlist and only the flags and spinner are set here.
        if (!Audio95254_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.folder = "Audio95254/playlist_0";
                builder.dividerStyle = Playlist.Builder.DividerStyle.NONE;
                final Resources resources = this.getResources();
                builder.setContentItems(resources.getStringArray(R.array.Audio95254_track_files),
                    resources.getStringArray(R.array.Audio95254_track_titles),
                    resources.getStringArray(R.array.Audio95254_track_descriptions),
                    resources.getStringArray(R.array.Audio95254_track_types));
                builder.sourceType = Playlist.SourceType.MANUAL;
                builder.shuffleMode = this.currentShuffleMode();
                builder.repeatMode = this.currentRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // On a recreation these flags were already restored from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio95254_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Lets the hardware volume keys change the music stream while this screen is showing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
        final WindowManager windowManager = (WindowManager) this.getSystemService(
            Context.WINDOW_SERVICE);
        // The starting rotation is kept for onPause's rotation check.
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Loads the content ad again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Each binding and receiver is guarded, so a second onStart without an onStop in between
     * creates nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.audioBoundFlag && !this.bindRequested) {
            this.bindRequested = true;
            // The first binding goes to SoundboardService with player type 1; onServiceConnected
            // then takes the service from the binder.
            final Intent intent = new Intent("com.garvevik.chewing.soundboard.action.START", null,
                this, SoundboardService.class);
            intent.putExtra("com.garvevik.chewing.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBindRequested) {
            this.cacheBindRequested = true;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
                Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so they only receive broadcasts
        // sent inside this app's process.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter
                = new IntentFilter("com.garvevik.chewing.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvevik.chewing.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvevik.chewing.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvevik.chewing.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvevik.chewing.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter
                = new IntentFilter("com.garvevik.chewing.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garvevik.chewing.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter
                = new IntentFilter("com.garvevik.chewing.Audio95254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garvevik.chewing.Audio95254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garvevik.chewing.Audio95254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garvevik.chewing.Audio95254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garvevik.chewing.Audio95254.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding, cancels the
     * sync task, unbinds both services, unregisters all three receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipping the save while the manager is saving or expanding keeps this save from
        // overlapping one already running.
        if (this.playlistExpandable
            && !Audio95254_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A binding is undone even when its connection has not arrived yet or was lost, so the
        // next start binds again.
        if (this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.audioBoundFlag = false;
            this.bindRequested = false;
        }
        if (this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * Keeps everything the track-info dialogs need to reappear after recreation; the scroll offset
     * is read from the dialog only while it is showing, and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stops playback unless the activity is only being recreated for a configuration change, then
     * cancels the metadata task and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (audioService != null) {
            if (!this.retainingInstance && this.audioService.isPlaying()) {
                final Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
        }

        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * After the write-settings screen returns, a granted setting resumes the pending request
     * through checkPermissionAndApply only when both pending values are set; a refusal clears
     * them; every result still reaches the base class.
     */
    @Override
    public void onActivityResult(final int requestCode,
        final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (this.canWriteSettings()) {
                    if (this.pendingGroupId != -1 && this.pendingItemId != -1) {
                        checkPermissionAndApply(this.pendingGroupId, this.pendingItemId);
                    }
                } else {
                    this.pendingGroupId = -1;
                    this.pendingItemId = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only one permission is requested, so only the first grant result is read; the pending pair
     * is cleared afterwards for every request code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
        final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.applyAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingGroupId = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no swatch color was found, so the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchPopulation) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    /**
     * Called when the user leaves by choice, such as pressing home; playback stops then unless the
     * instance is being retained.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null) {
            if (!this.retainingInstance && this.audioService.isPlaying()) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                this.startService(stopIntent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.audioService != null) {
            // Stop playback unless the pause comes from a rotation change:
            // The rotation saved in onCreate is compared with the current one. A different value
            // means the pause is part of a rotation and playback continues. The same value means
            // the user really left, and playback stops.
            if (audioService.isPlaying()) {
                final WindowManager windowManager = (WindowManager) this.getSystemService(
                    Context.WINDOW_SERVICE);
                final Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    final int rotation = display.getRotation();
                    if (this.displayRotation == rotation) {
                        final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
            }
        }
        // The scroll position is saved on every pause, and retainingInstance is reset so a later
        // destroy that follows no retain call stops playback.
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Called during a configuration change before onDestroy, so the flag tells onDestroy to leave
     * playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When coming back to an expandable playlist, a manager status of EXPANDED expands again and
     * SAVED loads with a one-day limit; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            final LoadStatus playlistStatus = Audio95254_PlaylistManager.readStatus(this);
            if (playlistStatus == LoadStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == LoadStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The share item becomes an always-shown action with an icon or is removed; the refresh item
     * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareOptionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStarted) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry for the current repeat mode, e.g. ALL_TRACKS checks
     * repeat_mode_all; any mode besides ONE_TRACK and ALL_TRACKS leaves repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode repeatMode = this.currentRepeatMode();
                int selectedMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem selectedMenuItem = submenu.findItem(selectedMenuItemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items only choose a mode inside the switch, and it is applied after the switch when
     * a playlist exists; repeat items also need a playlist, and anything unhandled goes to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        switch(item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expanding so the reloaded list can return to
                // it.
                this.saveScrollPosition();
                this.expandPlaylist();
                getAnalyticsEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Prefers the service's now-playing title, unless it equals the "no track" text,
            // followed by the current item's web URI; without a current service track it uses our
            // playlist's current item; if both give nothing, the text names this activity's title.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null
                    && this.audioService.hasCurrentTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingTitle();
                    if (currentTitle != null && currentTitle.length() > 0
                        && !currentTitle.equals(Audio95254.this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to,
                            currentTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to,
                        ActivityTitles.getTitle(this, this.activityIndex));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        if (shuffleMode != null && this.playlist != null) {
            this.setShuffleMode(shuffleMode, null);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and our playlist and stores it, so currentRepeatMode reads
     * it back from preferences; a null or empty message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        final Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_NAME_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getAnalyticsEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry takes the track index as its item id; the header uses the track title, or a
     * general title if the item is null, and the ringtone entry appears only on devices with
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled
                && this.hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(CONTEXT_NOTIFICATION, index,
                    0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(CONTEXT_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes to the base class; the track-info group shows the progress dialog,
     * whose onPrepareDialog starts the metadata load, and sound groups need write-settings access
     * before storage permission.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        if (groupId == CONTEXT_TRACK_INFO) {
            if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXT_RINGTONE: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndApply(REQUEST_RINGTONE, itemId);
                    } else {
                        this.requestWriteSettingsThenApply(REQUEST_RINGTONE, itemId);
                    }
                }
                break;
            }
            case CONTEXT_NOTIFICATION: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndApply(REQUEST_NOTIFICATION, itemId);
                    } else {
                        this.requestWriteSettingsThenApply(REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;
            }
            case CONTEXT_ALARM: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkPermissionAndApply(REQUEST_ALARM, itemId);
                    } else {
                        this.requestWriteSettingsThenApply(REQUEST_ALARM, itemId);
                    }
                }
                break;
            }
            case CONTEXT_SHARE: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem targetAudioItem = this.playlist.getItem(itemId);
                        if (targetAudioItem != null) {
                            String targetCurrentTitle = this.buildNowPlayingText(targetAudioItem);
                            if (targetCurrentTitle.length() == 0) {
                                targetCurrentTitle = this.getString(R.string.listening_to,
                                    ActivityTitles.getTitle(this, this.activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, targetCurrentTitle);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Starts a download whose finishing step sends a PendingIntent to AudioService to play
            // the item, carrying its index, playlist id, manager prefix, title and a second
            // PendingIntent that reloads the playlist; each PendingIntent gets its own
            // RequestCodes.next() code so they do not replace each other.
            case CONTEXT_DOWNLOAD_AND_PLAY: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.garvevik.chewing.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.garvevik.chewing.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.garvevik.chewing.extra.PLAYER_TYPE", 1);
                        playIntent.putExtra("com.garvevik.chewing.extra.PLAYLIST_ID", this.playlist.id);
                        playIntent.putExtra("com.garvevik.chewing.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio95254_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.garvevik.chewing.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio95254_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILENAME);
                        playIntent.putExtra("com.garvevik.chewing.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                            playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with autoplay set carries the same play request.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true,
                                    autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                    "com.garvevik.chewing.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garvevik.chewing.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.garvevik.chewing.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garvevik.chewing.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads only downloadable items that are not live streams, directly through a
            // bound service or by a DOWNLOAD intent with autoplay off.
            case CONTEXT_DOWNLOAD: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent downloadIntent = new Intent(
                                "com.garvevik.chewing.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garvevik.chewing.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.garvevik.chewing.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadIfNeeded(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Sends a cancel to FileDownloader only for items queued or downloading, with a
            // timestamp and the cache file name the service is using.
            case CONTEXT_CANCEL_DOWNLOAD: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        final AudioCacheService service = this.audioCacheService;
                        final String uri = audioItem.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            final CacheItem.CacheItemStatus status = service.cacheMap.getStatus(uri);
                            if (status == CacheItem.CacheItemStatus.QUEUED
                                || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                final Intent cancelIntent = new Intent(
                                    "com.garvevik.chewing.FileDownloader.action.CANCEL",
                                    null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.garvevik.chewing.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.garvevik.chewing.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra("com.garvevik.chewing.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFileName);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_PLAY:
            case CONTEXT_PLAY_AGAIN: {
                this.playTrack(itemId);
                getAnalyticsEventAction();
                getActivityTitleForAnalytics();
                break;
            }
            // Acts only when the service is playing our playlist and this item is its current
            // track, so pausing another row does not pause the playing one.
            case CONTEXT_PAUSE: {
                if (this.audioService != null && this.playlist != null
                    && this.playlist.matches(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoStart(false);
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            }
            case CONTEXT_STOP: {
                if (this.audioService != null && this.playlist != null
                    && this.playlist.matches(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoStart(false);
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            // Rewinds the service if this item is its current track, and resets the stored
            // position to 0 in the cache service so the item later starts from the beginning; the
            // list is redrawn when either happened.
            case CONTEXT_STOP_AND_START_FROM_BEGINNING: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    final boolean isPlaylistPlaying
                        = this.playlist.matches(this.audioService.getPlaylist());
                    if (isPlaylistPlaying && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoStart(false);
                        this.audioService.rewind();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getTrackKey(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPosition(this.playlist.getTrackKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly through a bound service, otherwise through a DELETE
            // intent.
            case CONTEXT_DELETE_DOWNLOAD: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            final Intent deleteIntent = new Intent(
                                "com.garvevik.chewing.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.garvevik.chewing.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * For the info dialog, each section's heading, divider line and text are shown only when that
     * field is non-empty and hidden with GONE otherwise; for the progress dialog, a metadata task
     * is chosen and started for the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing to fill until the dialog is meant to be showing and onCreateDialog has
            // inflated the view.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleTextView
                = this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                final String titleText = this.trackInfoTitle;
                titleTextView.setText(titleText != null && titleText.length() > 0
                    ? titleText : this.getString(R.string.track_has_no_title));
            }
            final View artistHeadingTextView
                = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLineTextView = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistTextView
                = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (artistLineTextView != null) {
                    artistLineTextView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.GONE);
                }
                if (artistLineTextView != null) {
                    artistLineTextView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            final View albumHeadingTextView
                = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLineTextView = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumTextView
                = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeadingTextView != null) {
                    albumHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (albumLineTextView != null) {
                    albumLineTextView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingTextView != null) {
                    albumHeadingTextView.setVisibility(View.GONE);
                }
                if (albumLineTextView != null) {
                    albumLineTextView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            final View yearHeadingTextView = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLineTextView = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearTextView
                = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeadingTextView != null) {
                    yearHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (yearLineTextView != null) {
                    yearLineTextView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingTextView != null) {
                    yearHeadingTextView.setVisibility(View.GONE);
                }
                if (yearLineTextView != null) {
                    yearLineTextView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeadingTextView
                = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLineTextView
                = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastTextView
                = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingTextView != null) {
                    shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineTextView != null) {
                    shoutcastLineTextView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingTextView != null) {
                    shoutcastHeadingTextView.setVisibility(View.GONE);
                }
                if (shoutcastLineTextView != null) {
                    shoutcastLineTextView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            final View descriptionHeadingTextView
                = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLineTextView
                = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView
                = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeadingTextView != null) {
                    descriptionHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineTextView != null) {
                    descriptionLineTextView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView
                        = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved scroll offset is applied after the description is
                        // laid out; scrolling earlier would be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override public void run() {
                                scrollView.scrollTo(0, Audio95254.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingTextView != null) {
                    descriptionHeadingTextView.setVisibility(View.GONE);
                }
                if (descriptionLineTextView != null) {
                    descriptionLineTextView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (this.pendingTrackItem != null) {
                final AudioItem audioItem = this.pendingTrackItem;
                if (audioItem.source.isLiveStream()) {
                    // A live stream whose URI failed last time skips the network request and shows
                    // the item with empty metadata.
                    if (this.isDifferentFromLastBad(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        final MetadataTask.Callback callback = new MetadataTask.Callback() {

                            @Override
                            public void onSuccess(final StreamMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(final Exception error) {
                                currentTask = null;
                                pendingTrackItem = null;
                                // Dialog and toast work is posted through the main-thread handler;
                                // the failing URI is stored so the next request for it skips the
                                // stream task.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            lastBadHtml = audioItem.uri;
                                            final String trackUri = audioItem.uri;
                                            String message;
                                            if (trackUri != null
                                                && trackUri.length() > 0) {
                                                message = getString(R.string.audio_error_invalid_stream_wrapped,
                                                    trackUri);
                                            } else {
                                                message = getString(R.string.audio_error_invalid_stream);
                                            }
                                            Toast.makeText(Audio95254.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        final StreamMetadataTask task = new StreamMetadataTask(callback);
                        this.currentTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = audioItem;
                    final MetadataTask.Callback fileCallback = new MetadataTask.Callback() {

                        @Override
                        public void onSuccess(final StreamMetadata metadata) {
                            showTrackInfo(audioItem, metadata);
                        }

                        @Override
                        public void onError(final Exception error) {
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        lastBadHtml = audioItem.uri;
                                        final String path = audioItem.uri;
                                        String message;
                                        if (path != null && path.length() > 0) {
                                            message = getString(
                                                R.string.audio_error_missing_file_wrapped,
                                                path);
                                        } else {
                                            message = getString(
                                                R.string.audio_error_missing_file);
                                        }
                                        Toast.makeText(Audio95254.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    // Asset items are opened as asset file descriptors; other items go to
                    // FileMetadataTask by URI.
                    if (audioItem.isAsset()) {
                        final AssetMetadataTask task = new AssetMetadataTask(fileCallback);
                        this.currentTask = task;
                        try {
                            final String audioFilename = audioItem.uri;
                            final String audioFolder = this.playlist.folder;
                            // An empty or null folder gives the URI alone; folder
                            // "Audio95254/playlist_0" and URI "a.mp3" give
                            // "Audio95254/playlist_0/a.mp3".
                            final String audioPath
                                = (audioFolder == null || "".equals(audioFolder)
                                    ? "" : audioFolder + "/") + audioFilename;
                            task.execute(new AssetFileDescriptor[]{
                                this.getAssets().openFd(audioPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.currentTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        lastBadHtml = audioItem.uri;
                                        final String path = audioItem.uri;
                                        String message;
                                        if (path != null && path.length() > 0) {
                                            message = getString(
                                                R.string.audio_error_missing_file_wrapped,
                                                path);
                                        } else {
                                            message = getString(
                                                R.string.audio_error_missing_file);
                                        }
                                        Toast.makeText(Audio95254.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        final FileMetadataTask task = new FileMetadataTask(fileCallback);
                        this.currentTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item the progress dialog is removed and a "no media file
                // selected" toast shown.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            final String errorMessage = getString(R.string.audio_error_no_media_file_selected);
                            Toast.makeText(Audio95254.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, e.g. title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)"; a web URI is appended after a space, a missing title
     * falls back to the URI, and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            final String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null
                    && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = itemTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.hasWebUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                final String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is loading; non-null while the progress dialog should be up, and kept in
     * the bundle under "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;

    /**
     * The info dialog's view is inflated once and kept in trackInfoView for onPrepareDialog to
     * fill; OK or cancel clears showingTrackInfo so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView
                    = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(final DialogInterface dialog, final int which) {
                            Audio95254.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(final DialogInterface dialog) {
                            Audio95254.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the metadata task and removes the dialog, so the next
                // showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (Audio95254.this.currentTask != null) {
                            Audio95254.this.currentTask.cancel(true);
                            Audio95254.this.currentTask = null;
                            Audio95254.this.pendingTrackItem = null;
                            Audio95254.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Returns false for a null URI or the URI stored as the last failure, and true otherwise.
     */
    private boolean isDifferentFromLastBad(final String uri) {
        boolean different = false;
        if (uri != null && !uri.equals(this.lastBadHtml)) {
            different = true;
        }
        return different;
    }

    /**
     * Clears the task and pending item at once, then on the main thread builds the info fields and
     * shows the info dialog; artist, album and year are set empty, so those sections are hidden.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        this.currentTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title;
                    String shoutcast;
                    if (metadata != null
                        && metadata != StreamMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title goes under the track title after a blank line.
                        if (metadata.getStreamTitle().length() > 0) {
                            title = audioItem.title + lineSeparator + lineSeparator
                                + metadata.getStreamTitle();
                        } else {
                            title = audioItem.title;
                        }
                        // A non-zero status shows the online text; the following lines add
                        // listener counts, peak, maximum and bitrate.
                        shoutcast = getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        title = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Play gives the service our playlist and plays its current index, or 0 with no playlist; prev
     * and next go to the service when it is playing our playlist and otherwise only move our
     * current index and redraw.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.playerType = 1;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.garvevik.chewing.extra.TRACK_INDEX",
                        ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.garvevik.chewing.extra.PLAYER_TYPE", 1);
                    this.startService(intent);

                    getAnalyticsEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio95254.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio95254.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                final Playlist.ShuffleMode shuffleMode = this.currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                final Playlist.RepeatMode repeatMode = this.currentRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The mode goes to the local playlist, the one the service is given to play. A null message
     * shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the text so it survives recreation, and looks the title view up lazily because onStop
     * and playTrack clear it.
     */
    private void setStatusText(final String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Inflated in onCreateDialog for the info dialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description, saved in the bundle and applied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * True while the info dialog should be visible; a recreated activity with it set loads the
     * playlist with no age limit.
     */
    boolean showingTrackInfo;

    /**
     * Runs on a background thread, walking the playlist and fixing each cache entry in the cache
     * service: persistent flags against files on mounted storage, queued downloads when a
     * connection exists, and play statuses against what the service is doing; it returns whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; all reads go through it.
         */
        Audio95254 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final String status = Environment.getExternalStorageState();
                boolean externalStorageMounted = false;
                // Read-only media counts as mounted here, since only the file's presence matters.
                if (Environment.MEDIA_MOUNTED.equals(status)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
                    externalStorageMounted = true;
                }
                final boolean downloadAllowed = ConnectivityChecker.isAvailable();
                if (this.activity.audioService != null) {
                    AudioItem audioItem;
                    // When the service plays another playlist, an empty item stands in for its
                    // current one, so no playlist row counts as the service's track.
                    final boolean sameAsCurrent = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    if (sameAsCurrent) {
                        audioItem = this.activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    for (int j = 0, n = this.activity.playlist.size();
                        j < n && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        boolean sameAsService = false;
                        if (audioItem != null && item.uri != null
                            && audioItem.uri != null) {
                            // URIs are compared after normalizeUri and ignoring case, so two
                            // spellings of one address count as the same track.
                            sameAsService = AudioItem.normalizeUri(item.uri)
                                .equalsIgnoreCase(AudioItem.normalizeUri(audioItem.uri));
                        }
                        if (this.activity.audioCacheService.isQueued(uri)) {
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            // A persistent entry whose file is gone loses persistence; a
                            // downloaded non-persistent entry becomes persistent if its file
                            // exists and is reset to NONE if it does not.
                            if (cacheItem.persistent) {
                                if (!(externalStorageMounted
                                    && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setPersistent(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                if (externalStorageMounted
                                    && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setPersistent(uri, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheItemStatus queueStatus = cacheItem.status;
                            // Queued items start downloading when a connection is available; a
                            // PLAYING or STREAMING status on any row that is not the service's
                            // current track is turned to STOPPED.
                            if (downloadAllowed && queueStatus == CacheItem.CacheItemStatus.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    this.activity.audioCacheService.downloadIfNeeded(item.uri);
                                }
                            } else if ((queueStatus
                                == CacheItem.CacheItemStatus.PLAYING
                                || queueStatus == CacheItem.CacheItemStatus.STREAMING)
                                && (!sameAsCurrent || !sameAsService)) {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped player leaves its status as it is.
                        if (sameAsCurrent && sameAsService) {
                            CacheItem.CacheItemStatus liveStatus;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    liveStatus = CacheItem.CacheItemStatus.STREAMING;
                                } else {
                                    liveStatus = CacheItem.CacheItemStatus.PLAYING;
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                liveStatus = CacheItem.CacheItemStatus.PAUSED;
                            }
                            this.activity.audioCacheService.setStatus(uri, liveStatus);
                            changed = true;
                        }
                    }
                } else {
                    // Without an audio service only persistence is reconciled; rows left unchanged
                    // are skipped with continue so they do not set the changed flag.
                    for (int j = 0, n = this.activity.playlist.size();
                        j < n && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (this.activity.audioCacheService.isQueued(uri)) {
                            final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            if (cacheItem.persistent) {
                                if (externalStorageMounted
                                    && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setPersistent(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (externalStorageMounted
                                    && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setPersistent(uri, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground always returns a Boolean, so the cast holds; the list is redrawn only
            // if something changed and the task was not cancelled.
            final boolean changed = (Boolean) result;
            if (!this.isCancelled()) {
                if (changed) {
                    if (this.activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces ours, keeping
     * the current repeat and shuffle modes; a missing file falls back to expanding from resources,
     * and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.garvevik.chewing.Audio95254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistMatch = false;
                // Computed against the previous playlist before it is replaced: the service had no
                // playlist or one matching ours, so it may take the new one.
                if (Audio95254.this.audioService != null) {
                    final Playlist servicePlaylist = Audio95254.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(Audio95254.this.playlist)) {
                        playlistMatch = true;
                    }
                }
                // Read before the field is replaced, so repeat comes from preferences and shuffle
                // from the previous playlist, and a reload does not reset the user's modes.
                final Playlist.RepeatMode repeatMode = Audio95254.this.currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio95254.this.currentShuffleMode();
                final Playlist playlist = Audio95254_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio95254.this.playlist = playlist;
                    Audio95254.this.playlist.repeatMode = repeatMode;
                    Audio95254.this.playlist.shuffleMode = shuffleMode;
                    Audio95254.this.syncServicePlaylist(Audio95254.this.playlist);
                    Audio95254.this.refreshList();
                    // After a load the playlist is saved again through the manager.
                    Audio95254.this.savePlaylist();
                    if (playlistMatch) {
                        Audio95254.this.audioService.setPlaylist(Audio95254.this.playlist);
                        Audio95254.this.audioService.playerType = 1;
                    }
                }
            } else if ("com.garvevik.chewing.Audio95254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio95254.this.expandPlaylist();
            } else if ("com.garvevik.chewing.Audio95254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatch = false;
                if (Audio95254.this.audioService != null) {
                    final Playlist servicePlaylist = Audio95254.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(Audio95254.this.playlist)) {
                        playlistMatch = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = Audio95254.this.currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio95254.this.currentShuffleMode();
                final Playlist playlist = Audio95254_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio95254.this.playlist = playlist;
                    Audio95254.this.playlist.repeatMode = repeatMode;
                    Audio95254.this.playlist.shuffleMode = shuffleMode;
                    Audio95254.this.syncServicePlaylist(Audio95254.this.playlist);
                    Audio95254.this.refreshList();
                    if (playlistMatch) {
                        Audio95254.this.audioService.setPlaylist(Audio95254.this.playlist);
                        Audio95254.this.audioService.playerType = 1;
                    }
                }
                // The spinner stops whether or not the manager returned a playlist.
                Audio95254.this.stopRefreshSpinner();
            } else if ("com.garvevik.chewing.Audio95254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garvevik.chewing.Audio95254.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.garvevik.chewing.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status name is not a
                    // LoadStatus constant.
                    switch (LoadStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Audio95254.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.garvevik.chewing.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garvevik.chewing.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every service broadcast unless the service is playing our playlist; state changes
     * redraw the list, position changes move the seek bar and time label (position 0 when the
     * extra is missing), and errors show their message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio95254.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.garvevik.chewing.broadcast.STATE_CHANGED".equals(action)) {
                final RecyclerView.Adapter adapter
                    = Audio95254.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garvevik.chewing.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio95254.this.seekBar != null) {
                    final int seekPosition
                        = intent.getIntExtra("com.garvevik.chewing.extra.SEEK_POSITION", 0);
                    Audio95254.this.seekBar.setProgress(seekPosition);
                    if (Audio95254.this.currentTimeView == null) {
                        Audio95254.this.currentTimeView
                            = Audio95254.this.findViewById(R.id.time_current);
                    }
                    if (Audio95254.this.currentTimeView != null) {
                        Audio95254.this.currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.garvevik.chewing.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.garvevik.chewing.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garvevik.chewing.broadcast.ERROR".equals(action)) {
                final String errorMsg = intent.getStringExtra("com.garvevik.chewing.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    Audio95254.this.setStatusText(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Intent extra read in onCreate for the track index to play once the service and playlist are
     * ready.
     */
    protected static final String EXTRA_AUTO_PLAY_TRACK
        = "AutoPlayTrack";
    private CacheHelper cacheHelper;
    /**
     * Set by cacheConnection; when it is null, actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
}
