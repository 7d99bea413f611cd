package com.cyvonix.android.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RdioApiJsonResponse is a specialized RdioApiResponse that converts the callback for successful
 * API responses to a JSONObject.
 */
public abstract class RdioApiJsonResponse implements RdioApiResponse {
  private static final String TAG = "RdioApiJsonResponse";

  /**
   * Subtype method to make working with APIs using JSON results easier
   * @param result    The result of calling the Rdio API
   */
  public abstract void onApiSuccess(JSONObject result);

  @Override
  public void onApiSuccess(String method, String result) {
    // A body that is not a JSON object is only logged; neither the JSONObject callback nor
    // onApiFailure runs.
    try {
      // The method name is not passed on.
      onApiSuccess(new JSONObject(result));
    }
    catch (JSONException e) {
      Log.e(TAG, "Exception in API response: "+e.getMessage());
    }
  }
}
