/*
 * Drives DELETE through Host. After a download, deleting the key removes the file, sends DELETED
 * with the key and the old path, and leaves the item not cached in state READY. Calling delete on
 * a key that was never downloaded returns false. The second test makes the deletion fail by
 * putting a folder that holds a file at the cached path, then checks the ERROR message and the
 * FILE extra.
 */
package com.taldenix.gurnambhullarnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    private static Intent delete(String uri)
    {
        return Host.intent("DELETE").putExtra(AudioCacheService.EXTRA_FROM_URI,uri);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        try (SongServer songs = new SongServer()) {
            Host host = new Host();
            String key = songs.url("/a.mp3");
            host.send(Host.intent("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI,key));
            // Read before DELETE, because the test then checks that this exact path is gone.
            String path = host.service.getPath(key);
            // b.mp3 was never downloaded, so delete has no cached file to remove and reports
            // false.
            assertFalse(host.service.delete(songs.url("/b.mp3")));

            host.send(delete(key));
            Intent deleted = host.sent("DELETED").get(0);
            assertEquals(key,deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            assertEquals(path,deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            assertFalse(new File(path).exists());
            assertFalse(host.service.isCached(key));
            assertEquals(CacheItem.State.READY,host.service.getState(key));
        }
    }

    @Test
    public void aFileThatCannotBeDeletedGivesTheErrorMessage() throws Exception
    {
        Host host = new Host();
        // No server is used: the key serves only as a map key and is never fetched.
        String key = "http://127.0.0.1/a.mp3";
        // A folder that holds a file can't be deleted.
        File folder = new File(host.service.getCacheDirPath(),"a.mp3");
        assertTrue(new File(folder,"inside").mkdirs());
        // Setting the path and the complete flag directly makes the service treat the key as
        // cached without any download.
        host.service.setPath(key,folder.getPath());
        host.service.setComplete(key,true);

        host.send(delete(key));
        Intent error = host.sent("ERROR").get(0);
        assertEquals("Unable to delete file "+folder.getPath(),error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // The failing key comes back in the FILE extra, not in FROM_URI.
        assertEquals(key,error.getStringExtra(Host.extra("FILE")));
        assertTrue(folder.exists());
    }
}
