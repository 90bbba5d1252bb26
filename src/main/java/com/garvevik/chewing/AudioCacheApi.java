package com.garvevik.chewing;

/**
 * What a client of the audio cache can listen to.
 */
public interface AudioCacheApi {

    /**
     * Called outside the cache map's lock, on the thread that changed the item.
     */
    interface AudioCacheListener {
        /**
         * @param fileName Key (URI) of the item whose status changed.
         * @param status The item's status now.
         */
        void onStatusChanged(String fileName, CacheItem.CacheItemStatus status);
    }
}
