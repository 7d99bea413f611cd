/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.cyvonix.android.api.services;

/**
 * The server rejected the request's credentials (HTTP 401).
 */
public class RdioAuthorisationException extends Exception {

	public RdioAuthorisationException(String message) {
		super(message);
	}
}
