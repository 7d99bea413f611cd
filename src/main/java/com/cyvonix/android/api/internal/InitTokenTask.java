/*
 * Fetches the playback token off the main thread. It calls the API until a response has status ok
 * and sleeps thirty seconds after each failure. It then stores the token in
 * PlaybackApi.playbackToken while holding the client's tokenLock and wakes one thread waiting on
 * that lock. Back on the main thread, onPostExecute tells the client it is initialized, but only
 * if a token is set.
 */
package com.cyvonix.android.api.internal;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

final class InitTokenTask extends AsyncTask {

    private InitTask initTask;

    InitTokenTask(InitTask runner) {
        this.initTask = runner;
    }

    private Void initialize() {
        long start = new Date().getTime();
        try {
            String token = null;
            while (true) {
                Log.i("RdioAPI", "Initializing");
                try {
                    Log.i("RdioAPI", "Retrieving playback token.");

                    JSONObject response = initTask.owner.apiClient.fetchPlaybackToken(initTask.owner.consumer);
                    token = response.optString("result");

                    if ("ok".equals(response.get("status")) && token != null) {
                        Log.i("RdioAPI", "Received a playback token.");
                    } else {
                        throw new Exception("Could not get a playback token. Playback will fail.");
                    }
                } catch (Exception e) {
                    Log.e("RdioAPI", "Error initializing Rdio API. Delaying 30 seconds");
                    // Clearing the token keeps the outer loop running after a failed attempt.
                    token = null;
                    Thread.sleep(30 * 1000);
                }
                if (token != null) {
                    break;
                }
            }
            Log.i("RdioAPI", "Notifying token ready.");
            // Writing the token and calling notify happen under tokenLock, so a thread waiting on
            // that lock sees the new value when it wakes.
            synchronized (initTask.owner.tokenLock) {
                PlaybackApi.playbackToken = token;
                initTask.owner.tokenLock.notify();
            }
            long finish = new Date().getTime();
            Log.i("RdioAPI", "Rdio API ready. Time:" + (finish - start));
        } catch (Exception e) {
            Log.e("RdioAPI", "Error initializing Rdio API. " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object notUsed) {
        // This runs on the main thread after initialize returns. It skips the callback when no
        // token was stored.
        if (PlaybackApi.playbackToken != null) {
            initTask.owner.onInitialized();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return initialize();
    }

}
