/*
 * Main-thread notice of readiness that reads owner.listener only when it runs, so the listener
 * present at that moment, or none, decides who is told.
 */
package com.cyvonix.android.api.internal;

/**
 * Posted to the main thread once a playback token is ready.
 */
final class InitializedNotifier implements Runnable {

    private RdioClient owner;

    InitializedNotifier(RdioClient client) {
        this.owner = client;
    }

    @Override
    public final void run() {
        // release() may have dropped the listener since this was posted.
        if (owner.listener != null) {
            owner.listener.onRdioInitialized();
        }
    }
}
