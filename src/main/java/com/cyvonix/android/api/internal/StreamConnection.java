/*
 * Downloads one track over HTTP on its own worker thread and writes the bytes into a RingBuffer,
 * which callers read through the stream returned by openStream. openStream starts the worker and
 * waits until the first connect attempt ends or the timeout passes. The worker gets a stream URL
 * from PlaybackApi, opens the connection, and copies chunks into the buffer. After a read error it
 * reconnects from startOffset + totalRead using a Range header. close clears keepRunning and
 * interrupts the worker, and the worker then releases the stream, the buffer output, the
 * connection and the timer.
 */
package com.cyvonix.android.api.internal;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Connection that starts at a particular byte position in a song, and
 * grabs until it read through the song. This will fill a ring
 * buffer for readahead.
 */
public final class StreamConnection implements Runnable {

    /**
     * Size of each read chunk, 131072 bytes. It also marks where the last chunk of a known-length
     * track begins.
     */
    private static int readBufferSize = 128 * 1024;

    /**
     * Cleared when the server reports that the track may not be streamed.
     */
    private volatile boolean streamable = true;

    protected String trackKey;
    private String streamType;
    private boolean allowCaching;

    /**
     * Volatile because close clears it from another thread. Both the read loop and the reconnect
     * loop stop on it.
     */
    private volatile boolean keepRunning;

    /**
     * Byte position in the track where this connection began. A 416 response resets it to 0.
     */
    private int startOffset;
    /**
     * Bytes written to the ring buffer since startOffset. Together with startOffset it gives the
     * resume point for a reconnect.
     */
    private volatile int totalRead;
    /**
     * -1 until the first successful connect. It then holds the first response's content length and
     * grows if more bytes than that are read.
     */
    private volatile int totalLength;

    private int reconnectAttempts;

    private HttpURLConnection connection;
    private InputStream inputStream;

    Thread thread;
    private RingBuffer buffer;
    private OutputStream ringBuffer;
    private Timer timeoutTimer;
    /**
     * Cleared on every read that returns data. The periodic timeout check increments it.
     */
    volatile int stallCount;
    /**
     * Keeps openStream from starting the worker more than once.
     */
    private volatile boolean started;

    protected StreamConnection(String trackKey, String streamType, boolean allowCaching, int byteOffset) {
        this.trackKey = trackKey;
        this.streamType = streamType;
        this.allowCaching = allowCaching;
        this.keepRunning = true;
        this.totalRead = 0;
        this.startOffset = byteOffset;
        thread = new Thread(this, "HttpTrack");
        buffer = new RingBuffer();
        Log.i("RdioAPI", "Instantiated connection for " + trackKey + ". Read size " + readBufferSize + ". Initial byte position " + byteOffset);
        totalLength = -1;
    }

    protected final String getTrackKey() {
        return trackKey;
    }

    /**
     * Start the thread for reading the data, and return an InputStream
     * over the ring buffer.
     */
    protected final InputStream openStream(int timeout) throws IOException {
        try {
            synchronized (this) {
                if (!started && !thread.isAlive()) {
                    thread.start();
                    started = true;
                    this.wait(timeout);
                }
            }
        } catch (InterruptedException e) {
            Log.w("RdioAPI", "Interrupted waiting for connect");
        } catch (Exception e) {
            Log.e("RdioAPI", "Error trying to start stream. Probably failed.", e);
            throw new IOException("Error trying to start stream. Probably failed.");
        }
        return buffer.getInputStream();
    }

    /**
     * Halt the worker thread for this connection.
     */
    protected final void close() throws IOException {
        Log.i("RdioAPI", "Told to close. Will cause disconnect.");
        // keepRunning is cleared before the interrupt so the read and reconnect loops stop instead
        // of retrying. join then waits for the worker's cleanup to finish.
        keepRunning = false;
        try {
            if (thread.isAlive()) {
                thread.interrupt();
                thread.join();
            }
        } catch (InterruptedException e) {
            Log.w("RdioAPI", "Interrupted waiting to shut down connection thread: " + e.toString());
        } catch (Exception e) {
            Log.e("RdioAPI", "Exception waiting to shut down connection thread", e);
        }
        Log.i("RdioAPI", "Finished closing, should be removed from transfer monitor.");
    }

    /**
     * Total length of the stream plus the starting offset.
     */
    protected final int getBytePosition() {
        // For example, startOffset 1000 and totalLength 5000 give 6000. Before the first connect,
        // totalLength is -1.
        return totalLength + startOffset;
    }

