/*
 * Main-thread notice that the account plays elsewhere; like the readiness notice, it looks up
 * owner.listener at run time rather than when posted.
 */
package com.cyvonix.android.api.internal;

/**
 * Posted to the main thread when playback info says the user is playing elsewhere.
 */
final class LocationChangedNotifier implements Runnable {

    private RdioClient owner;

    LocationChangedNotifier(RdioClient client) {
        this.owner = client;
    }

    @Override
    public final void run() {
        // release() may have dropped the listener since this was posted.
        if (owner.listener != null) {
            owner.listener.onRdioLocationChanged();
        }
    }
}
