/*
 * Checks saving and loading the cache file through AudioCacheService, AudioCacheSaver and
 * AudioCacheLoader. The first test covers a named save and a default save, a load that replaces
 * local changes, and destroy writing the state for a fresh host to load. The other tests check
 * that a load waits for a save in flight, and that a bad filename and a missing file each give
 * ERROR.
 */
package com.taldenix.gurnambhullarnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

    private static Intent save(String filename)
    {
        return Host.intent("SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME,filename);
    }

    private static Intent load(String filename)
    {
        return Host.intent("LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME,filename);
    }

    private static List<String> actions(Host host)
    {
        List<String> actions = new ArrayList<>();
        for(Intent intent : host.sent(""))
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.')+1));
        return actions;
    }

    @Test
    public void loadRestoresWhatWasSavedAndDestroySavesItBack() throws Exception
    {
        try (SongServer songs = new SongServer()) {
            Host host = new Host();
            String a = songs.url("/a.mp3");
            String b = songs.url("/b.mp3");
            host.send(Host.intent("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI,a),
                    Host.intent("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI,b));
            String pathA = host.service.getPath(a);

            host.send(save("songs"));
            // Without a filename the service uses com.taldenix.gurnambhullarnewsong_cache.dat, as
            // the following assertion checks.
            host.send(Host.intent("SAVE_CACHE"));
            assertEquals("songs",host.sent("SAVED").get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
            assertEquals("com.taldenix.gurnambhullarnewsong_cache.dat",host.sent("SAVED").get(1).getStringExtra(AudioCacheService.EXTRA_FILENAME));
            assertTrue(host.app.getFileStreamPath("songs").exists());

            // Local changes made after the save, which the load must replace with the saved
            // DOWNLOADED and complete values.
            host.service.setComplete(a,false);
            host.service.setState(a,CacheItem.State.ERROR);
            host.send(load("songs"));
            assertEquals("songs",host.sent("LOADED").get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
            for(String key : new String[]{a,b})
            {
                assertTrue(host.service.isCached(key));
                assertEquals(CacheItem.State.DOWNLOADED,host.service.getState(key));
            }
            assertEquals(pathA,host.service.getPath(a));

            host.service.setState(b,CacheItem.State.CANCELLED);
            // A direct setState also broadcasts STATUS_CHANGE, carrying the new state's name.
            assertEquals("CANCELLED",host.sent("STATUS_CHANGE").get(host.sent("STATUS_CHANGE").size()-1).getStringExtra(Host.extra("STATUS")));
            host.destroy();

            Host fresh = new Host();
            fresh.send(load("songs"));
            // b's CANCELLED can only come from the write made at destroy, because the explicit
            // save had recorded DOWNLOADED.
            assertEquals(CacheItem.State.CANCELLED,fresh.service.getState(b));
            assertEquals(pathA,fresh.service.getPath(a));
        }
    }

    @Test
    public void loadWaitsForTheSaveInFlight()
    {
        Host host = new Host();
        // Started directly rather than through send, so that no helper runs between the two
        // commands.
        host.controller.withIntent(save("songs")).startCommand(0,1);
        host.controller.withIntent(load("songs")).startCommand(0,2);
        // Only the saver has started; the loader is expected to start only after SAVED arrives.
        assertEquals(1,shadowOf(host.app).getAllStartedServices().size());

        host.settle();
        // This order shows the load read the file after the save had finished.
        assertEquals(Arrays.asList("SAVED","LOADED"),actions(host));
    }

    @Test
    public void failedSaveStillStartsThePendingLoadAndAMissingFileFailsIt()
    {
        Host host = new Host();
        // "no/such/folder" contains separators, so the save fails; the pending load still starts
        // and fails because never.dat was never written.
        host.send(save("no/such/folder"),load("never.dat"));
        assertEquals(Arrays.asList("ERROR","ERROR"),actions(host));
        // The failed load created no file.
        assertFalse(host.app.getFileStreamPath("never.dat").exists());
    }
}
