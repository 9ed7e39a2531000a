/*
 * A plain mutable record of one song's cache status; its fields are package-private so that
 * AudioCacheMap reads and writes them directly.
 */
package com.taldenix.gurnambhullarnewsong;

/**
 * One song in the cache: its state, the path of its file, the download progress and whether the
 * file is complete.
 */
public class CacheItem {

    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    /**
     * One object serves every absent key, so any write to it would show for all of them.
     */
    private static final CacheItem EMPTY =new CacheItem();

    State state =State.NONE;
    /**
     * An untouched item gives an empty path rather than null, which the tests expect.
     */
    String path ="";
    int progress;
    boolean complete;

    /**
     * Stands for a key the store doesn't hold.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
