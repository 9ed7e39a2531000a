/*
 * Exercises downloads end to end through Host. A first DOWNLOAD moves through QUEUED, DOWNLOADING
 * and DOWNLOADED and writes the served bytes. A second DOWNLOAD answers ALREADY_IN_CACHE and sets
 * READY without starting a download, and OVERWRITE fetches the song again to a different path. The
 * other tests cover refusals, for an empty key, a page, a missing file and an existing target, and
 * cancellation by destroying the FileDownloader in the middle of a transfer.
 */
package com.taldenix.gurnambhullarnewsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static Intent download(String uri)
    {
        return Host.intent("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI,uri);
    }

    private static Intent last(List<Intent> intents)
    {
        // Throws IndexOutOfBoundsException on an empty list, so a missing broadcast fails the test
        // at this point.
        return intents.get(intents.size()-1);
    }

    @Test
    public void downloadsThenAnswersFromCacheUntilOverwrite() throws Exception
    {
        try (SongServer songs = new SongServer()) {
            Host host = new Host();
            String key = songs.url("/a.mp3");
            // AUTOPLAY does not change the download; the test checks that it comes back on the
            // DOWNLOADED reply.
            host.send(download(key).putExtra(AudioCacheService.EXTRA_AUTOPLAY,true));

            List<String> statuses = new ArrayList<>();
            for(Intent status : host.sent("STATUS_CHANGE"))
                statuses.add(status.getStringExtra(Host.extra("STATUS")));
            assertEquals(Arrays.asList("QUEUED","DOWNLOADING","DOWNLOADED"),statuses);
            Intent downloaded = last(host.sent("DOWNLOADED"));
            String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
            assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY,false));
            assertEquals(path,host.service.getPath(key));
            assertArrayEquals(SongServer.SONG,Files.readAllBytes(new File(path).toPath()));

            host.send(download(key));
            assertEquals(path,last(host.sent("ALREADY_IN_CACHE")).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            assertEquals(CacheItem.State.READY,host.service.getState(key));
            // Still only one DOWNLOADING broadcast, which proves the cached answer never started
            // another download.
            assertEquals(1,host.sent("DOWNLOADING").size());

            host.send(download(key).putExtra(AudioCacheService.EXTRA_OVERWRITE,true));
            String again = last(host.sent("DOWNLOADED")).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
            assertNotEquals(path,again);
            assertArrayEquals(SongServer.SONG,Files.readAllBytes(new File(again).toPath()));
        }
    }

    @Test
    public void refusesPagesMissingFilesAndExistingPaths() throws Exception
    {
        try (SongServer songs = new SongServer()) {
            Host host = new Host();
            // An empty key is refused at once with false.
            assertFalse(host.service.download("",false,false));

            for(String key : new String[]{songs.url("/page.html"),songs.url("/missing.mp3")})
            {
                // Each of these keys is expected to end in ERROR, with the item in state ERROR and
                // no file left at its stored path.
                host.send(download(key));
                Intent error = last(host.sent("ERROR"));
                assertEquals(key,error.getStringExtra(Host.extra("FILE")));
                assertNotNull(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
                assertEquals(CacheItem.State.ERROR,host.service.getState(key));
                assertFalse(new File(host.service.getPath(key)).exists());
            }

            // A real file outside the cache folder, given straight to FileDownloader without
            // OVERWRITE, so the existing-file check has to refuse it.
            File existing = File.createTempFile("song",".mp3");
            Files.write(existing.toPath(),"old".getBytes(StandardCharsets.UTF_8));
            Host.start(new Intent(host.app,FileDownloader.class)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI,songs.url("/a.mp3"))
                    .putExtra(AudioCacheService.EXTRA_TO_PATH,existing.getPath()));
            // Host.sent matches only AudioCache.broadcast actions, so the downloader's own error
            // action is looked for among all broadcasts.
            host.await(() -> last(shadowOf(host.app).getBroadcastIntents()).getAction().equals(AudioCacheService.DOWNLOADER_ERROR_ACTION));
            // The contents are unchanged, which shows the file was never opened for writing.
            assertEquals("old",new String(Files.readAllBytes(existing.toPath()),StandardCharsets.UTF_8));
        }
    }

    @Test
    public void stoppingTheDownloaderCancelsAndRemovesThePartialFile() throws Exception
    {
        try (SongServer songs = new SongServer()) {
            Host host = new Host();
            String key = songs.url("/slow.mp3");
            // This only asks for the helper to start; the helper is built by hand below so that
            // the test holds its controller.
            host.service.download(key,false,false);
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,shadowOf(host.app).getNextStartedService()).create().startCommand(0,1);
            // The downloader works on its own worker thread while await idles the main looper to
            // deliver the DOWNLOADING reply.
            host.await(() -> host.service.getState(key)==CacheItem.State.DOWNLOADING);

            // destroy runs onDestroy, which sets stopped while the body is still being sent.
            downloader.destroy();
            // release is counted down only after the stop, so the copy loop sees stopped before
            // the body ends and replies CANCELLED.
            songs.release.countDown();
            host.await(() -> host.service.getState(key)==CacheItem.State.CANCELLED);
            assertFalse(new File(host.service.getPath(key)).exists());
        }
    }
}
