/*
 * TimerTask wrapper that builds one ConnectionTimeoutChecker for the StreamConnection when
 * constructed and hands every tick to it, so the checker's state carries across ticks.
 */
package com.cyvonix.android.api.internal;

import java.util.TimerTask;

/**
 * Each tick counts one stall check for the connection.
 */
final class ConnectionTimeoutTask extends TimerTask {

    private ConnectionTimeoutChecker checker;

    ConnectionTimeoutTask(StreamConnection connection) {
        this.checker = new ConnectionTimeoutChecker(connection);
    }

    @Override
    public final void run() {
        checker.run();
    }
}
