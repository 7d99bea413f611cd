/*
 * Checked exception carrying only a message, which callers must handle.
 */
package com.cyvonix.android.api.services;

/**
 * A sign-up request was refused or could not be made.
 */
public class RdioSignupException extends Exception {

	public RdioSignupException(String message) {
		super(message);
	}
}
