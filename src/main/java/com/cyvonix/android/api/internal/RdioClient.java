package com.cyvonix.android.api.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.cyvonix.android.api.RdioListener;
import com.cyvonix.android.api.services.RdioAuthorisationException;
import com.cyvonix.android.api.services.RdioCommonAPI;
import com.cyvonix.android.api.services.RdioSignupException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Process-wide singleton. beginInit(), onInitialized() and onLocationChanged() post to the handler
 * made in init(), so init() must come first.
 */
public final class RdioClient {

    private static final RdioClient INSTANCE = new RdioClient();

    private String oauthKey;
    private String oauthSecret;
    private String accessToken;
    private String accessTokenSecret;
    private Context appContext;
    RdioListener listener;

    final Object tokenLock = new Object();
    private final boolean supportsNewApi;
    private Handler mainHandler;

    PlaybackApi apiClient;
    OAuthConsumer consumer;

    private RdioClient() {
        // True on API level 16 and later. It is passed to StreamManager.initialize() in init().
        supportsNewApi = Build.VERSION.SDK_INT > 15;
    }

    /**
     * Get the singleton instance.
     * @return
     *      The singleton instance.
     */
    public static RdioClient getInstance() {
        return INSTANCE;
    }

    /**
     * Initialize the Rdio client for use. You must call this method first, before any other methods on this class.
     *
     * @param oauthKey
     *      Your API's OAuth key.
     * @param oauthSecret
     *      Your API's OAuth Secret.
     * @param accessToken
     *      The user's access token, or null.
     * @param accessTokenSecret
     *      The user's access token secret, or null.
     * @param context
     *      The current Android Context for your application.
     * @param listener
     *      Your application listener for responding to authorization and initialization methods.
     */
    public final void init(String oauthKey, String oauthSecret,
                    String accessToken, String accessTokenSecret,
                    Context context, RdioListener listener) {
        if (oauthKey == null || oauthSecret == null || context == null || listener == null) {
            throw new IllegalArgumentException("You must specify an OAuth key and secret, application context, "
                            +"and callback listener. See http://www.cyvonix.com/developers/ for details.");
        }
        this.oauthKey = oauthKey;
        this.oauthSecret =  oauthSecret;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
        this.listener = listener;
        this.appContext = context;
        this.mainHandler = new Handler(context.getMainLooper());
        if (!RdioCommonAPI.userAgent.startsWith("Rdio API v3 ")) {
            RdioCommonAPI.userAgent = "Rdio API v3 " + RdioCommonAPI.userAgent;
        }

        apiClient = PlaybackApi.getInstance();
        StreamManager.initialize(supportsNewApi);

        consumer = new CommonsHttpOAuthConsumer(this.oauthKey, this.oauthSecret);
        // The user token is attached only when both parts are given. Otherwise requests are signed
        // with the application key alone.
        if (this.accessToken != null && this.accessTokenSecret != null) {
            consumer.setTokenWithSecret(this.accessToken, this.accessTokenSecret);
        }
    }

    /**
     * Releases application related resources in this class.
     */
    public final void release() {
        // createPlayer() reads appContext, so it cannot be used after release() until init() runs
        // again.
        listener = null;
        appContext = null;
    }

    /**
     * Test if a playback token has been received yet.
     * @return
     *      True if the playback token is available.
     */
    public static boolean isReady() {
        // Set by InitTokenTask once a token is fetched.
        return PlaybackApi.playbackToken != null;
    }

    public final void sendEvent(Object event) {
        apiClient.signRequest(event, oauthKey, oauthSecret);
    }


    public final JSONObject apiRequest(String method, List<NameValuePair> paramsIn) throws Exception {
        List<NameValuePair> params;
        if (paramsIn == null) {
            params = new ArrayList<NameValuePair>(2);
        } else {
            params = paramsIn;
        }
        // Appends to the caller's list when one is passed in, so that list gains a "method" entry.
        params.add(new BasicNameValuePair("method", method));
        try {
            return RdioCommonAPI.request(RdioCommonAPI.URL_API_ENDPOINT, params, consumer);
        } catch (RdioAuthorisationException e) {
            throw e;
        } catch (Exception e) {
            Log.e("RdioAPI","apiMethodRequest exception: ",e);
            throw new Exception("WTF just happened", e);
        }
    }

    /**
     * Creates a MediaPlayer for the given track, using high quality on Wi-Fi.
     *
     * @param key
     *      The key of the desired track.
     * @param streamType
     *      Not used.
     * @param caching
     *      Passed on to the player.
     * @return
     *      The new MediaPlayer.
     */
    public final MediaPlayer createPlayer(String key, String streamType, boolean caching) throws IOException {
        // LOW unless a connected Wi-Fi network is active. Without the network-state permission no
        // check is made and LOW is used.
        StreamQuality best = StreamQuality.LOW;
        if (PlaybackApi.playbackToken == null) {
            throw new IllegalStateException("Missing playback token, did you call prepareForePlayback()?");
        }
        if (this.appContext.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager connMgr = (ConnectivityManager) this.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
            if (activeInfo != null && activeInfo.isConnected()) {
                if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    best = StreamQuality.HIGH;
                }
            } else {
                throw new IllegalStateException("Not connected to the Internet");
            }
        }

