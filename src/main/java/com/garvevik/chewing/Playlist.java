package com.garvevik.chewing;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with a current index. The activity, the playlist manager and AudioService
 * share instances; they are meant to be changed on the main thread only (see checkState).
 */
public class Playlist {

    /**
     * next() and previous() read only the repeat mode. The track order is always by index.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SourceType { MANUAL }

    public enum AdvanceReason { MANUAL, TRACK_END }

    /**
     * The id is the asset folder ("Audio95254/playlist_0"); with ownerClassName it names the
     * playlist for matches().
     */
    public String id;
    public String title;
    public String description;
    public String category;
    public String folder;
    public String ownerClassName;
    public SourceType sourceType = SourceType.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * build() and toPlaylist() give each playlist its own list.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** Position in the current track, in milliseconds. */
    public int playbackPosition;

    /** -1 means no current track. */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist the loader read; the context is part of the callers' form and not needed.
     */
    public Playlist(final PlaylistLoader loader, final Context context) {
        // The loader must have finished a load, since its playlist is null before that. The list
        // is copied, but the AudioItem objects are shared with the loader's playlist.
        final Playlist loaded = loader.playlist;
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        category = loaded.category;
        folder = loaded.folder;
        ownerClassName = loaded.ownerClassName;
        sourceType = loaded.sourceType;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        items = new ArrayList<>(loaded.items);
        playbackPosition = loaded.playbackPosition;
        currentIndex = loaded.currentIndex;
    }

    /**
     * Whether the list screen builds its playlist in the background through the playlist manager
     * (and keeps it in a file) instead of straight from the resource arrays.
     */
    public static boolean isExpandable(final Context context) {
        return context.getResources().getBoolean(R.bool.Audio95254_playlist_expandable);
    }

