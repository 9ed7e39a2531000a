/*
 * Keeps one CacheItem per song key in a HashMap, and serves both the CacheStore reads and writes
 * and the Parcelable format that carries the whole map through intents and into files. Getters
 * never add entries: for an absent key they answer from the shared CacheItem.empty(). Setters go
 * through item(), which creates the entry on its first write, and setState also notifies the
 * single registered listener. The parcel holds a count, then for each entry its key, state name,
 * path, progress and complete as 0 or 1, and createFromParcel must read these in the same order.
 */
package com.taldenix.gurnambhullarnewsong;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache store itself: song URI to CacheItem. It travels in intents as a Parcelable, which
 * carries every item but not the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * createFromParcel always builds a new map and never fills this one.
     */
    public static final AudioCacheMap INSTANCE =new AudioCacheMap();

    /**
     * HashMap iteration order is not fixed, so the order of entries in the parcel can differ
     * between two writes of equal maps.
     */
    private final Map<String, CacheItem> items =new HashMap<String, CacheItem>();
    /**
     * Only one listener at a time: setListener replaces it, and null turns notification off.
     */
    private CacheStore.Listener listener;

    /**
     * A setter on a key the map doesn't hold adds the item.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if(item==null)
        {
            // A new entry starts from the CacheItem defaults: NONE, an empty path, progress 0 and
            // not complete.
            item =new CacheItem();
            items.put(key,item);
        }
        return item;
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        // An absent key reads the empty item, so the answer is false and nothing is thrown.
        return getItem(key).complete;
    }

    @Override
    public CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    @Override
    public String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * The last segment of the key's URI.
     */
    @Override
    public String getFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return (name!=null)?name:"";
    }

    /**
     * A path in the cache folder, named from the key's file name, that no file holds yet.
     */
    @Override
    public String createTempPath(String key) {
        String name = getFileName(key);
        File dir = new File(getCacheDirPath());
        File f = new File(dir,name);
        // Tries name, then 1_name, 2_name and so on. For example, with a.mp3 and 1_a.mp3 already
        // on disk it returns 2_a.mp3.
        for(int n=1;f.exists();n++)
            f = new File(dir,n+"_"+name);
        return f.getPath();
    }

    @Override
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Every absent key gets the same empty object, which the tests check with assertSame.
        return (item!=null)?item:CacheItem.empty();
    }

    /**
     * The app's folder on shared storage.
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),"com.taldenix.gurnambhullarnewsong").getPath();
    }

    @Override
    public void setListener(Listener listener) {
        this.listener =listener;
    }

    @Override
    public void setProgress(String key, int progress) {
        item(key).progress =progress;
    }

    @Override
    public void setProgressState(String key, int progress, CacheItem.State state) {
        item(key).progress =progress;
        // Progress is stored before setState, so a listener called from setState already sees it.
        setState(key,state);
    }

    @Override
    public void setState(String key, CacheItem.State state) {
        item(key).state =state;
        // The listener hears every setState call, even one that leaves the state unchanged.
        if(listener!=null)
            listener.onStateChanged(key,state);
    }

    @Override
    public void setPath(String key, String path) {
        item(key).path =path;
    }

    @Override
    public void setComplete(String key, boolean complete) {
        item(key).complete =complete;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so that createFromParcel knows how many entries follow.
        dest.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // The state is written by enum name and read back with valueOf, so renaming a State
            // constant makes files already written unreadable.
            dest.writeString(item.state.name());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeInt(item.complete?1:0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR =new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads exactly the number of entries counted; a count of zero or less gives an empty
            // map.
            for(int n = in.readInt();n>0;n--)
            {
                // A key that appears twice lands on the same entry, and the later values win.
                CacheItem item = map.item(in.readString());
                // An unknown name makes valueOf throw IllegalArgumentException, which
                // AudioCacheLoader catches and answers with ERROR.
                item.state =CacheItem.State.valueOf(in.readString());
                item.path =in.readString();
                item.progress =in.readInt();
                item.complete =in.readInt()!=0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
