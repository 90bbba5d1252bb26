package com.garvevik.chewing;

/**
 * One entry of the audio cache; AudioCacheMap keys it by the audio file's URI.
 */
public class CacheItem {

    /**
     * Both download states and playback states are kept in the one status.
     */
    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Name of the downloaded file inside the cache directory; "" when there is none. */
    public String fileName = "";
    /** Whether the file is downloaded and kept. */
    public boolean persistent;
    /**
     * A new item has status NONE, file name "", not persistent and position 0; empty() always
     * gives exactly this.
     */
    public CacheItemStatus status = CacheItemStatus.NONE;
    /** Playback position in ms. */
    public int position;

    /**
     * A new blank item, for a key the cache does not hold. A new one each time, so a caller that
     * changes it changes nothing else.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
