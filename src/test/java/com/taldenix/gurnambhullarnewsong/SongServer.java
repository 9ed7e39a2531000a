/*
 * Starts an HTTP server on a loopback port chosen by the system, and one handler answers every
 * path. Tests build addresses with url(), which reads the bound port back. close() opens the latch
 * before stopping the server so that a paused /slow.mp3 response can finish.
 */
package com.taldenix.gurnambhullarnewsong;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Serves the tests' files on 127.0.0.1: SONG as audio/mpeg under any .mp3 name, a page as
 * text/html, /slow.mp3 in two halves with a wait for release between them, and 404 for the rest.
 */
final class SongServer implements AutoCloseable {

    static final byte[] SONG = new byte[100000];

    static {
        // Each byte is n*31 truncated to a byte, for example SONG[9] = (byte) 279 = 23.
        for(int n=0;n<SONG.length;n++)
            SONG[n] = (byte) (n*31);
    }

    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);

    SongServer() throws IOException
    {
        // A cached pool lets other requests run while a /slow.mp3 handler is blocked on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/",exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type",page?"text/html; charset=utf-8":"audio/mpeg");
            // && binds before ||, so /missing.mp3 also gets a 404.
            if(!page&&!path.endsWith(".mp3")||path.startsWith("/missing"))
            {
                exchange.sendResponseHeaders(404,-1);
                exchange.close();
                return;
            }
            // Every 200 response, including .html pages, declares and sends all 100000 bytes of
            // SONG.
            exchange.sendResponseHeaders(200,SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG,0,SONG.length/2);
                // The flush sends the first 50000 bytes before the handler waits.
                out.flush();
                if(path.equals("/slow.mp3"))
                    release.await();
                out.write(SONG,SONG.length/2,SONG.length-SONG.length/2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    String url(String path)
    {
        return "http://127.0.0.1:"+server.getAddress().getPort()+path;
    }

    @Override
    public void close()
    {
        release.countDown();
        server.stop(0);
    }
}
