package com.garvevik.chewing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer, one at a time, and reports every change as a
 * local broadcast. Started intents carry the transport actions; bound clients read the state.
 */
public class AudioService extends Service
implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Receivers match broadcasts and read extras by these exact strings, so changing a value cuts
     * off any sender or receiver that spells it out.
     */
    static final String EXTRA_TRACK_INDEX = "com.garvevik.chewing.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.garvevik.chewing.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.garvevik.chewing.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.garvevik.chewing.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.garvevik.chewing.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.garvevik.chewing.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.garvevik.chewing.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = "com.garvevik.chewing.broadcast.STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.garvevik.chewing.broadcast.TRACK_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.garvevik.chewing.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED
        = "com.garvevik.chewing.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = "com.garvevik.chewing.broadcast.ERROR";

    /**
     * setState sends state.name() as EXTRA_STATE, so renaming a constant changes what receivers
     * get.
     */
    enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    // The instance waiting for a playlist it asked the playlist manager to load. The manager
    // reports through the static callbacks, which have no instance of their own.
    private static AudioService waitingService;

    int playerType;
    private Playlist playlist;
    private boolean autoStart;
    private MediaPlayer player;
    private State state = State.STOPPED;
    private AudioItem currentItem;
    private String pendingPlaylistId;
    /**
     * -1 means no track was asked for. A handed-over playlist then plays nothing, because play(-1)
     * finds no item.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clear it only when it still names this instance, so a handover posted later cannot reach
        // a destroyed service.
        if (waitingService == this) {
            waitingService = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // An intent without the extra keeps the type from the last intent, starting from 0.
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            if (getPlayAction().equals(action)) {
                onPlayRequest(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                if (this.playlist != null && this.playlist.previous()) {
                    play(this.playlist.getCurrentIndex());
                }
            } else if (getNextAction().equals(action)) {
                if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    play(this.playlist.getCurrentIndex());
                }
            }
        }
        // After the process is killed the service is not restarted, and a pending load request is
        // lost.
        return START_NOT_STICKY;
    }

    /**
     * A request for a playlist this service does not hold asks for it to be loaded and plays once
     * it arrives. A request for the paused track resumes it; a missing index means the current
     * track, or the first.
     */
    private void onPlayRequest(final Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request with no playlist id, or with the id of the held playlist, plays from the held
        // playlist.
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request is dropped; it never falls back to the held
            // playlist.
            if (loadIntent != null) {
                this.pendingPlaylistId = playlistId;
                this.pendingTrackIndex = index;
                // Set before send, so the handover finds this instance whichever thread finishes
                // the load.
                waitingService = this;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    waitingService = null;
                    // With the pending id null, no handover can match, so the stale
                    // pendingTrackIndex is never used.
                    this.pendingPlaylistId = null;
                }
            }
            return;
        }
        if (this.playlist == null) {
            return;
        }
        if (this.state == State.PAUSED
            && (index < 0 || AudioItem.isSame(this.playlist.getItem(index), this.currentItem))) {
            resume();
        } else if (index < 0) {
            // A current index of -1 becomes 0, the first track.
            play(Math.max(this.playlist.getCurrentIndex(), 0));
        } else {
            play(index);
        }
    }

    static void onPlaylistLoaded(final Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(final Playlist playlist) {
        handOver(playlist);
    }

    // The playlist manager calls from its worker thread; the player is driven on the main thread.
    private static void handOver(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = waitingService;
                // Only the playlist this service asked for is taken. A handover for another id, or
                // one arriving after a cancel, is ignored.
                if (service != null && loaded != null && loaded.id != null
                    && loaded.id.equals(service.pendingPlaylistId)) {
                    waitingService = null;
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    // An invalid pending index, such as -1, leaves the playlist set and nothing
                    // playing.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Every action getter builds on this prefix, so a subclass that overrides it answers to its
     * own set of actions.
     */
    protected String getActionPrefix() {
        return "com.garvevik.chewing.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * With auto-start on, a playlist handed over while nothing plays starts at its current track.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Only a STOPPED service starts. play() still ignores an index the playlist has no item
        // for.
        if (this.autoStart && playlist != null && this.state == State.STOPPED
            && playlist.getCurrentIndex() != -1) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
    }

    // The modes live in the playlist, which is what Playlist.next reads at the end of a track.
    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Without a playlist the mode is dropped, and getRepeatMode keeps answering OFF.
     */
    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Milliseconds into the playing or paused track, or -1 when there is none.
     */
    public int getCurrentPosition() {
        if (this.player != null && (this.state == State.PLAYING || this.state == State.PAUSED)) {
            return this.player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * The offset a playlist keeps as its playbackPosition: like getCurrentPosition, but 0 when
     * nothing is loaded.
     */
    public int getPlaybackPosition() {
        return Math.max(getCurrentPosition(), 0);
    }

    public boolean isPlaying() {
        return this.state == State.PLAYING;
    }

    public boolean isPaused() {
        return this.state == State.PAUSED;
    }

    public boolean isStopped() {
        return this.state == State.STOPPED;
    }

    // Web and stream items are read from the network rather than from local storage.
    public boolean isStreaming() {
        // This also needs a player, so after stop it is false even though currentItem is kept.
        return this.player != null && this.currentItem != null && isFromNetwork(this.currentItem);
    }

    public boolean hasCurrentTrack() {
        return this.currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getNowPlayingTitle() {
        if (this.currentItem == null) {
            return getString(R.string.no_track);
        }
        final String title = this.currentItem.title;
        // A null or empty title falls back to the uri.
        return title != null && title.length() > 0 ? title : this.currentItem.uri;
    }

    public void rewind() {
        // A player that is still PREPARING cannot be rewound, so that state is left out.
        if (this.player != null && (this.state == State.PLAYING || this.state == State.PAUSED)) {
            this.player.seekTo(0);
            final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, 0);
            sendLocalBroadcast(intent);
        }
    }

    /**
     * Stops the track before and starts the playlist's item at index. Local items are prepared at
     * once; network items are prepared in the background and start in onPrepared.
     */
    private void play(final int index) {
        // For an invalid index everything is left as it was, and any playing track goes on.
        final AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }
        releasePlayer();
        // The index is set before preparing, so a track that fails stays the current one.
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        sendLocalBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        // Every new track passes through PREPARING, so listeners redraw even when one playing
        // track follows another.
        setState(State.PREPARING);
        final MediaPlayer player = new MediaPlayer();
        this.player = player;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // An asset is a byte range inside the package file, so it is given as a descriptor
            // with its offset and length. MediaPlayer allows closing the descriptor once
            // setDataSource returns.
            if (item.isAsset()) {
                final AssetFileDescriptor descriptor = getAssets().openFd(getLocalPath(item));
                try {
                    player.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            if (isFromNetwork(item)) {
                // This keeps the main thread free while the network is read; onPrepared starts
                // playback later.
                player.prepareAsync();
            } else {
                player.prepare();
                // prepare() blocks until the player is ready, so playback starts here. Any later
                // report of preparation finds PLAYING and is ignored.
                onPrepared(player);
            }
        } catch (IOException | IllegalArgumentException e) {
            fail(item);
        }
    }

    // The player may report preparation after play() already started it, or after a newer track
    // replaced it; only the first report for the current player counts.
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        if (mediaPlayer == this.player && this.state == State.PREPARING) {
            mediaPlayer.start();
            setState(State.PLAYING);
        }
    }

    /**
     * The playlist's repeat mode decides what follows: OFF stops after the one sound, ONE_TRACK
     * plays it again and ALL_TRACKS moves on, wrapping after the last.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // A callback from a released or replaced player must not advance the playlist.
        if (mediaPlayer != this.player) {
            return;
        }
        // playlist is not null here: a player exists only after play() read an item from it.
        if (this.playlist.next(Playlist.AdvanceReason.TRACK_END)) {
            play(this.playlist.getCurrentIndex());
        } else {
            // This also ends the service unless a client is bound.
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        if (mediaPlayer == this.player) {
            fail(this.currentItem);
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void pause() {
        // A pause during PREPARING is ignored, and the track starts once it is prepared.
        if (this.state == State.PLAYING) {
            this.player.pause();
            setState(State.PAUSED);
        }
    }

    private void resume() {
        // Only reached from onPlayRequest in state PAUSED, where a player always exists.
        this.player.start();
        setState(State.PLAYING);
    }

    private void stop() {
        // currentItem is kept, so hasCurrentTrack and getNowPlayingTitle still show the last
        // track.
        releasePlayer();
        setState(State.STOPPED);
        // A bound client keeps the service alive; otherwise nothing is left for it to do.
        stopSelf();
    }

    private void fail(final AudioItem item) {
        // Stopping first means the STOPPED broadcast goes out before the error broadcast.
        stop();
        final String message = isFromNetwork(item)
            ? getString(R.string.audio_error_invalid_stream_wrapped, item.uri)
            : getString(R.string.audio_error_missing_file_wrapped, getLocalPath(item));
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    // An asset lies in the playlist's asset folder; a file item's uri is already its path.
    private String getLocalPath(final AudioItem item) {
        return item.isAsset() ? this.playlist.folder + "/" + item.uri : item.uri;
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    private void setState(final State state) {
        // A change to the same state sends nothing.
        if (this.state != state) {
            this.state = state;
            final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
            intent.putExtra(EXTRA_STATE, state.name());
            intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
            sendLocalBroadcast(intent);
        }
    }

    private void sendLocalBroadcast(final Intent intent) {
        // An intent matches a filter only if the filter lists all of the intent's categories, so
        // receivers must declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    private static boolean isFromNetwork(final AudioItem item) {
        // Every other source is read from assets or local files.
        return item.source == AudioItem.Source.WEB || item.source == AudioItem.Source.STREAM;
    }
}