    /**
     * Requires status ok and a result object. A "Location Changed" serror only triggers the
     * client's notifier, and the URL is still returned. Any other failure becomes an IOException,
     * so callers can tell it apart from UnstreamableException.
     */
    private String fetchStreamUrl(String streamType) throws IOException, UnstreamableException {
        long start = new Date().getTime();
        String streamUrl = null;
        try {
            PlaybackApi api = PlaybackApi.getInstance();
            JSONObject trackFetch = api.getPlaybackInfo(trackKey, allowCaching, streamType);

            JSONObject result = trackFetch.optJSONObject("result");
            if ("ok".equals(trackFetch.get("status")) && result != null) {
                String serror = result.optString("serror");
                if ("Location Changed".equals(serror)) {
                    Log.w("RdioAPI", "Playing elsewhere. Should pause.");
                    RdioClient.getInstance().onLocationChanged();
                }
                streamUrl = result.optString("surl");
                // The text "null" in surl marks the track as not streamable. streamable is cleared
                // and the callers close the connection.
                if ("null".equals(streamUrl)) {
                    Log.e("RdioAPI", "Not allowed to stream song " + trackKey);
                    streamable = false;
                    throw new UnstreamableException();
                }
            } else {
                throw new Exception("Rdio could not get track playback info");
            }

        } catch (UnstreamableException e) {
            throw e;
        } catch (Exception e) {
            Log.w("RdioAPI", "Unable to get stream URL: " + e.toString());
            throw new IOException("Could not find stream URL");
        }
        long finish = new Date().getTime();
        Log.i("RdioAPI", "Track fetch time: " + (finish - start));
        return streamUrl;
    }

    private void connect() throws IOException, UnstreamableException, NotFoundException {
        Log.i("RdioAPI", "Connecting " + trackKey + " type: " + streamType);
        String surl = fetchStreamUrl(streamType);

        connection = (HttpURLConnection) new URL(surl).openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.addRequestProperty("Accept-encoding", "*/*");
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);

        // gzip;q=0 refuses compressed bodies, so the content length and byte offsets count raw
        // track bytes.
        connection.setRequestProperty("Accept-Encoding", "gzip;q=0");
        // For example, startOffset 0 and totalRead 40000 send Range bytes=40000-. A position of 0
        // sends no Range header.
        int actualStart = startOffset + totalRead;
        if (actualStart > 0) {
            Log.i("RdioAPI", "Reconnecting at position " + actualStart);
            Log.i("RdioAPI", "starting offset was: " + startOffset + " + totalread: " + totalRead );
            connection.addRequestProperty("Range", "bytes=" + actualStart + "-");
        }
        int responseCode = connection.getResponseCode();
        Log.i("RdioAPI", "Connection response " + responseCode + " message " + connection.getResponseMessage());

        int tempLength = connection.getContentLength();
        Log.i("RdioAPI", "Content length is " + tempLength);

        // With both offsets zeroed, the next connect sends no Range header and requests the whole
        // track.
        if (responseCode == 416) {
            // The requested range can't be served; start over from the beginning.
            startOffset = 0;
            this.totalRead = 0;
            Log.e("RdioAPI", "Got error code 416, insufficient bytes to resume requested range.  Resetting starting offset...");
        } else if (responseCode == 404) {
            throw new NotFoundException();
        }

        inputStream = connection.getInputStream();
        String contentType = connection.getContentType();

        // An HTML body means an error page. It is logged up to the content length, and the
        // IOException lets the caller retry.
        if ("text/html".equals(contentType)) {
            Log.e("RdioAPI", "Unexpected type! " + contentType);
            byte[] textContent = new byte[Math.max(tempLength, 0)];
            InputStream contentStream = connection.getInputStream();
            contentStream.read(textContent);
            StreamInfo.closeQuietly(contentStream);
            StreamInfo.disconnectQuietly(connection);
            Log.e("RdioAPI", "Text instead of mp3:\n" + new String(textContent));
            throw new IOException("Unexpected content type " + contentType);
        }

        /* The only time we should ever set totalLength is the first time through. */
        if (totalLength <= 0) {
            totalLength = tempLength;
        }

