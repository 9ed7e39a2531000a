/*
 * Handles each request on the IntentService worker thread: it reads the whole private file named
 * by EXTRA_FILENAME and rebuilds an AudioCacheMap from those bytes through AudioCacheMap.CREATOR.
 * It then broadcasts LOADED with the map, or ERROR, and both replies carry the filename. The bytes
 * are the ones AudioCacheSaver wrote with writeToParcel.
 */
package com.taldenix.gurnambhullarnewsong;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, written by AudioCacheSaver, back into an AudioCacheMap on
 * its own thread, and replies LOADED with the map, or ERROR, with the filename.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The reply starts as ERROR and becomes LOADED only after the map is built, so a failure
        // at any step leaves ERROR.
        Intent reply = new Intent(AudioCacheService.LOADER_ERROR_ACTION);
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename)) {
            byte[] data = in.readAllBytes();
            parcel.unmarshall(data,0,data.length);
            // createFromParcel reads from the current position, so the position is rewound to the
            // start of the bytes just set.
            parcel.setDataPosition(0);
            reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE,AudioCacheMap.CREATOR.createFromParcel(parcel));
            reply.setAction(AudioCacheService.LOADER_LOADED_ACTION);
        } catch (IOException|RuntimeException e) {
            // A missing or unreadable file: the reply stays ERROR.
        } finally {
            // The Parcel from obtain goes back to the pool on every path, success or failure.
            parcel.recycle();
        }

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME,filename);
        sendBroadcast(reply);
    }
}