        return new RdioMediaPlayer(key, caching, best);
    }

    /**
     * Set the OAuth authorization tokens for the current user.
     * @param AccessToken,
     * @param AccessTokenSecret
     */
    public final void setAuthorisation(String AccessToken, String AccessTokenSecret) {
        // Builds a fresh consumer from the application key, replacing any token set earlier.
        consumer = new CommonsHttpOAuthConsumer(oauthKey, oauthSecret);
        consumer.setTokenWithSecret(AccessToken, AccessTokenSecret);
        if (listener != null)  {
            listener.onRdioAuthorised(AccessToken, AccessTokenSecret);
        }
    }

    /**
     * Sends a self-invite sign-up request for the given user.
     *
     * @param username
     *      Username or email to send invite to.
     * @param linkshareURL
     *      Affiliate URL to attribute the sign-up to, or null.
     */
    public final void signUpWithAffiliate(String username, String linkshareURL) throws IOException, RdioSignupException {
        DefaultHttpClient base_client = new DefaultHttpClient();
        if (linkshareURL != null) {
            if (!linkshareURL.startsWith("http://click.linksynergy.com/fs-bin/click")) {
                throw new RdioSignupException("The affiliate URL must begin with: \"http://click.linksynergy.com/fs-bin/click\"");
            }
            HttpGet httpreq = new HttpGet(linkshareURL);
            HttpResponse get;
            try {
                get = base_client.execute(httpreq);
                // Consuming the body releases the connection so the same client can be reused
                // below.
                if (get.getEntity() != null) {
                    get.getEntity().consumeContent();
                }
            } catch (IOException e) {
                Log.e("RdioAPI", "signUp affiliate", e);
                throw e;
            }
            /*
             * Re-scope the _ref cookie to the whole rdio.com domain. The store's list is a live
             * view, so the loop walks a copy while it adds.
             */
            List<Cookie> clist = new ArrayList<Cookie>(base_client.getCookieStore().getCookies());
            Iterator<Cookie> citer = clist.iterator();
            while (citer.hasNext()) {
                Cookie c = citer.next();
                if (c.getName().equals("_ref") && c.getDomain().equals("www.cyvonix.com")) {
                    BasicClientCookie newc = new BasicClientCookie(c.getName(), c.getValue());
                    newc.setVersion(0);
                    newc.setDomain(".cyvonix.com");
                    newc.setPath("/");
                    newc.setExpiryDate(c.getExpiryDate());
                    base_client.getCookieStore().addCookie(newc);
                }
            }
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("method", "selfInvite"));
        params.add(new BasicNameValuePair("email", username));
        JSONObject result = null;
        // Signup exceptions thrown inside this try are caught by the general catch below and
        // rethrown with the prefixed message. IOExceptions keep their type.
        try {
            result = RdioCommonAPI.request(RdioCommonAPI.URL_API_ENDPOINT, params, consumer, base_client);
            if (!result.getString("status").equals("ok")) {
                Log.w("RdioAPI", result.toString());
                throw new RdioSignupException(result.getString("message"));
            }
            result = result.getJSONObject("result");
            if (result != null && !result.getBoolean("success")) {
                String errorResult = result.getString("error");
                Log.e("RdioAPI", "signUp API error: " + errorResult);
                throw new RdioSignupException(errorResult);
            }

        } catch (IOException e) {
            Log.e("RdioAPI", "signUp API call", e);
            throw e;
        } catch (Exception e) {
            Log.e("RdioAPI", "signUp API call", e);
            throw new RdioSignupException("Exception making signup API call: " + e.toString());
        }

    }

    /**
     * Sends a self-invite sign-up request for the given user, without an affiliate URL.
     *
     * @param username
     *      Username or email to send invite to.
     */
    public final void signUp(String username) throws IOException, RdioSignupException {
        signUpWithAffiliate(username, null);
    }

    public final void beginInit() {
        Log.i("RdioAPI", "Preparing to init.");
        // Posted to the main thread because InitTask starts an AsyncTask, which must be executed
        // on the main thread.
        mainHandler.post(new InitTask(this));
    }

    protected final void onInitialized() {
        Log.i("RdioAPI", "Rdio API initialized");
        mainHandler.post(new InitializedNotifier(this));
    }

    /**
     * Called from the stream worker thread. Posting moves the listener notification onto the main
     * looper.
     */
    public final void onLocationChanged() {
        mainHandler.post(new LocationChangedNotifier(this));
    }

}
