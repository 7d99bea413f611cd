package com.cyvonix.android.api;

/**
 * The RdioApiResponse is used when making asynchronous calls to the Rdio API.
 */
public interface RdioApiResponse {
  /**
   * Called when a request to the server has failed due to an exception.
   * @param method   Rdio API method that caused the failure
   * @param e        Exception that occurred during the request
   */
  public abstract void onApiFailure(String method, Exception e);

  /**
   * Called when a request to the server has finished without an exception being thrown
   * @param method   Rdio API method that was called
   * @param result   The result of calling the Rdio API
   */
  public abstract void onApiSuccess(String method, String result);
}
