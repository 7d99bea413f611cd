package com.cyvonix.android.api.internal;

/**
 * The stream URL answered 404.
 */
final class NotFoundException extends Exception {
}
