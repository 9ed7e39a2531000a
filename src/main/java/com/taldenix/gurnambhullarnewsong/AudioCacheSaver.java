/*
 * Handles each request on the IntentService worker thread: it writes the AudioCacheMap from
 * EXTRA_AUDIO_CACHE as raw Parcel bytes into the private file EXTRA_FILENAME, replacing its old
 * contents. AudioCacheLoader reads the same bytes back.
 */
package com.taldenix.gurnambhullarnewsong;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map (EXTRA_AUDIO_CACHE) as its marshalled Parcel to the app's private file FILENAME
 * on its own thread, and replies SAVED or ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Starts as SAVED and switches to ERROR on any IOException or RuntimeException. That
        // includes a missing map extra and a filename with a path separator, which openFileOutput
        // rejects.
        String action = AudioCacheService.SAVER_SAVED_ACTION;
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(filename,MODE_PRIVATE)) {
            AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
            map.writeToParcel(parcel,0);
            // The file holds only the marshalled entries, with no header or version before them.
            out.write(parcel.marshall());
        } catch (IOException|RuntimeException e) {
            action =AudioCacheService.SAVER_ERROR_ACTION;
        } finally {
            parcel.recycle();
        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME,filename);
        sendBroadcast(reply);
    }
}
