package com.cyvonix.android.api;

/**
 * The application's callbacks from RdioClient. They run on the main thread.
 */
public interface RdioListener {
  /**
   * Called once a playback token has been received, so players can be created.
   */
  public abstract void onRdioInitialized();

  /**
   * Called when the service reports that the user's account is playing somewhere else.
   */
  public abstract void onRdioLocationChanged();

  /**
   * Called when the user's OAuth tokens are set.
   * @param accessToken         The user's access token
   * @param accessTokenSecret   The user's access token secret
   */
  public abstract void onRdioAuthorised(String accessToken, String accessTokenSecret);
}
