/*
 * Declares the per-song reads and writes that AudioCacheMap implements; every method takes the
 * song's URI string as its key.
 */
package com.taldenix.gurnambhullarnewsong;

/**
 * The audio cache as seen by its users: one CacheItem per song, keyed by the song's URI.
 */
public interface CacheStore {

    /**
     * Told of every setState and setProgressState.
     */
    interface Listener
    {
        void onStateChanged(String key, CacheItem.State state);
    }

    /**
     * In AudioCacheMap this is true once any setter has touched the key, even if its state is
     * still NONE.
     */
    boolean contains(String key);

    boolean isCached(String key);

    CacheItem.State getState(String key);

    String getPath(String key);

    String getFileName(String key);

    /**
     * Gives a target path for a download that no existing file occupies.
     */
    String createTempPath(String key);

    CacheItem getItem(String key);

    /**
     * The cache folder's path. Not getCacheDir(), which a Context implementing this already has.
     */
    String getCacheDirPath();

    void setListener(Listener listener);

    void setProgress(String key, int progress);

    void setProgressState(String key, int progress, CacheItem.State state);

    void setState(String key, CacheItem.State state);

    void setPath(String key, String path);

    void setComplete(String key, boolean complete);
}
