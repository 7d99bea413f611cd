/*
 * Exercises the shared RdioClient through Fixture's server. Tests cover argument checks in init,
 * readiness after beginInit, and signed API calls with known and unknown keys. They also cover
 * authorising later, sign-up acceptance and refusals, and that release stops listener callbacks.
 * Each test calls init again because the client and the server persist between tests.
 */
package com.cyvonix.android.api.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cyvonix.android.api.services.RdioAuthorisationException;
import com.cyvonix.android.api.services.RdioSignupException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Initialising, getting ready, API calls, authorising, signing up, releasing.
 */
@RunWith(RobolectricTestRunner.class)
public class RdioClientTest {

    /**
     * The single shared client, so each test must set it up again through Fixture.
     */
    private final RdioClient client = RdioClient.getInstance();

    @Test
    public void initRefusesMissingKeySecretContextOrListener() {
        Context context = RuntimeEnvironment.getApplication();
        Fixture.Listener listener = new Fixture.Listener();
        // App key, secret, context and listener must each be non-null; the user token and secret
        // may be null.
        assertThrows(IllegalArgumentException.class, () -> client.init(null, "s", null, null, context, listener));
        assertThrows(IllegalArgumentException.class, () -> client.init("k", null, null, null, context, listener));
        assertThrows(IllegalArgumentException.class, () -> client.init("k", "s", null, null, null, listener));
        assertThrows(IllegalArgumentException.class, () -> client.init("k", "s", null, null, context, null));
    }

    @Test
    public void beginInitFetchesPlaybackTokenAndTellsListener() {
        // Cleared so that isReady is false until a new token arrives.
        PlaybackApi.playbackToken = null;
        Fixture.Listener listener = Fixture.init("appkey", "usertoken");
        assertFalse(RdioClient.isReady());

        client.beginInit();
        Fixture.idleUntil(() -> listener.initialized > 0);

        assertTrue(RdioClient.isReady());
        // Tokens from this server start with "pt".
        assertTrue(PlaybackApi.playbackToken.startsWith("pt"));
        // Exactly one callback for one beginInit.
        assertEquals(1, listener.initialized);
    }

    @Test
    public void apiRequestReturnsReplyAndUnknownKeyIsRefused() throws Exception {
        Fixture.init("appkey", "usertoken");
        assertEquals("alice", client.apiRequest("currentUser", null).getJSONObject("result").getString("username"));

        // otherkey is not among the server's apps, so the 401 reply surfaces as
        // RdioAuthorisationException.
        Fixture.init("otherkey", "usertoken");
        assertThrows(RdioAuthorisationException.class, () -> client.apiRequest("currentUser", null));
    }

    @Test
    public void setAuthorisationSignsLaterCallsAsUser() throws Exception {
        // Without user credentials, currentUser is refused.
        Fixture.Listener listener = Fixture.init("appkey", null);
        assertThrows(RdioAuthorisationException.class, () -> client.apiRequest("currentUser", null));

        // Tells the listener and signs later calls as this user.
        client.setAuthorisation("usertoken", "usersecret");

        assertEquals("usertoken", listener.authorisedToken);
        assertEquals("alice", client.apiRequest("currentUser", null).getJSONObject("result").getString("username"));
    }

    @Test
    public void signUpRecordsInviteAndRefusalsThrow() throws Exception {
        Fixture.init("appkey", null);
        client.signUp("new.user@example.com");
        // The server records a new invite with an empty value.
        assertEquals("", Fixture.SERVER.invites.get("new.user@example.com"));

        // Sending the same email again, giving a malformed address, or adding an affiliate link
        // are all refused, and the refused invite is never recorded.
        assertThrows(RdioSignupException.class, () -> client.signUp("new.user@example.com"));
        assertThrows(RdioSignupException.class, () -> client.signUp("not-an-email"));
        assertThrows(RdioSignupException.class,
                () -> client.signUpWithAffiliate("other@example.com", "http://example.com/fs-bin/click?ref=x"));
        assertNull(Fixture.SERVER.invites.get("other@example.com"));
    }

    @Test
    public void releaseDropsListener() {
        Fixture.Listener listener = Fixture.init("appkey", null);
        // After release, these calls must not reach the old listener, even once the main looper
        // has run whatever they posted.
        client.release();

        client.onLocationChanged();
        client.setAuthorisation("usertoken", "usersecret");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, listener.locationChanged);
        assertNull(listener.authorisedToken);
    }
}
