/*
 * Runs one process-wide loopback HTTP server in static state. initialize must run first, because
 * getStreamUrl reads the server's port. Players receive URLs from getStreamUrl, and a daemon
 * thread accepts each connection and serves it on its own daemon thread. serve reads the request
 * line and headers and takes the start byte from the Range header. It opens a StreamConnection
 * from the URL's key, codec and caching values. It then writes a 200, 206 or 404 header and copies
 * the RingBuffer-backed stream to the socket until end of stream. Teardown order matters: the read
 * side closes first, then the connection, then the socket.
 */
package com.cyvonix.android.api.internal;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

/**
 * Local HTTP server on 127.0.0.1 that players stream tracks from. Each request opens a
 * StreamConnection for its track at the byte it asks for ("Range: bytes=N-"), answers with the
 * bytes that the connection's worker reads, and closes the connection when the player hangs up.
 */
final class StreamManager {

    /**
     * Null until a bind succeeds; it is never reset here, so there is only one server per process.
     */
    private static ServerSocket server;

    private StreamManager() {}

    /**
     * Starts the server the first time; later calls do nothing.
     *
     * @param supportsNewApi
     *      True on API level 16 and later. The server answers the same either way.
     */
    static synchronized void initialize(boolean supportsNewApi) {
        if (server != null) {
            return;
        }
        try {
            server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Log.e("RdioAPI", "Could not start the stream server", e);
            // The server stays null, so a later call tries to bind again.
            return;
        }
        startDaemon(new Runnable() {
            @Override
            public void run() {
                acceptRequests();
            }
        }, "StreamManager");
        Log.i("RdioAPI", "Stream server listening on port " + server.getLocalPort());
    }

    /**
     * The local URL that streams the track.
     */
    static synchronized String getStreamUrl(String key, String codec, boolean caching) {
        return new Uri.Builder().scheme("http").encodedAuthority("127.0.0.1:" + server.getLocalPort())
                .path("stream")
                .appendQueryParameter("key", key)
                .appendQueryParameter("codec", codec)
                .appendQueryParameter("caching", String.valueOf(caching))
                .build().toString();
    }

    private static void startDaemon(Runnable work, String name) {
        Thread thread = new Thread(work, name);
        // Daemon threads do not keep the process alive once other threads end.
        thread.setDaemon(true);
        thread.start();
    }

    private static void acceptRequests() {
        // Loops until accept throws, for instance when the socket is closed; no further requests
        // are served after that.
        while (true) {
            try {
                final Socket client = server.accept();
                startDaemon(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "StreamRequest");
            } catch (IOException e) {
                Log.e("RdioAPI", "Stream server stopped", e);
                return;
            }
        }
    }

    private static void serve(Socket client) {
        StreamConnection connection = null;
        InputStream stream = null;
        try {
            // ISO-8859-1 maps each byte to one char, so header bytes are read unchanged.
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            int offset = 0;
            // Headers end at the first blank line or when the client closes its side.
            for (String header = reader.readLine(); header != null && header.length() > 0; header = reader.readLine()) {
                String lower = header.toLowerCase(Locale.US);
                // "Range: bytes=1000-" gives offset 1000; for "bytes=1000-1999" the end is
                // ignored, and the whole rest of the track is sent.
                if (lower.startsWith("range:") && lower.contains("bytes=")) {
                    String range = lower.substring(lower.indexOf("bytes=") + 6);
                    offset = Integer.parseInt(range.substring(0, range.indexOf('-')).trim());
                }
            }
            // The request line is like "GET /stream?key=t1&... HTTP/1.1"; the second token holds
            // the path and query.
            Uri uri = Uri.parse(requestLine.split(" ")[1]);
            connection = new StreamConnection(uri.getQueryParameter("key"), uri.getQueryParameter("codec"),
                    Boolean.parseBoolean(uri.getQueryParameter("caching")), offset);
            stream = connection.openStream(0);

            // The whole track's length, known once the worker's first connect succeeded.
            int end = connection.getBytePosition();
            OutputStream out = client.getOutputStream();
            // No bytes at or past the offset (for example end 5000 with offset 5000, or a length
            // of 0) gives an empty 404.
            if (end <= offset) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                return;
            }
            String status = "HTTP/1.1 200 OK\r\n";
            if (offset > 0) {
                // Offset 1000 with end 5000 gives "Content-Range: bytes 1000-4999/5000" and a
                // Content-Length of 4000.
                status = "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + offset + "-" + (end - 1) + "/" + end + "\r\n";
            }
            out.write((status + "Content-Type: audio/mpeg\r\nAccept-Ranges: bytes\r\nContent-Length: " + (end - offset)
                    + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            byte[] buffer = new byte[16 * 1024];
            int count;
            // Copies until the worker closes its side of the buffer; if the player hangs up, the
            // write throws and ends up in the catch.
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        } catch (IOException e) {
            Log.i("RdioAPI", "Stream request ended: " + e);
        } finally {
            // The reader side closes first, so a worker waiting for room stops before close() joins it.
            StreamInfo.closeQuietly(stream);
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                    Log.w("RdioAPI", "Could not close stream connection: " + e);
                }
            }
            // The socket closes last, after the connection has been shut down.
            StreamInfo.closeQuietly(client);
        }
    }
}
