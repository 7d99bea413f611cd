/*
 * Shared setup for the internal tests. One ApiServer is started when the class loads and registers
 * the app key, the user token and the tracks. Before each init it is made the client's endpoint.
 * init fills in the secrets and a recording Listener. ready() clears the stored token, starts
 * initialisation and pumps the main looper until the listener hears of it. Because the server and
 * RdioClient are both single shared objects, any state left by one test is seen by the next.
 */
package com.cyvonix.android.api.internal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvonix.android.api.RdioListener;
import com.cyvonix.android.api.services.RdioCommonAPI;
import com.cyvonix.stub.ApiServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The stand-in API server, shared by the tests, and a client initialised against it.
 */
final class Fixture {

    /**
     * Built once per test JVM; events, invites and users therefore accumulate across every test
     * that uses it.
     */
    static final ApiServer SERVER = start();

    /** Records what the client tells its listener. */
    static final class Listener implements RdioListener {
        volatile int initialized;
        volatile int locationChanged;
        volatile String authorisedToken;

        @Override
        public void onRdioInitialized() {
            initialized++;
        }

        @Override
        public void onRdioLocationChanged() {
            locationChanged++;
        }

        @Override
        public void onRdioAuthorised(String accessToken, String accessTokenSecret) {
            authorisedToken = accessToken;
        }
    }

    private static ApiServer start() {
        try {
            ApiServer server = new ApiServer(0);
            server.apps.add("appkey");
            // Maps the token "usertoken" to alice; t1 to t3 can be streamed, t9 is listed as
            // unstreamable.
            server.users.put("usertoken", "alice");
            server.catalogue.add("t1");
            server.catalogue.add("t2");
            server.catalogue.add("t3");
            server.unstreamable.add("t9");
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Initialises the client with the given key and user token. */
    static Listener init(String key, String userToken) {
        // Set on every init, so the client reaches this server whatever the static field held
        // before.
        RdioCommonAPI.URL_API_ENDPOINT = SERVER.endpoint();
        Listener listener = new Listener();
        // Without a user token the secret is also null, so the client starts unauthorised;
        // RdioClientTest relies on this to see currentUser refused.
        RdioClient.getInstance().init(key, "appsecret", userToken, userToken == null ? null : "usersecret",
                RuntimeEnvironment.getApplication(), listener);
        return listener;
    }

    /** Initialises the client as the known user and waits until it has a fresh playback token. */
    static Listener ready() {
        // The token is static and survives earlier tests, so clearing it keeps readiness from
        // being reported before a new one arrives.
        PlaybackApi.playbackToken = null;
        Listener listener = init("appkey", "usertoken");
        RdioClient.getInstance().beginInit();
        idleUntil(() -> listener.initialized > 0);
        return listener;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void idleUntil(BooleanSupplier condition) {
        // A ten-second limit, after which the assertion below fails the test instead of letting it
        // hang.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs the work posted to the main thread, such as listener callbacks; the sleep gives
            // background threads time to progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
