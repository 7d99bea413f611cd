/*
 * Static helpers used when a stream ends. They swallow close failures and skip nulls, so clean-up
 * code can call them without checks or its own try blocks.
 */
package com.cyvonix.android.api.internal;

import java.io.Closeable;
import java.net.HttpURLConnection;

/**
 * Clean-up helpers for a stream's connection. Either argument may be null.
 */
final class StreamInfo {

    private StreamInfo() {}

    /**
     * Catches any Exception, not only IOException, so one failing close cannot stop the clean-up
     * steps after it.
     */
    static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            // Nothing more can be done with a stream that fails to close.
        }
    }

    static void disconnectQuietly(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
