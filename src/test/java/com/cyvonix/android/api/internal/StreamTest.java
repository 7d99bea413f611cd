/*
 * Robolectric tests of the library's streaming path, run end to end against the local ApiServer.
 * Each playback test creates a player for a track and checks that its data source is the stream
 * URL for the expected codec. It then fetches that URL over HTTP and compares the body byte for
 * byte with ApiServer.track, which rebuilds the same bytes from the key and codec on every call.
 * setUp leaves every test on a connected mobile network. The later tests call StreamConnection,
 * ConnectionTimeoutTask and RingBuffer directly to reach the retry, restart, stall and shutdown
 * cases without a player.
 */
package com.cyvonix.android.api.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvonix.android.api.RdioListener;
import com.cyvonix.stub.ApiServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * A player's stream through the local stream server, playing elsewhere, and a
 * broken stream.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

    /**
     * Taken from Fixture.ready in setUp; the location-change test waits on its locationChanged
     * count.
     */
    private Fixture.Listener listener;

    @Before
    public void setUp() {
        // Every media source reports a 60 000 ms duration and no preparation delay, so the shadow
        // player has media info for whatever stream URL it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Granted before the network is set, so the code under test can ask ConnectivityManager
        // for the active network type.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        listener = Fixture.ready();
    }

    private static void setNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected, available one of the given
        // ConnectivityManager type, with subtype 0.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Creates a player for the track and returns the stream URL it plays, checked to be in the codec. */
    private static String playerUrl(String key, String codec) throws IOException {
        // Creating the player must already set its data source. The shadow records it, so it can
        // be compared with the URL that StreamManager.getStreamUrl gives for the same key and
        // codec.
        MediaPlayer player = RdioClient.getInstance().createPlayer(key, null, false);
        String url = StreamManager.getStreamUrl(key, codec, false);
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        // The shadow player throws IllegalStateException on setDataSource once it has left the
        // idle state, which shows that createPlayer set the source itself.
        assertThrows(IllegalStateException.class, () -> player.setDataSource("http://127.0.0.1/other"));
        return url;
    }

    private static HttpURLConnection open(String url, String range) throws IOException {
        // The connection is returned unconnected, and the request goes out on the first
        // getResponseCode or getInputStream call, so the Range header has to be set here; a null
        // range asks for the whole file.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    @Test
    public void playerStreamsTrackInQualityOfNetwork() throws IOException {
        // On Wi-Fi the player is expected to use mp3-high, and the whole body must match the bytes
        // derived for that key and codec.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        String high = playerUrl("t1", "mp3-high");
        assertArrayEquals(ApiServer.track("t1", "mp3-high"), open(high, null).getInputStream().readAllBytes());

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Back on mobile the same track maps to mp3-low. Asking from byte 1000 must give 206 and
        // only the tail of the track. For a 700 000-byte track the Content-Range is "bytes
        // 1000-699999/700000" and the body holds 699 000 bytes.
        HttpURLConnection ranged = open(playerUrl("t1", "mp3-low"), "bytes=1000-");
        byte[] whole = ApiServer.track("t1", "mp3-low");
        assertEquals(206, ranged.getResponseCode());
        assertEquals("bytes 1000-" + (whole.length - 1) + "/" + whole.length, ranged.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(whole, 1000, whole.length), ranged.getInputStream().readAllBytes());
    }

    @Test
    public void newerTokenElsewhereTellsListenerAndStreamStillPlays() throws Exception {
        // Another device fetches a playback token for the same user.
        RdioClient.getInstance().apiRequest("getPlaybackToken", null);

        // ApiServer adds serror "Location Changed" to playback info whenever the token sent is not
        // the newest one it issued for that user. The test expects the listener to hear of this
        // while the bytes still match in full.
        String url = playerUrl("t2", "mp3-low");

        assertArrayEquals(ApiServer.track("t2", "mp3-low"), open(url, null).getInputStream().readAllBytes());
        // The stream is read to the end before this wait, so the location change must not cut
        // playback short.
        Fixture.idleUntil(() -> listener.locationChanged == 1);
    }

    @Test
    public void droppedConnectionResumesAtByteReached() throws IOException {
        // For this key ApiServer sends the headers and half the body, then resets the socket. The
        // whole track must still arrive through the local stream URL.
        Fixture.SERVER.cutOnce.add("t3");

        String url = playerUrl("t3", "mp3-low");

        assertArrayEquals(ApiServer.track("t3", "mp3-low"), open(url, null).getInputStream().readAllBytes());
        // ApiServer removes the key only when it serves the cut response, so this proves the drop
        // really happened rather than the track coming through in one piece.
        assertFalse(Fixture.SERVER.cutOnce.contains("t3"));
    }

    @Test
    public void htmlPageInPlaceOfAudioIsRetried() throws IOException {
        // The first answer for t3 is a 200 text/html page. Reading from offset 0 must still give
        // only the track's audio bytes, so the page never reaches the reader.
        Fixture.SERVER.htmlOnce.add("t3");
        StreamConnection connection = new StreamConnection("t3", "mp3-low", false, 0);

        assertArrayEquals(ApiServer.track("t3", "mp3-low"), connection.openStream(0).readAllBytes());
    }

    @Test
    public void unstreamableOrUnknownTrackEndsStream() throws IOException {
        // The player is still created and its data source checked for both tracks; only fetching
        // their URLs must fail with 404.
        assertEquals(404, open(playerUrl("t9", "mp3-low"), null).getResponseCode());
        assertEquals(404, open(playerUrl("unknown", "mp3-low"), null).getResponseCode());
    }

    @Test
    public void rangePastEndStartsOver() throws IOException {
        byte[] whole = ApiServer.track("t1", "mp3-low");
        // The last constructor argument lies 10 bytes past the end of the track, the case
        // ApiServer answers with 416. Opening from 0 must still give the whole track from its
        // first byte.
        StreamConnection connection = new StreamConnection("t1", "mp3-low", false, whole.length + 10);

        assertArrayEquals(whole, connection.openStream(0).readAllBytes());
    }

    @Test
    public void fourthStallCheckInterruptsWorker() throws InterruptedException {
        StreamConnection connection = new StreamConnection("t1", "mp3-low", false, 0);
        CountDownLatch interrupted = new CountDownLatch(1);
        // The worker sleeps for 10 s, so only an interrupt can end it early, and the latch records
        // that the interrupt came.
        connection.thread = new Thread(() -> {
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
        });
        connection.thread.start();
        TimerTask task = new ConnectionTimeoutTask(connection);

        // The task is run directly rather than scheduled, so each check happens at once. The first
        // three runs must not interrupt the worker, which the 200 ms wait confirms, and the fourth
        // run must do so within 2 s.
        for (int check = 0; check < 3; check++) {
            task.run();
        }
        assertFalse(interrupted.await(200, TimeUnit.MILLISECONDS));
        task.run();
        assertTrue(interrupted.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void ringBufferEndsReaderAfterRestAndFailsWriterOnceReaderCloses() throws Exception {
        RingBuffer buffer = new RingBuffer();
        // Closing the writer lets the reader drain the 3 buffered bytes and then see end of
        // stream, so readAllBytes returns exactly those bytes instead of blocking.
        buffer.getOutputStream().write(new byte[] {1, 2, 3});
        buffer.getOutputStream().close();
        assertArrayEquals(new byte[] {1, 2, 3}, buffer.getInputStream().readAllBytes());

        RingBuffer full = new RingBuffer();
        // A 1 MiB write runs on another thread. Closing the reading side must make that write
        // throw IOException, which FutureTask wraps in ExecutionException. The 5 s bound keeps a
        // hung writer from stalling the suite.
        FutureTask<Void> writer = new FutureTask<>(() -> {
            full.getOutputStream().write(new byte[1024 * 1024]);
            return null;
        });
        new Thread(writer).start();
        full.getInputStream().close();
        ExecutionException failure = assertThrows(ExecutionException.class, () -> writer.get(5, TimeUnit.SECONDS));
        assertTrue(failure.getCause() instanceof IOException);
    }
}
