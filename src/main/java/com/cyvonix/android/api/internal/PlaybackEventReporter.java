/*
 * Turns playback moments into addPlaybackEvent parameter lists and queues them on one background
 * thread. Each list is filled on the calling thread, so it carries the token current when the
 * event happened. It is then handed to RdioClient.sendEvent on the executor thread. Events go out
 * strictly in the order they were reported, and no two are ever in flight at once.
 */
package com.cyvonix.android.api.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends RdioMediaPlayer's playback events to the web API, one at a time off the main thread.
 */
final class PlaybackEventReporter {

    private static final PlaybackEventReporter INSTANCE = new PlaybackEventReporter();

    /**
     * A single worker runs queued tasks one after another in submission order, so a play is sent
     * before the later skip or finish of the same track.
     */
    private final ExecutorService submitter = Executors.newSingleThreadExecutor();

    private PlaybackEventReporter() {}

    static PlaybackEventReporter getInstance() {
        return INSTANCE;
    }

    /**
     * @param mark
     *      Null when the play is counted, else the mark reached in seconds.
     */
    final void reportPlay(String key, Integer mark) {
        // For example, mark 30 adds ("mark", "30"), while null adds no detail, so the server sees
        // a plain play.
        report("play", key, mark == null ? null : new BasicNameValuePair("mark", mark.toString()));
    }

    final void reportSkip(String key, int position) {
        // The position is sent as given; PlaybackEventTest expects 32 after 32 seconds of
        // playback.
        report("skip", key, new BasicNameValuePair("position", String.valueOf(position)));
    }

    final void reportFinish(String key) {
        report("finish", key, null);
    }

    private void report(String type, String key, NameValuePair detail) {
        // Room for the four fixed pairs plus the optional detail.
        final List<NameValuePair> event = new ArrayList<NameValuePair>(5);
        event.add(new BasicNameValuePair("method", "addPlaybackEvent"));
        event.add(new BasicNameValuePair("event", type));
        event.add(new BasicNameValuePair("key", key));
        // Taken now rather than when the task runs, so a token replaced in the meantime does not
        // change an event that is already queued.
        event.add(new BasicNameValuePair("playbackToken", PlaybackApi.playbackToken));
        if (detail != null) {
            event.add(detail);
        }
        // The list is final so the task can capture it; sending happens on the executor thread,
        // off the caller's thread.
        submitter.execute(new EventSubmitTask(this) {
            @Override
            public void submit() {
                RdioClient.getInstance().sendEvent(event);
            }
        });
    }
}
