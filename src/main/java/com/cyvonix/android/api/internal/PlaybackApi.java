/*
 * Wraps the three playback calls of the web API behind a single shared instance. The playback
 * token is fetched with whatever consumer the caller supplies, and the result is stored in the
 * static playbackToken. Stream lookups then send that token, signed with RdioClient's consumer.
 * Playback events are sent through signRequest, which signs with a fresh consumer built from the
 * app key and secret, and every failure comes back as one unchecked exception.
 */
package com.cyvonix.android.api.internal;

import com.cyvonix.android.api.services.RdioCommonAPI;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The playback calls of the web API: the playback token, a track's stream info, and playback
 * events.
 */
final class PlaybackApi {

    /**
     * Created eagerly with the class, so getInstance always returns this same object.
     */
    private static final PlaybackApi INSTANCE = new PlaybackApi();

    /**
     * Set by InitTokenTask once a token is fetched, and sent with every playback request.
     */
    static volatile String playbackToken;

    private PlaybackApi() {}

    static PlaybackApi getInstance() {
        return INSTANCE;
    }

    /**
     * Asks for a new playback token, signed with the given consumer. The token is the reply's
     * "result".
     */
    final JSONObject fetchPlaybackToken(OAuthConsumer consumer) throws Exception {
        return RdioCommonAPI.apiMethodRequest("getPlaybackToken", null, consumer);
    }

    /**
     * Asks where to stream a track from, signed as RdioClient's user. The reply's "result" holds
     * "surl" and, when the user plays elsewhere, "serror".
     */
    final JSONObject getPlaybackInfo(String key, boolean allowCaching, String streamType) throws Exception {
        // Sized for exactly the four parameters added below.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(4);
        params.add(new BasicNameValuePair("key", key));
        params.add(new BasicNameValuePair("type", streamType));
        params.add(new BasicNameValuePair("allowCaching", String.valueOf(allowCaching)));
        // Read at call time, so a request made before a token is stored sends null here.
        params.add(new BasicNameValuePair("playbackToken", playbackToken));
        // Signed as the user through RdioClient's consumer, unlike signRequest, which signs with
        // the application's credentials only.
        return RdioCommonAPI.apiMethodRequest("getPlaybackInfo", params, RdioClient.getInstance().consumer);
    }

    /**
     * Sends a playback event from PlaybackEventReporter, signed with the application's key and
     * secret.
     *
     * @throws IllegalStateException
     *      When the event does not reach the server or the server refuses it.
     */
    @SuppressWarnings("unchecked")
    final void signRequest(Object event, String key, String secret) {
        try {
            // The cast is unchecked; PlaybackEventReporter passes a List<NameValuePair> that
            // already names its "method", so it is posted straight to the endpoint instead of
            // through apiMethodRequest.
            JSONObject response = RdioCommonAPI.request(RdioCommonAPI.URL_API_ENDPOINT, (List<NameValuePair>) event,
                    new CommonsHttpOAuthConsumer(key, secret));
            // Any status other than "ok", including a missing one, counts as a refusal and reaches
            // the catch below with the reply's text.
            if (!"ok".equals(response.optString("status"))) {
                throw new Exception(response.toString());
            }
        } catch (Exception e) {
            // Transport errors and refusals both end here, so callers see one exception type for
            // either.
            throw new IllegalStateException("Could not send playback event: " + e, e);
        }
    }
}
