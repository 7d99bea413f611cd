/*
 * Base for runnables that call submit() and retry when it throws. It makes at most three attempts
 * with fifteen seconds between them, logs each failure, and stops after the first success.
 */
package com.cyvonix.android.api.internal;

import android.util.Log;

abstract class EventSubmitTask implements Runnable {

    EventSubmitTask(PlaybackEventReporter eventReporter) {}

    @Override
    public void run() {
        int retries = 0;
        while (true) {
            try {
                submit();
                Log.i("RdioAPI", "Submit task complete");
                break;
            } catch (Exception exception) {
                // The first failure makes retries 1 and the second makes it 2, and both sleep and
                // retry. The third makes it 3 and takes the give-up branch.
                ++retries;
                if (retries < 3) {
                    try {
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        Log.e("RdioAPI", "Interrupted");
                        // An interrupt during the wait sets the count to the limit, so the loop
                        // ends instead of trying again.
                        retries = 3;
                    }
                    Log.e("RdioAPI", "Error submitting event: " + exception + ". Retrying.");
                } else {
                    Log.e("RdioAPI", "Error submitting event: " + exception + ". Giving up.");
                }
                if (retries < 3) continue;
                break;
            }
        }
    }

    public abstract void submit();

}
