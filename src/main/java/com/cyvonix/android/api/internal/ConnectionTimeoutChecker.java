/*
 * Counts checks of a StreamConnection that find no progress. On the fourth check in a row it
 * interrupts the connection's worker thread and resets the count, and the worker clears stallCount
 * whenever bytes arrive.
 */
package com.cyvonix.android.api.internal;

import android.util.Log;

final class ConnectionTimeoutChecker implements Runnable {

    private StreamConnection owner;

    ConnectionTimeoutChecker(StreamConnection connection) {
        this.owner = connection;
    }

    @Override
    public final void run() {
        Log.i("RdioAPI", "checkConnectionTimeout for song " + owner.trackKey);
        try {
            owner.stallCount++;
            if (owner.stallCount >= 4) {
                owner.thread.interrupt();
                owner.stallCount = 0;
            }
        } catch (Exception e) {
            Log.w("RdioAPI", "Exception trying to interrupt dead connection");
        }
    }

}