        // One timer per connection. The check first runs after five seconds, then every five
        // seconds until the worker cancels it.
        if (timeoutTimer == null) {
            timeoutTimer = new Timer();
            timeoutTimer.scheduleAtFixedRate(new ConnectionTimeoutTask(this), 5000, 5000);
            Log.i("RdioAPI", "run() setting up a repeating Runnable to checkConnectionTimeout for " + trackKey);
        }
    }

    /**
     * Calls connect until a connection exists or keepRunning is cleared. Later fetches ask for no
     * caching. The first four failures retry at once; from the fifth on, each wait is
     * reconnectAttempts seconds, capped at 15, so attempt 7 waits 7 s and attempt 20 waits 15 s.
     */
    private void reconnect() {
        allowCaching = false;
        StreamInfo.closeQuietly(inputStream);
        StreamInfo.disconnectQuietly(connection);
        // The loop condition depends on connection being null until connect succeeds.
        connection = null;
        while (keepRunning && connection == null) {
            reconnectAttempts++;
            try {
                connect();
            } catch (UnstreamableException ue) {
                Log.w("RdioAPI", "Got unstreamable song.  Closing connection.");
                try {
                    close(); // clean up and finish thread
                } catch (IOException e) {
                    Log.w("RdioAPI", "Failed to close on unstreamable track.  Probably not fatal.");
                    e.printStackTrace();
                }
                // Bail out of the connection attempt loop
                return;
            } catch (Exception e) {
                Log.w("RdioAPI", "Failed to reconnect, retrying soon. Exception: " + e);
                StreamInfo.closeQuietly(inputStream);
                StreamInfo.disconnectQuietly(connection);
                connection = null;
                // After 5 attempts, wait a bit before each retry
                if (reconnectAttempts >= 5) {
                    try {
                        Thread.sleep(Math.min(reconnectAttempts,15) * 1000);
                    } catch (Exception sleepEx) {
                        Log.w("RdioAPI", "Interrupted during reconnect, retrying soon. Exception: " + e);
                    }
                }
            }
        }
        // Reset after a success so backoff starts over on the next failure.
        reconnectAttempts = 0;
    }

    /**
     * Worker to read the HTTP stream and feed the ring buffer.
     */
    public final void run() {
        Log.i("RdioAPI", "Thread starting");
        ringBuffer = buffer.getOutputStream();
        byte[] readBuffer = new byte[readBufferSize];
        // Bytes requested per read. Reaching 0 ends the loop once a known-length track has been
        // read exactly to its end.
        int bufferRemaining = readBufferSize;
        int bytesRead = 0;

        Log.i("RdioAPI", "Starting buffer for song " + trackKey);
        try {
            connect();
        } catch (UnstreamableException e) {
            try {
                Log.w("RdioAPI", "Got unstreamable song.  Closing connection from run().");
                close(); // clean up and finish thread
            } catch (IOException ioe) {
                Log.w("RdioAPI", "Failed to close unstreamable track.  Probably non-fatal.");
                ioe.printStackTrace();
            }
        } catch (NotFoundException e) {
        	Log.e("RdioAPI", "Got 404, bailing out on this connection completely. Sorry dude.");
        	keepRunning = false;
        } catch (Exception e) {
            Log.e("RdioAPI", "Exception in first connect ", e);
        }

        // Start of the final chunk. For example, totalLength 300000 gives 168928, and once
        // totalRead passes it, reads are trimmed to totalLength - totalRead.
        long lastBytePosition = totalLength - readBufferSize;
        // With an unknown length, reads are never trimmed, and the loop ends only on end of stream
        // or a cleared keepRunning.
        if (totalLength <= 0) {
            // Hm. Unknown length. Just set a big number.
            lastBytePosition = Integer.MAX_VALUE;
        }

        // Wakes openStream whether the first connect succeeded or not.
        synchronized (this) {
            this.notify();
        }

        while (bytesRead != -1 && bufferRemaining != 0 && (keepRunning)) {
            try {
                if (totalRead > lastBytePosition) {
                    // If we're in the last block of readBufferSize bytes, read only the
                    // remaining bytes so we don't overlap the beginning.
                    bufferRemaining = totalLength - totalRead;
                }
                // If the first connect failed while keepRunning stayed set, inputStream is null
                // here and the resulting exception leads to reconnect.
                bytesRead = inputStream.read(readBuffer, 0, bufferRemaining);

                if (bytesRead > 0) {
                    // Forget about stalling if we're actually reading something
                    stallCount = 0;
                    try {
                        ringBuffer.write(readBuffer, 0, bytesRead);
                    } catch (IOException write_e) {
                        Log.w("RdioAPI", "Writing to ringbuffer failed, assume completed");
                        keepRunning = false;
                        // The continue re-checks the loop condition, which now fails because
                        // keepRunning is false.
                        continue;
                    }
                    totalRead += bytesRead;
                    // Lets totalLength follow the bytes actually read, for example when the length
                    // was unknown at -1.
                    if (totalRead > totalLength) {
                        totalLength = totalRead;
                    }
                }
            } catch (Exception e) {
                Log.e("RdioAPI", "Exception in readahead thread ", e);
                // Resumes at startOffset + totalRead, so bytes already buffered are not requested
                // again.
                reconnect();
            }
        }
        if (bytesRead == -1) {
            Log.i("RdioAPI", "Finishing thread because bytesRead == -1");
        } else if (!keepRunning) {
            Log.i("RdioAPI", "Finishing thread because keepRunning == false");
        }
        try {
            Log.i("RdioAPI", "Disconnecting for " + trackKey);
            StreamInfo.closeQuietly(inputStream);
            try {
                if (ringBuffer != null) {
                    // Closing the buffer's output lets the reader side see the end of the data.
                    ringBuffer.close();
                }
            } catch (Throwable e) {
            }
            StreamInfo.disconnectQuietly(connection);
            if (timeoutTimer != null) {
                Log.i("RdioAPI", "canceling checkConnectionTimeout for " + trackKey);
                // Cancelling stops further timeout checks for this finished connection.
                timeoutTimer.cancel();
                timeoutTimer = null;
            } else {
                Log.i("RdioAPI", "no checkConnectionTimeout exists for " + trackKey);
            }
        } catch (Exception e) {
            Log.w("RdioAPI", "Exception in final disconnect " + e.toString());
        }
        Log.i("RdioAPI", "Thread exiting");
    }

}
