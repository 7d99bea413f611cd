/*
 * Drives a real player against the shared server with Robolectric's shadow player. Looper time
 * advances the playback position, and the test waits for the matching events to arrive in
 * SERVER.events. Timings are chosen around a 60-second track: a play, the 30-second mark and then
 * a skip for t1, and a play and a finish for t2.
 */
package com.cyvonix.android.api.internal;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A player's position monitor and listeners report plays, the 30 s mark, skips and
 * finishes to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackEventTest {

    /**
     * idleFor on this looper advances the clock that the shadow player's position follows.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    /** Waits until the server has the event, with the field's value where a field is named. */
    private static void awaitEvent(String key, String event, String field, String value) {
        // Matches any recorded event with this key and type; when a field is named, its value must
        // match as well.
        Fixture.idleUntil(() -> Fixture.SERVER.events.stream().anyMatch((Map<String, String> e) ->
                key.equals(e.get("key")) && event.equals(e.get("event")) && (field == null || value.equals(e.get(field)))));
    }

    private MediaPlayer startPlayer(String key) throws Exception {
        MediaPlayer player = RdioClient.getInstance().createPlayer(key, null, false);
        player.prepare();
        player.start();
        // Four seconds of looper time lets the position monitor see playback start and report a
        // plain play.
        looper.idleFor(Duration.ofSeconds(4));
        awaitEvent(key, "play", null, null);
        return player;
    }

    @Test
    public void playerReportsPlayThirtySecondsSkipAndFinish() throws Exception {
        // Every track reports 60 seconds, so the finish for t2 is reached within the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        Fixture.ready();

        MediaPlayer skipped = startPlayer("t1");
        // 4 + 28 = 32 seconds of playback, past the 30-second mark, so both the mark and a skip
        // position of 32 are expected.
        looper.idleFor(Duration.ofSeconds(28));
        awaitEvent("t1", "play", "mark", "30");
        skipped.stop();
        awaitEvent("t1", "skip", "position", "32");

        startPlayer("t2");
        // 4 + 57 = 61 seconds, past the 60-second length, so completion fires and a finish is
        // reported.
        looper.idleFor(Duration.ofSeconds(57));
        awaitEvent("t2", "finish", null, null);
    }
}
