/*
 * Checks AudioCacheService as seen by an in-process client. Bound through LocalBinder, it is the
 * same object the host built, and it answers an unknown key with NONE, an empty path and the
 * shared empty item. During a download its listener hears QUEUED, DOWNLOADING and DOWNLOADED in
 * that order, and afterwards the item is complete with a.mp3 in the cache folder as its path.
 */
package com.taldenix.gurnambhullarnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsItemsAndHearsStateChanges() throws Exception
    {
        try (SongServer songs = new SongServer()) {
            Host host = new Host();
            AudioCacheService service = ((LocalBinder<AudioCacheService>) host.service.onBind(new Intent())).getService();
            assertSame(host.service,service);

            String key = songs.url("/a.mp3");
            assertEquals(CacheItem.State.NONE,service.getState(key));
            assertEquals("",service.getPath(key));
            assertSame(CacheItem.empty(),service.getItem(key));

            List<CacheItem.State> heard = new ArrayList<>();
            service.setListener((k,state) -> heard.add(state));
            assertTrue(service.download(key,false,false));
            // download returns before the helper has run, so the song is not cached until settle
            // delivers the downloader's replies.
            assertFalse(service.isCached(key));
            host.settle();

            // Comparing the whole list also proves that no other state was heard between these
            // three.
            assertEquals(Arrays.asList(CacheItem.State.QUEUED,CacheItem.State.DOWNLOADING,CacheItem.State.DOWNLOADED),heard);
            assertEquals(CacheItem.State.DOWNLOADED,service.getState(key));
            assertEquals(new File(service.getCacheDirPath(),"a.mp3").getPath(),service.getPath(key));
            assertTrue(service.isCached(key));
        }
    }
}
