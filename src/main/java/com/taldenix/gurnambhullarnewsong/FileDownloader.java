/*
 * Handles each start request as a single download on the IntentService worker thread. It refuses
 * an existing target unless OVERWRITE is set, sends the request with the given Accept header, and
 * rejects statuses outside 2xx and any listed MIME type. Only then does it broadcast DOWNLOADING
 * and stream the body to the file. The volatile stopped flag, set by onDestroy on the main thread,
 * ends the copy loop early; the partial file is then deleted and the reply is CANCELLED. Every
 * outcome ends in exactly one broadcast carrying FROM_URI, and the connection is always
 * disconnected.
 */
package com.taldenix.gurnambhullarnewsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH on its own thread and replies with the
 * FileDownloader.broadcast.* actions that AudioCacheService's FileDownloaderReceiver matches.
 */
public class FileDownloader extends IntentService {

    /**
     * Set by stopService; the transfer in progress then stops and replies CANCELLED.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy, so the worker thread sees it the next time the loop checks.
        stopped =true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Not used by the download itself; it is only passed back on the DOWNLOADED reply.
        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY,false);
        // May be null, which means no type is refused.
        ArrayList<String> unacceptables = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
        File file = new File(to);

        // An existing file is left untouched, and ERROR goes out before any network use.
        if(file.exists()&&!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE,false))
        {
            replyError(from,"File already exists: "+to);
            return;
        }

        HttpURLConnection connection =null;
        // Marks the point from which the file may have been created or truncated; the catch
        // deletes the file only after this point.
        boolean writing =false;
        try {
            connection =(HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept",intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            int status = connection.getResponseCode();
            // Only codes 200 to 299 pass; for example, a 404 gives the message "HTTP 404 for "
            // followed by the URI.
            if(status<200||status>=300)
            {
                replyError(from,"HTTP "+status+" for "+from);
                return;
            }
            String type = connection.getContentType();
            // "text/html; charset=utf-8" gives "text/html". With no Content-Type header the type
            // is an empty string, which is refused only if the list holds "".
            String mime = (type!=null)?type.split(";")[0].trim():"";
            if(unacceptables!=null&&unacceptables.contains(mime))
            {
                replyError(from,"Unacceptable content type "+mime+" for "+from);
                return;
            }

            // Sent only after the status and type checks pass, and before any byte is written.
            Intent downloading = reply(AudioCacheService.DOWNLOADER_DOWNLOADING_ACTION,from);
            downloading.putExtra(AudioCacheService.EXTRA_TO_PATH,to);
            sendBroadcast(downloading);

            writing =true;
            int n;
            // Opening the FileOutputStream creates or truncates the target file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // n keeps the last read result, which is -1 only at the end of the body. The stop
                // is checked after each read, so a stop discards the chunk just read.
                while((n = in.read(buffer))>=0&&!stopped)
                    out.write(buffer,0,n);
            }
            // Stopped before the end of the body was read.
            if(n>=0)
            {
                // The partial file is removed before CANCELLED is sent.
                file.delete();
                sendBroadcast(reply(AudioCacheService.DOWNLOADER_CANCELLED_ACTION,from));
                return;
            }

            Intent downloaded = reply(AudioCacheService.DOWNLOADER_DOWNLOADED_ACTION,from);
            downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH,to);
            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY,autoplay);
            sendBroadcast(downloaded);
        } catch (IOException|RuntimeException e) {
            // A failure before the streams open leaves an existing file in place; after that point
            // the file is deleted, even one that OVERWRITE allowed to be replaced.
            if(writing)
                file.delete();
            // The message is the exception's toString, so it includes the class name.
            replyError(from,e.toString());
        } finally {
            if(connection!=null)
                connection.disconnect();
        }
    }

    private Intent reply(String action, String from)
    {
        Intent reply = new Intent(action);
        // Every reply carries the default category and FROM_URI, so receivers can match each reply
        // to its download.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FROM_URI,from);
        return reply;
    }

    private void replyError(String from, String message)
    {
        Intent error = reply(AudioCacheService.DOWNLOADER_ERROR_ACTION,from);
        error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,message);
        sendBroadcast(error);
    }
}