    public static void checkState() {
        // A thread with no looper gets null here, so it throws as well.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * Same playlist by name (id and owner), whatever its contents or current index.
     */
    public boolean matches(final Playlist other) {
        // Title, items, modes and current index are ignored. Two playlists with null id and owner
        // match.
        return other != null && ObjectUtil.equal(id, other.id)
            && ObjectUtil.equal(ownerClassName, other.ownerClassName);
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        // There is no range check; -1 clears the current track.
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        // This is false whenever there is no current track.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The cache key of a track: its uri, or "" for an invalid index.
     */
    public String getTrackKey(final int index) {
        final AudioItem item = getItem(index);
        // Every invalid index and every null uri give the same key "".
        return item == null || item.uri == null ? "" : item.uri;
    }

    /**
     * Steps back one track. At the first track (or with none) only ALL_TRACKS moves, wrapping to
     * the last; returns whether the index moved.
     */
    public boolean previous() {
        // ONE_TRACK does not hold the index here; a manual step back always moves when it can.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // With no current track (-1) and ALL_TRACKS, this also goes to the last track.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Steps to the next track; returns whether there is one to play. At a track's end OFF stops
     * there (false) and ONE_TRACK keeps the index (the same track plays again). Past the last track
     * ALL_TRACKS wraps to the first, other modes stay and return false. With no current track it
     * goes to the first.
     */
    public boolean next(final AdvanceReason reason) {
        // With three items and current index 2: ALL_TRACKS goes to 0; ONE_TRACK at TRACK_END stays
        // at 2 and gives true; OFF gives false and stays at 2.
        if (items.isEmpty()) {
            return false;
        }
        // This happens whatever the mode or reason.
        if (currentIndex == -1) {
            currentIndex = 0;
            return true;
        }
        // A manual step under ONE_TRACK still moves on, because only TRACK_END reaches this
        // return.
        if (reason == AdvanceReason.TRACK_END && repeatMode != RepeatMode.ALL_TRACKS) {
            return repeatMode == RepeatMode.ONE_TRACK;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * One item from entry i of the four parallel resource arrays; the track type picks the source.
     */
    private static AudioItem newItem(final String[] files, final String[] titles, final String[] descriptions,
                                     final String[] types, final int i) {
        // All four arrays are indexed by i. A shorter one throws ArrayIndexOutOfBoundsException.
        return new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromTrackType(types[i]));
    }

    public static class Builder {
        public enum DividerStyle { NONE }

        public String folder;
        public SourceType sourceType = SourceType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        /** The list has no dividers; only NONE exists. */
        public DividerStyle dividerStyle = DividerStyle.NONE;
        private List<AudioItem> items = new ArrayList<>();

        /**
         * The context is part of the callers' form; building needs nothing from it.
         */
        public Builder(final Context context) {
        }

        /**
         * One item per entry of the four parallel arrays, which must have equal lengths.
         */
        public void setContentItems(final String[] files, final String[] titles, final String[] descriptions,
                                    final String[] types) {
            // This replaces any items set before; it does not append.
            items = new ArrayList<>();
            // files sets the count; extra entries in the other arrays are ignored.
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(files, titles, descriptions, types, i));
            }
        }

        /**
         * The folder is also the playlist's id.
         */
        public Playlist build() {
            final Playlist playlist = new Playlist();
            // A null folder gives a null id, which matches() still compares as equal to another
            // null.
            playlist.id = folder;
            playlist.folder = folder;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // The built playlist starts with no current track (-1) and playback position 0.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's private storage. Loads run on the
     * playlist manager's worker thread and are cancelled from the main thread through state.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a cancel set on the main thread is seen by the worker.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in System.currentTimeMillis() time; set by load and save. */
        public long timestamp;
        /** The playlist to save, or the one load read. */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no file, and an IOException with state FAILED
         * when the file is damaged. A cancel returns early with state left CANCELLED.
         */
        public void load(final Context context, final String name) throws IOException {
            // A cancel before the start returns without an exception and leaves the playlist as it
            // was.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                // A missing file throws FileNotFoundException from openFileInput. The IOException
                // branch sets FAILED before it is rethrown.
                final JSONObject json = new JSONObject(readText(context, name));
                final Playlist loaded = new Playlist();
                loaded.id = getString(json, "id");
                loaded.title = getString(json, "title");
                loaded.description = getString(json, "description");
                loaded.category = getString(json, "category");
                loaded.folder = getString(json, "folder");
                loaded.ownerClassName = getString(json, "ownerClassName");
                // A missing key throws JSONException and an unknown name throws
                // IllegalArgumentException; both mean a damaged file.
                loaded.sourceType = SourceType.valueOf(json.getString("sourceType"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                final JSONArray jsonItems = json.getJSONArray("items");
                for (int i = 0; i < jsonItems.length(); i++) {
                    // A cancel during the items leaves the previous playlist and the CANCELLED
                    // state.
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject jsonItem = jsonItems.getJSONObject(i);
                    final AudioItem item = new AudioItem(getString(jsonItem, "uri"), getString(jsonItem, "title"),
                        getString(jsonItem, "description"), AudioItem.Source.valueOf(jsonItem.getString("source")));
                    item.artist = getString(jsonItem, "artist");
                    item.album = getString(jsonItem, "album");
                    item.year = getString(jsonItem, "year");
                    loaded.items.add(item);
                }
                // The saved index is taken as is, without a check against the number of items.
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.playbackPosition = json.getInt("playbackPosition");
                timestamp = json.getLong("timestamp");
                // A cancel that lands after the item loop still gets the new playlist assigned;
                // only the state stays CANCELLED.
                playlist = loaded;
                if (!isCancelled()) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Bad JSON, a missing field or an unknown enum name: the file is damaged.
                state = LoaderState.FAILED;
                throw new IOException("Damaged playlist file " + name, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist with its current index, playback position and the time of the save.
         */
        public void save(final Context context, final String name) throws IOException {
            // A save runs even after a cancel, and it overwrites CANCELLED.
            state = LoaderState.RUNNING;
            try {
                // One time value is written to the file and kept in timestamp, so the two agree.
                final long now = System.currentTimeMillis();
                final JSONObject json = new JSONObject();
                json.put("id", orNull(playlist.id));
                json.put("title", orNull(playlist.title));
                json.put("description", orNull(playlist.description));
                json.put("category", orNull(playlist.category));
                json.put("folder", orNull(playlist.folder));
                json.put("ownerClassName", orNull(playlist.ownerClassName));
                json.put("sourceType", playlist.sourceType.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                final JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", orNull(item.uri));
                    jsonItem.put("title", orNull(item.title));
                    jsonItem.put("artist", orNull(item.artist));
                    jsonItem.put("album", orNull(item.album));
                    jsonItem.put("year", orNull(item.year));
                    jsonItem.put("description", orNull(item.description));
                    jsonItem.put("source", item.source.name());
                    jsonItems.put(jsonItem);
                }
                json.put("items", jsonItems);
                json.put("currentIndex", playlist.currentIndex);
                json.put("playbackPosition", playlist.playbackPosition);
                json.put("timestamp", now);
                // MODE_PRIVATE truncates the existing file. A write that fails part way leaves a
                // truncated file, which load reports as damaged.
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    // UTF-8 matches what readText decodes.
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                timestamp = now;
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist file " + name, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private static String readText(final Context context, final String name) throws IOException {
            try (InputStream in = context.openFileInput(name)) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }

        /** JSONObject.put drops a key given null; NULL keeps null apart from "" on the way back. */
        private static Object orNull(final String value) {
            return value == null ? JSONObject.NULL : value;
        }

        private static String getString(final JSONObject json, final String key) throws JSONException {
            // isNull is true for a missing key as well as a JSON null. A missing text field
            // therefore reads as null instead of failing.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist from the resource arrays on top of the current playlist's items. Runs on
     * the playlist manager's worker thread; cancel() comes from the main thread.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * volatile, so cancel() from the main thread is seen inside expand's loop.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /** The items to start from; the playlist manager sets them to the current playlist's. */
        public List<AudioItem> items = new ArrayList<>();
        private final String id;
        private final String owner;

        public PlaylistExpander(final String id, final String owner) {
            this.id = id;
            this.owner = owner;
        }

        /**
         * Adds an item per array entry that items does not hold yet. Works on a copy, since items
         * may be the list the screen is showing; a cancel leaves items unchanged.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                       final String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            // Items [a, b] with arrays [b, c] give [a, b, c]. The match uses AudioItem.equals, so
            // a repeated array entry is also added only once.
            final List<AudioItem> expanded = new ArrayList<>(items);
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                final AudioItem item = newItem(files, titles, descriptions, types, i);
                if (!expanded.contains(item)) {
                    expanded.add(item);
                }
            }
            // A cancel that lands after the loop still keeps the expanded items; only the state
            // stays CANCELLED.
            items = expanded;
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /**
         * The id is the asset folder, as with Builder.build().
         */
        public Playlist toPlaylist() {
            // Only the id, folder, owner and items are carried over. The modes stay at their
            // defaults and the current index at -1.
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = id;
            playlist.ownerClassName = owner;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }

        public void cancel() {
            // A cancel before expand starts makes expand return at once.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
