package com.cyvonix.android.api.internal;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Runnable that starts an AsyncTask for initializing the client.
 */
final class InitTask implements Runnable {

    final RdioClient owner;

    InitTask(RdioClient caller) {
        this.owner = caller;
    }

    /**
     * Make and execute a new init task.
     */
    @Override
    public final void run() {
        Log.i("RdioAPI", "Running init task.");
        AsyncTask task = new InitTokenTask(this);
        task.execute();
    }
}
