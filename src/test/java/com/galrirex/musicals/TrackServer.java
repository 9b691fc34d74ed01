/*
 * Serves test tracks over HTTP on the loopback address at a free port. Each request path is looked
 * up in files and answered with its bytes and the type from types (audio/mpeg by default), or with
 * 404 and no body when absent. Each answer waits delayMillis first. The maps are concurrent
 * because handler threads read them while tests fill them. The static helpers build MP3 bytes with
 * or without an ID3v2.4 tag.
 */
package com.galrirex.musicals;

import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves tracks from 127.0.0.1 for the tests: each path its bytes and content type. */
final class TrackServer implements AutoCloseable
{
    /**
     * Keys are request paths such as "/tagged.mp3", which are matched without the query.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, String> types = new ConcurrentHashMap<>();
    /** How long each answer waits, to keep a download under way. */
    volatile long delayMillis;
    private final HttpServer server;

    TrackServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads back the one bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool answers each request on its own thread, so one delayed answer does not
        // hold up the others.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // An interrupted wait keeps the interrupt flag and still sends the answer.
                Thread.currentThread().interrupt();
            }
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type",
                    types.getOrDefault(exchange.getRequestURI().getPath(), "audio/mpeg"));
            // A length of -1 sends a 404 with no body, while a found path gets 200 with its exact
            // length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // stop(0) closes the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** An MP3 of silent frames (MPEG-1 layer III, 128 kbit/s, 44.1 kHz), with an ID3v2 tag if given. */
    static byte[] mp3(ID3v24Tag tag) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag != null) {
            out.write(tag.toBytes());
        }
        // The track is 40 frames of 417 bytes, each with its first three bytes set and the rest
        // zero: 16680 bytes plus any tag placed before them.
        for (int frame = 0; frame < 40; frame++) {
            byte[] bytes = new byte[417];
            bytes[0] = (byte) 0xFF;
            bytes[1] = (byte) 0xFB;
            bytes[2] = (byte) 0x90;
            out.write(bytes);
        }
        return out.toByteArray();
    }

    static byte[] taggedMp3(String title, String artist, String album, String genre) throws Exception {
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        // The genre is set by its text, which the info dialog shows as written.
        tag.setGenreDescription(genre);
        return mp3(tag);
    }
}
