/*
 * Runs an Android service that keeps a map from audio URIs to cached files. It passes CacheStore
 * queries and updates on to that map, except setListener, which it keeps for itself. Work arrives
 * as start intents handled by onStartCommand (save, load, download, delete) or as direct calls
 * from bound clients. Saving, loading and downloading are handed to the AudioCacheSaver,
 * AudioCacheLoader and FileDownloader services. Their result broadcasts come back to three inner
 * receivers registered in onCreate, which update the map and the saving/loading flags and announce
 * outcomes as this service's own broadcasts. A load asked for during a save waits in
 * pendingLoadFileName until the save ends, and onDestroy writes the map back to the last file that
 * loaded successfully.
 */
package com.taldenix.gurnambhullarnewsong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every CacheStore method here is final and checks cacheStore for null first. This matters because
 * onDestroy sets the field to null and each successful load replaces it. Callers then get false,
 * empty strings, State.NONE or CacheItem.empty() rather than an exception.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Actions of the start intents dispatched by onStartCommand; SET_ITEM is accepted but does
     * nothing.
     */
    private static final String ACTION_SET_ITEM ="com.taldenix.gurnambhullarnewsong.AudioCache.action.SET_ITEM";
    private static final String ACTION_SAVE_CACHE="com.taldenix.gurnambhullarnewsong.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE="com.taldenix.gurnambhullarnewsong.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_DOWNLOAD="com.taldenix.gurnambhullarnewsong.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE="com.taldenix.gurnambhullarnewsong.AudioCache.action.DELETE";

    /**
     * Actions of the broadcasts this service sends to report outcomes. Each is sent with
     * CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category for the intent to
     * match.
     */
    private static final String BROADCAST_ACTION_ALREADY_IN_CACHE="com.taldenix.gurnambhullarnewsong.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_ACTION_ERROR="com.taldenix.gurnambhullarnewsong.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_ACTION_STATUS_CHANGE="com.taldenix.gurnambhullarnewsong.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ACTION_DELETED="com.taldenix.gurnambhullarnewsong.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ACTION_CANCELLED="com.taldenix.gurnambhullarnewsong.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ACTION_DOWNLOADING="com.taldenix.gurnambhullarnewsong.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_ACTION_DOWNLOADED="com.taldenix.gurnambhullarnewsong.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ACTION_LOADED="com.taldenix.gurnambhullarnewsong.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_ACTION_SAVED="com.taldenix.gurnambhullarnewsong.AudioCache.broadcast.SAVED";

    /**
     * Result actions from the download, save and load helper services, matched by the receivers
     * registered in onCreate; the ones not marked private are visible to other classes in the
     * package.
     */
    static final String DOWNLOADER_DOWNLOADED_ACTION="com.taldenix.gurnambhullarnewsong.FileDownloader.broadcast.DOWNLOADED";
    static final String DOWNLOADER_DOWNLOADING_ACTION="com.taldenix.gurnambhullarnewsong.FileDownloader.broadcast.DOWNLOADING";
    static final String DOWNLOADER_CANCELLED_ACTION="com.taldenix.gurnambhullarnewsong.FileDownloader.broadcast.CANCELLED";
    static final String DOWNLOADER_ERROR_ACTION="com.taldenix.gurnambhullarnewsong.FileDownloader.broadcast.ERROR";

    static final String SAVER_SAVED_ACTION="com.taldenix.gurnambhullarnewsong.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED_ACTION="com.taldenix.gurnambhullarnewsong.AudioCacheSaver.broadcast.CANCELLED";
    static final String SAVER_ERROR_ACTION="com.taldenix.gurnambhullarnewsong.AudioCacheSaver.broadcast.ERROR";

    static final String LOADER_LOADED_ACTION="com.taldenix.gurnambhullarnewsong.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_CANCELLED_ACTION="com.taldenix.gurnambhullarnewsong.AudioCacheLoader.broadcast.CANCELLED";
    static final String LOADER_ERROR_ACTION="com.taldenix.gurnambhullarnewsong.AudioCacheLoader.broadcast.ERROR";

    /**
     * Extra keys shared by start intents, helper-service intents and outgoing broadcasts.
     * EXTRA_AUDIO_CACHE carries the whole map: out to the saver, and back from the loader, where
     * it is read with getParcelableExtra.
     */
    static final String EXTRA_FROM_URI="com.taldenix.gurnambhullarnewsong.extra.FROM_URI";
    static final String EXTRA_TO_PATH="com.taldenix.gurnambhullarnewsong.extra.TO_PATH";
    static final String EXTRA_AUTOPLAY="com.taldenix.gurnambhullarnewsong.extra.AUTOPLAY";
    static final String EXTRA_ACCEPT_HEADER="com.taldenix.gurnambhullarnewsong.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE="com.taldenix.gurnambhullarnewsong.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES="com.taldenix.gurnambhullarnewsong.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_FILE="com.taldenix.gurnambhullarnewsong.extra.FILE";
    static final String EXTRA_ERROR_MESSAGE="com.taldenix.gurnambhullarnewsong.extra.ERROR_MESSAGE";
    private static final String EXTRA_STATUS="com.taldenix.gurnambhullarnewsong.extra.STATUS";
    static final String EXTRA_FILENAME="com.taldenix.gurnambhullarnewsong.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE="com.taldenix.gurnambhullarnewsong.extra.AUDIO_CACHE";

    /**
     * Used by onStartCommand whenever a save or load intent gives no file name or an empty one.
     */
    private static final String FALLBACK_CACHE_FILENAME="com.taldenix.gurnambhullarnewsong_cache.dat";


    /**
     * True from the start of a save until the saver replies for savingFileName; while it is set,
     * loadCache parks loads instead of starting them.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Name of the save or load in flight. Replies naming any other file are ignored, and a new
     * request for this same file is dropped. It is reset to empty when the matching reply arrives
     * and when the receiver is registered or removed.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Outside observer of state changes. The relay listener on each map calls it after sending the
     * status broadcast.
     */
    private CacheStore.Listener listener;

    /**
     * Set only when a load succeeds. onDestroy saves to this name, so while it is still empty no
     * save happens on destroy.
     */
    String lastLoadedFileName="";
    /**
     * Load requested while saving was true; the saver receiver starts it once the save ends,
     * whatever the outcome.
     */
    String pendingLoadFileName ="";

    /**
     * Replaced in onCreate if it is the shared AudioCacheMap.INSTANCE, replaced again by each
     * successful load, and set to null in onDestroy.
     */
    CacheStore cacheStore =new AudioCacheMap();

    @Override
    public final boolean contains(String key)
    {
        return cacheStore!=null&&cacheStore.contains(key);
    }

    @Override
    public final boolean isCached(String key)
    {
        return cacheStore!=null&&cacheStore.isCached(key);
    }

    @Override
    public final CacheItem.State getState(String key) {
        return (cacheStore!=null)?cacheStore.getState(key):CacheItem.State.NONE;
    }

    @Override
    public final String getPath(String key) {
        return (cacheStore!=null)?cacheStore.getPath(key):"";
    }

    @Override
    public final String getFileName(String key) {
        return (cacheStore!=null)?cacheStore.getFileName(key):"";
    }

    @Override
    public final String createTempPath(String key) {

        return (cacheStore!=null)?cacheStore.createTempPath(key):"";
    }

    @Override
    public final CacheItem getItem(String key) {
        return (cacheStore!=null)?cacheStore.getItem(key):CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath()
    {
        return (cacheStore!=null)?cacheStore.getCacheDirPath():"";
    }

    /**
     * Stored on the service rather than on the map, because loading swaps the map object; the
     * map's own listener relays each change to this one.
     */
    @Override
    public final void setListener(Listener listener) {
        this.listener =listener;

    }

    @Override
    public final void setProgress(String key, int progress) {
        if(cacheStore!=null)
            cacheStore.setProgress(key,progress);
    }

    @Override
    public final void setProgressState(String key, int progress, CacheItem.State state) {
        if(cacheStore!=null)
            cacheStore.setProgressState(key,progress,state);
    }

    @Override
    public final void setState(String key, CacheItem.State state) {
        if(cacheStore!=null)
            cacheStore.setState(key,state);
    }

    @Override
    public final void setPath(String key, String path) {
        if(cacheStore!=null)
            cacheStore.setPath(key,path);
    }

    @Override
    public final void setComplete(String key, boolean complete) {
        if(cacheStore!=null)
            cacheStore.setComplete(key,complete);
    }

    /**
     * Starts AudioCacheSaver with the current map and the target file. A null or empty name, or a
     * null map, does nothing. A repeat call for the file already being saved is ignored. A call
     * for a different file starts a second save and takes over savingFileName. Example: save(a)
     * then save(b) sets savingFileName to b; the later SAVED for a no longer matches and is
     * ignored, so saving stays true until b replies.
     */
    final void saveCache(String filename){

        if(filename!=null&&filename.length()>0)
        {
            if(cacheStore!=null)
            {
                if(!filename.equals(savingFileName))
                {
                    Intent intent = new Intent(AudioCacheService.this,AudioCacheSaver.class);
                    // The cast expects the store to be an AudioCacheMap, which is the type the
                    // field initializer and onCreate put there.
                    intent.putExtra(EXTRA_AUDIO_CACHE,(AudioCacheMap) cacheStore);
                    intent.putExtra(EXTRA_FILENAME,filename);
                    // Set before the saver starts, because its reply is matched against
                    // savingFileName and loadCache consults saving.
                    AudioCacheService.this.saving =true;
                    AudioCacheService.this.savingFileName =filename;

                    AudioCacheService.this.startService(intent);
                }
            }
        }

    }

    /**
     * Starts AudioCacheLoader for a file unless a save is in flight. In that case the name is
     * parked in pendingLoadFileName, replacing any earlier parked name, and the saver receiver
     * starts it later. A repeat request for the file already loading is dropped; one for another
     * file starts a second load and takes over loadingFileName. Example: save(a) then load(b)
     * parks b, and SAVED for a clears saving and calls loadCache(b), which then starts the loader.
     */
    final void loadCache(String filename){

        if(filename!=null&&filename.length()>0)
        {
            if(cacheStore!=null)
            {
                // Held until the saver replies; its SAVED, CANCELLED or ERROR handler starts it.
                if(saving)
                    pendingLoadFileName =filename;
                else if(!filename.equals(loadingFileName))
                {
                    Intent intent = new Intent(AudioCacheService.this,AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME,filename);
                    loading =true;
                    loadingFileName =filename;

                    AudioCacheService.this.startService(intent);

                    // Clears the parked name when this call is the parked load being started, so
                    // the saver receiver cannot start it a second time.
                    if(filename.equals(pendingLoadFileName))
                        pendingLoadFileName ="";
                }
            }
        }

    }

    /**
     * Returns true when the file is already on disk or a download was started. Returns false for a
     * null map, a null or empty URI, or no network when the file is not already cached. The
     * overwrite flag only decides whether the cache shortcut is tried; the downloader itself is
     * always sent overwrite false.
     */
    public final boolean download(String from,boolean overwrite,boolean autoplay) {

        if(this.cacheStore!=null&&from!=null&&from.length()>0){

            // An entry that is marked cached but whose file has vanished falls through to a fresh
            // download.
            if(!overwrite&&this.cacheStore.isCached(from))
            {
                String to = this.cacheStore.getPath(from);
                File f = new File(to);
                if(f.exists())
                {
                    // Marks the entry READY and answers with ALREADY_IN_CACHE, carrying the
                    // existing path and the autoplay flag, without starting the downloader.
                    this.cacheStore.setState(from,CacheItem.State.READY);

                    Intent alreadyInCache = new Intent();
                    alreadyInCache.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
                    alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCache.putExtra(EXTRA_FROM_URI,from);
                    alreadyInCache.putExtra(EXTRA_TO_PATH,to);
                    alreadyInCache.putExtra(EXTRA_AUTOPLAY,autoplay);
                    AudioCacheService.this.sendBroadcast(alreadyInCache);

                    return true;
                }
            }

            if(NetworkUtils.isAvailable())
            {

                // QUEUED is set before the downloader starts. Later states come only from
                // FileDownloaderReceiver, which ignores keys the map does not contain.
                this.cacheStore.setState(from,CacheItem.State.QUEUED);

                File dir = new File(this.cacheStore.getCacheDirPath());
                // Creates the cache directory if needed before a path inside it is handed out.
                dir.mkdirs();
                String tempPath = this.cacheStore.createTempPath(from);
                this.cacheStore.setPath(from,tempPath);

                Intent i=new Intent(AudioCacheService.this,FileDownloader.class);
                i.putExtra(EXTRA_FROM_URI,from);
                // Reads back the path just stored, so the downloader writes to the temp path the
                // entry now points at.
                i.putExtra(EXTRA_TO_PATH,this.cacheStore.getPath(from));
                i.putExtra(EXTRA_ACCEPT_HEADER,"audio/*");
                i.putExtra(EXTRA_AUTOPLAY,autoplay);
                i.putExtra(EXTRA_OVERWRITE,false);

                ArrayList<String> unacceptables= new ArrayList<String>(Arrays.asList("text/html"));
                i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptables);

                AudioCacheService.this.startService(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false when the map is null, the URI is empty, the network is unavailable, or the
     * entry is not cached; otherwise it returns true. If the file exists, FileDeleter removes it
     * asynchronously and the outcome arrives later as DELETED or ERROR. If the file is missing,
     * the entry is reset at once. An empty path changes nothing but still returns true.
     */
    public final boolean delete(String uri) {

        if(this.cacheStore!=null&&uri!=null&&uri.length()>0)
        {
            if(NetworkUtils.isAvailable())
            {
                if(this.cacheStore.isCached(uri))
                {
                    String path = this.cacheStore.getPath(uri);
                    if(path!=null&&path.length()>0)
                    {
                        File f = new File(path);
                        if(f.exists())
                        {
                            // The callback captures the local uri and path, so its broadcasts name
                            // the values seen when the delete began.
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {

                                @Override
                                public void onDeleted(boolean completed) {

                                    if (completed) {

                                        // The entry stays in the map; it is only marked incomplete
                                        // and READY.
                                        AudioCacheService.this.setComplete(uri,false);
                                        AudioCacheService.this.setState(uri,CacheItem.State.READY);

                                        Intent deleted = new Intent();
                                        deleted.setAction(BROADCAST_ACTION_DELETED);
                                        deleted.addCategory(Intent.CATEGORY_DEFAULT);
                                        deleted.putExtra(EXTRA_FROM_URI, uri);
                                        deleted.putExtra(EXTRA_TO_PATH, path);
                                        AudioCacheService.this.sendBroadcast(deleted);
                                    }
                                    else{
                                        // The message comes from a string resource with the path
                                        // inserted, while EXTRA_FILE carries the URI rather than
                                        // the path.
                                        String errMsg = AudioCacheService.this.getString(R.string.unable_to_delete_file,path);

                                        Intent error = new Intent();
                                        error.setAction(BROADCAST_ACTION_ERROR);
                                        error.addCategory(Intent.CATEGORY_DEFAULT);
                                        error.putExtra(EXTRA_ERROR_MESSAGE,errMsg);
                                        error.putExtra(EXTRA_FILE,uri);
                                        AudioCacheService.this.sendBroadcast(error);
                                    }
                                }
                            });

                            deleter.execute(path);

                            return true;
                        }
                        else{
                            AudioCacheService.this.cacheStore.setComplete(uri,false); // because we have just discovered that it isn't there
                            AudioCacheService.this.cacheStore.setState(uri,CacheItem.State.READY);
                        }
                    }
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Used by both the saver and loader receivers; the extra names the cache file, not an audio
     * URI.
     */
    final void broadcastCancelled(String filename) {

        Intent cancel = new Intent();
        cancel.setAction(BROADCAST_ACTION_CANCELLED);
        cancel.addCategory(Intent.CATEGORY_DEFAULT);
        cancel.putExtra(EXTRA_FILENAME,filename);

        AudioCacheService.this.sendBroadcast(cancel);
    }

    /**
     * Sends ERROR with an empty EXTRA_FILE and no message, for failures whose reply carries no
     * details.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction(BROADCAST_ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_FILE,"");

        AudioCacheService.this.sendBroadcast(error);
    }

    /**
     * The state travels as its enum name, so a receiver can turn it back with State.valueOf.
     */
    final void broadcastStatus(String file,CacheItem.State status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS,status.name());
        statusIntent.putExtra(EXTRA_FILE,file);

        AudioCacheService.this.sendBroadcast(statusIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service instance.
        return new LocalBinder<AudioCacheService>(AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return true; // insist on using onRebind in future
    }

    private final Handler handler = new Handler();

    /**
     * Sets up the map's relay listener and the three result receivers. Each receiver is registered
     * only while its field is null. Registering the saver and loader receivers also clears the
     * in-flight flags, since no earlier reply could reach them.
     */
    @Override
    public void onCreate() {

        // Makes this service work on its own map rather than on the shared AudioCacheMap.INSTANCE.
        if(this.cacheStore==null||this.cacheStore==AudioCacheMap.INSTANCE)
            this.cacheStore =new AudioCacheMap();

        // Each state change in the map becomes a STATUS_CHANGE broadcast and is then passed to the
        // outside listener. The loader receiver attaches the same relay to every map it loads.
        this.cacheStore.setListener(new Listener() {
            @Override
            public void onStateChanged(String key, CacheItem.State state) {

                broadcastStatus(key,state);

                if(AudioCacheService.this.listener!=null)
                    AudioCacheService.this.listener.onStateChanged(key,state);
            }
        });

        if(downloaderReceiver==null)
        {
                IntentFilter downloadFilter = new IntentFilter(DOWNLOADER_DOWNLOADED_ACTION);
                downloadFilter.addAction(DOWNLOADER_DOWNLOADING_ACTION);
                downloadFilter.addAction(DOWNLOADER_CANCELLED_ACTION);
                downloadFilter.addAction(DOWNLOADER_ERROR_ACTION);
                downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
                downloaderReceiver =new FileDownloaderReceiver();
                registerAppReceiver(downloaderReceiver,downloadFilter);
        }

        if(saverReceiver==null)
        {
                IntentFilter saverFilter = new IntentFilter(SAVER_SAVED_ACTION);
                saverFilter.addAction(SAVER_CANCELLED_ACTION);
                saverFilter.addAction(SAVER_ERROR_ACTION);
                saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
                saverReceiver =new AudioCacheSaverReceiver();
                registerAppReceiver(saverReceiver,saverFilter);
                this.saving =false;
                this.savingFileName ="";
        }

        if(loaderReceiver==null)
        {
                IntentFilter loaderFilter = new IntentFilter(LOADER_LOADED_ACTION);
                loaderFilter.addAction(LOADER_CANCELLED_ACTION);
                loaderFilter.addAction(LOADER_ERROR_ACTION);
                loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
                loaderReceiver =new AudioCacheLoaderReceiver();
                registerAppReceiver(loaderReceiver,loaderFilter);
                this.loading =false;
                this.loadingFileName ="";
        }

    }

    /**
     * On Tiramisu and later the receiver is registered as not exported, so broadcasts from other
     * apps do not reach it; older versions use the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(receiver, filter);
    }

    /**
     * Removes the receivers, saves the map, then detaches the listener and drops the map. After
     * this, every CacheStore method on the service returns its default.
     */
    @Override
    public void onDestroy() {

        if(downloaderReceiver!=null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver =null;
        }
        if(saverReceiver!=null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver =null;
            this.saving =false;
            this.savingFileName ="";
        }

        if(loaderReceiver!=null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver =null;
            this.loading =false;
            this.loadingFileName ="";
        }

        // This must run before cacheStore is set to null, because saveCache skips a null map.
        // Clearing savingFileName above keeps the same-file check from dropping it. Nothing is
        // saved if no load has succeeded, since the name is still empty. The saver's reply goes
        // unhandled because its receiver is already gone.
        saveCache(lastLoadedFileName);

        if(this.cacheStore!=null)
            this.cacheStore.setListener(null);
        this.cacheStore =null;
    }

    /**
     * Turns FileDownloader results into map state and this service's own broadcasts. Any result
     * whose URI is null, empty or not in the map is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // only downloads known to this cache are handled
            if (DOWNLOADER_DOWNLOADING_ACTION.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key!=null&&key.length()>0&&AudioCacheService.this.cacheStore.contains(key)) {
                    String to = intent.getStringExtra(EXTRA_TO_PATH);
                    AudioCacheService.this.cacheStore.setState(key, CacheItem.State.DOWNLOADING);

                    Intent downloading = new Intent();
                    downloading.setAction(BROADCAST_ACTION_DOWNLOADING);
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra(EXTRA_FROM_URI, key);
                    downloading.putExtra(EXTRA_TO_PATH, to);
                    AudioCacheService.this.sendBroadcast(downloading);
                }
            }
            // This is a separate if rather than an else-if, but the actions differ, so at most one
            // branch runs per broadcast.
            if (DOWNLOADER_DOWNLOADED_ACTION.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key!=null&&key.length()>0&&AudioCacheService.this.cacheStore.contains(key)) {
                    String to = intent.getStringExtra(EXTRA_TO_PATH);
                    // Marks the entry complete before moving it to DOWNLOADED, and passes on the
                    // autoplay flag read from the result.
                    AudioCacheService.this.cacheStore.setComplete(key, true);
                    AudioCacheService.this.cacheStore.setState(key, CacheItem.State.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    Intent downloaded = new Intent();
                    downloaded.setAction(BROADCAST_ACTION_DOWNLOADED);
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra(EXTRA_FROM_URI, key);
                    downloaded.putExtra(EXTRA_TO_PATH, to);
                    downloaded.putExtra(EXTRA_AUTOPLAY, autoplay);
                    AudioCacheService.this.sendBroadcast(downloaded);
                }
            }
            else if (DOWNLOADER_CANCELLED_ACTION.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key!=null&&key.length()>0&&AudioCacheService.this.cacheStore.contains(key))
                {
                    // A cancelled download only changes the entry's state; this branch sends no
                    // broadcast of its own.
                    AudioCacheService.this.cacheStore.setState(key, CacheItem.State.CANCELLED);
                }

            } else if (DOWNLOADER_ERROR_ACTION.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if(key!=null&&key.length()>0&&AudioCacheService.this.cacheStore.contains(key)) {

                    AudioCacheService.this.cacheStore.setState(key, CacheItem.State.ERROR);

                    // A non-empty message is passed on together with the URI; otherwise
                    // broadcastError sends an ERROR with an empty file name.
                    String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (msg != null && msg.length() > 0) {
                        Intent error = new Intent();
                        error.setAction(BROADCAST_ACTION_ERROR);
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra(EXTRA_ERROR_MESSAGE, msg);
                        error.putExtra(EXTRA_FILE, key);
                        AudioCacheService.this.sendBroadcast(error);
                    } else
                        AudioCacheService.this.broadcastError();
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver replies for the file in savingFileName only. For SAVED, CANCELLED
     * and ERROR alike, it announces the outcome, clears the saving flags and then starts any
     * parked load. Clearing saving first matters, because loadCache would otherwise just park the
     * name again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (SAVER_SAVED_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename!=null && filename.equals(AudioCacheService.this.savingFileName))
                {
                    Intent saved = new Intent();
                    saved.setAction(BROADCAST_ACTION_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME,filename);
                    AudioCacheService.this.sendBroadcast(saved);
                    AudioCacheService.this.saving =false;
                    AudioCacheService.this.savingFileName ="";

                    if(AudioCacheService.this.pendingLoadFileName!=null&& AudioCacheService.this.pendingLoadFileName.length()>0)
                    {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        // loadCache already clears the parked name when it starts that load.
                        // Clearing it here also covers the case where loadCache skipped because
                        // that file was already loading.
                        AudioCacheService.this.pendingLoadFileName ="";
                    }
                }


            }
            else if (SAVER_CANCELLED_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename!=null && filename.equals(AudioCacheService.this.savingFileName))
                {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.saving =false;
                    AudioCacheService.this.savingFileName ="";

                    if(AudioCacheService.this.pendingLoadFileName!=null&& AudioCacheService.this.pendingLoadFileName.length()>0)
                    {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName ="";
                    }
                }

            }
            else if (SAVER_ERROR_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename!=null && filename.equals(AudioCacheService.this.savingFileName)) {

                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.saving =false;
                    AudioCacheService.this.savingFileName ="";

                    if(AudioCacheService.this.pendingLoadFileName!=null&& AudioCacheService.this.pendingLoadFileName.length()>0)
                    {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName ="";
                    }

                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies for the file in loadingFileName only, so a reply from a
     * load that a newer request overtook is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (LOADER_LOADED_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename!=null && filename.equals(AudioCacheService.this.loadingFileName))
                {
                    // Recorded so that onDestroy saves back to the file the map came from.
                    AudioCacheService.this.lastLoadedFileName =filename;
                    // The loaded map replaces the current one outright, discarding its entries, so
                    // the relay listener is attached to the new object below.
                    AudioCacheService.this.cacheStore =intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    if(filename.equals(AudioCacheService.this.pendingLoadFileName))
                        AudioCacheService.this.pendingLoadFileName ="";

                    AudioCacheService.this.cacheStore.setListener(new Listener() {
                        @Override
                        public void onStateChanged(String key, CacheItem.State state) {

                            broadcastStatus(key,state);

                            if(AudioCacheService.this.listener!=null)
                                AudioCacheService.this.listener.onStateChanged(key,state);
                        }
                    });

                    Intent loaded = new Intent();
                    loaded.setAction(BROADCAST_ACTION_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra(EXTRA_FILENAME,filename);
                    AudioCacheService.this.sendBroadcast(loaded);
                    AudioCacheService.this.loading =false;
                    AudioCacheService.this.loadingFileName ="";
                }


            }
            else if (LOADER_CANCELLED_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename!=null && filename.equals(AudioCacheService.this.loadingFileName))
                {
                    // A cancelled or failed load keeps the current map and leaves
                    // lastLoadedFileName unchanged.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loading =false;
                    AudioCacheService.this.loadingFileName ="";
                }

            }
            else if (LOADER_ERROR_ACTION.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if(filename!=null && filename.equals(AudioCacheService.this.loadingFileName)) {

                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.loading =false;
                    AudioCacheService.this.loadingFileName ="";
                }
            }
        }
    }

    /**
     * Null until onCreate registers them and again after onDestroy removes them; onCreate checks
     * for null so that it never registers a receiver twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Dispatches start intents to the methods above. Their return values are not used, so callers
     * learn outcomes only through broadcasts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (ACTION_SET_ITEM.equals(action)) {
            // nothing to do for this action
        }
        else if (ACTION_SAVE_CACHE.equals(action)) {

            // A missing or empty name falls back to FALLBACK_CACHE_FILENAME, so a save or load
            // always names some file.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename==null||filename.length()==0)
                filename=FALLBACK_CACHE_FILENAME;

            saveCache(filename);

        }
        else if (ACTION_LOAD_CACHE.equals(action)) {

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename==null||filename.length()==0)
                filename=FALLBACK_CACHE_FILENAME;

            loadCache(filename);
        }
        else if (ACTION_DOWNLOAD.equals(action)) {

            // A missing URI makes download return false and do nothing; overwrite and autoplay
            // default to false.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);

            download(key,overwrite,autoplay);
        }
        else if (ACTION_DELETE.equals(action)) {

            String key = intent.getStringExtra(EXTRA_FROM_URI);
            delete(key);
        }

        return START_NOT_STICKY; // the service is not restarted after being killed
    }

}
