package com.cyvonix.android.api.internal;

/**
 * The service does not allow the track to be streamed.
 */
final class UnstreamableException extends Exception {
}
