package com.fenvarix.afassi3;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheStatus status);
    }
}
