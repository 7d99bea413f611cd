/*
 * Two-level quality with no data of its own, LOW declared before HIGH.
 */
package com.cyvonix.android.api.internal;

/**
 * Stream quality chosen by RdioClient.createPlayer(): HIGH on Wi-Fi, else LOW.
 */
enum StreamQuality {
    LOW,
    HIGH
}
