package com.fenvarix.afassi3;

/**
 * One entry of an AudioCacheMap: the state of a track's download and its cached file.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /** Kept in the cache: its file was downloaded and is to stay. */
    public boolean pinned;
    public CacheStatus status = CacheStatus.NONE;
    /** Path of the cached (or downloading) file. */
    public String filename;
    /** Download progress in percent. */
    public int progress;
    /** Saved play position in milliseconds. */
    public int position;

    public static CacheItem empty() {
        return EMPTY;
    }
}
