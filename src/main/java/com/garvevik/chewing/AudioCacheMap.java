package com.garvevik.chewing;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache: one CacheItem per audio URI, at most capacity of them. The methods are
 * synchronized because AudioCacheService uses a map on the main thread while the saver and the
 * updater read or change it on their worker threads.
 */
public class AudioCacheMap {

    public interface CacheDeleteCallback {
        /**
         * @param fromUri Key (URI) of the item whose file was deleted.
         * @param deletedFilePath Path of the file.
         * @param result true if the file was deleted.
         */
        void onFileDeleted(String fromUri, String deletedFilePath, boolean result);
    }

    /** A map for no cache: with capacity 0 it never holds an item. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile because it is set and read on different threads without the lock.
     */
    volatile AudioCacheApi.AudioCacheListener statusListener;
    volatile CacheDeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Access order keeps the least recently used item first, where removeEldestEntry finds it.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // With capacity 3, the fourth distinct key evicts the least recently used item.
                // With capacity 0, every item is removed right after it is put.
                if (size() <= capacity) {
                    return false;
                }
                // This runs inside put, under the map's lock. The file itself is deleted by the
                // task, not on this thread.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Deletes the downloaded file of an item that leaves the map, and tells deleteCallback.
     */
    private void deleteFile(final String key, final CacheItem item) {
        // Only a kept download with a file name has a file to delete.
        if (item.persistent && (item.fileName.length() > 0)) {
            final String path = new File(getDirectory(), item.fileName).getPath();
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public final void onDeleted(final boolean result) {
                    // Read when the delete ends: the service may have detached the callback.
                    CacheDeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onFileDeleted(key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    /** The item for key, added with status NONE when the map has none. */
    private CacheItem obtain(final String key) {
        // A hit also moves the item to the recent end.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // The put may evict the eldest item and delete its file.
            items.put(key, item);
        }
        return item;
    }

    /** Listeners are called outside the lock, so they may call back into the map. */
    private void notifyStatus(final String key, final CacheItem.CacheItemStatus status) {
        AudioCacheApi.AudioCacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Put the items of other into this map. Where both have a key, the item of other wins: callers
     * pass the map whose entries are newer, and drop it afterwards.
     */
    public void merge(final AudioCacheMap other) {
        // The copy is taken under other's lock first and added under this lock afterwards. The two
        // locks are never held together, so two merges in opposite directions cannot deadlock.
        LinkedHashMap<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll goes through put. The copied items become the most recent, in other's order,
            // and may evict older ones. The CacheItem objects are shared with other, not copied.
            items.putAll(copy);
        }
    }

    public synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    /**
     * @return CacheItem for key, or a blank item (status NONE) when the map has none.
     */
    public synchronized CacheItem getItem(final String key) {
        CacheItem item = items.get(key);
        // A miss adds nothing to the map; a hit still counts as an access.
        return ((item == null) ? CacheItem.empty() : item);
    }

    public synchronized CacheItem.CacheItemStatus getStatus(final String key) {
        return getItem(key).status;
    }

    /** Whether the file of key is downloaded and kept. */
    public synchronized boolean isCached(final String key) {
        return getItem(key).persistent;
    }

    public void setDownloaded(final String key, final boolean downloaded) {
        CacheItem.CacheItemStatus status;
        synchronized (this) {
            CacheItem item = obtain(key);
            // An unchanged flag sends no notice.
            if (item.persistent == downloaded) {
                return;
            }
            item.persistent = downloaded;
            status = item.status;
        }
        // Told like a status change, so the service counts the cache as changed and saves it even
        // when the status stays (a delete of an item that is READY already).
        notifyStatus(key, status);
    }

    public void setStatus(final String key, final CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = (item.status != status);
            item.status = status;
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    /** Positions change all through playback, so they are not told to statusListener. */
    public synchronized void setPosition(final String key, final int position) {
        obtain(key).position = position;
    }

    public void setPositionStatus(final String key, final int position, final CacheItem.CacheItemStatus status) {
        synchronized (this) {
            // The position is stored even when the status stays the same, and is then not told to
            // the listener.
            obtain(key).position = position;
        }
        // Called outside the lock, so the listener is not called under it.
        setStatus(key, status);
    }

    /**
     * @return String full path of the local file of key, or "" when it has none.
     */
    public synchronized String getFilePath(final String key) {
        String name = getFileName(key);
        return ((name.length() > 0) ? new File(getDirectory(), name).getPath() : "");
    }

    /**
     * @return String name of the local file of key inside getDirectory(), or "" when it has none.
     */
    public synchronized String getFileName(final String key) {
        return getItem(key).fileName;
    }

    public synchronized void setLocalFileName(final String key, final String fileName) {
        // Only the name is stored; getDirectory() supplies the folder.
        obtain(key).fileName = fileName;
    }

    /**
     * The folder of the downloaded files: "audio_cache" in the app's cache directory. Android sets
     * java.io.tmpdir to that directory when it starts the app's process; reading it needs no
     * Context, which the service's map is made without.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A file name for the download of uri: its last path segment with only safe characters (so
     * the extension stays), after the hash of the whole URI, which keeps apart URIs that end the
     * same.
     */
    public String makeLocalFileName(final String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        // Characters other than A-Z, a-z, 0-9, '.', '_' and '-' become '_', so "my song.mp3"
        // becomes "my_song.mp3".
        String name = ((segment == null) ? "" : segment.replaceAll("[^A-Za-z0-9._-]", "_"));
        if (name.length() > 64) {
            // Keeps the last 64 characters, where the extension is.
            name = name.substring(name.length() - 64);
        }
        // The hash is printed as 8 hex digits, so a hashCode of -1 gives "ffffffff_<name>".
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%08x_%s", uri.hashCode(), name);
    }

    /**
     * Write every item, least recently used first, so read() restores the order.
     */
    synchronized void write(final DataOutputStream out) throws IOException {
        // Layout: the item count, then for each item its key, status name, file name, position and
        // persistent flag. read() must follow the same order.
        out.writeInt(items.size());
        // Iterating is not an access, so writing leaves the order unchanged.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeUTF(item.fileName);
            out.writeInt(item.position);
            out.writeBoolean(item.persistent);
        }
    }

    /**
     * Add the items that write() wrote; an unknown status name throws IllegalArgumentException.
     */
    synchronized void read(final DataInputStream in) throws IOException {
        // A count of 0 or less reads no items.
        for (int count = in.readInt(); count > 0; count--) {
            // obtain adds the items in file order, which rebuilds the least-recently-used order.
            // Over capacity, the items read first are evicted.
            CacheItem item = obtain(in.readUTF());
            item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
            item.fileName = in.readUTF();
            item.position = in.readInt();
            item.persistent = in.readBoolean();
        }
    }
}
