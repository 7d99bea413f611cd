/*
 * Checks two things. First, that IRdioService$Stub.asInterface hands back a local service
 * unchanged, and that for a foreign binder it returns a proxy whose calls travel as parcels
 * through transact to the same MusicAppService. Second, that an RdioApiJsonResponse given a raw
 * body calls the JSONObject variant only when the body parses.
 */
package com.cyvonix.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.cyvonix.android.api.services.IRdioService;
import com.cyvonix.android.api.services.IRdioService$Stub;
import com.cyvonix.stub.MusicAppService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The music app's service through its binder, and JSON replies.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceAndJsonTest {

    @Test
    public void proxyMarshalsCallsToMusicAppService() throws RemoteException {
        MusicAppService service = new MusicAppService("alice", 2);
        // A local service comes back as itself, so calls on it skip parcel marshalling.
        assertSame(service, IRdioService$Stub.asInterface(service));

        // A binder with no local interface, as another process's service arrives.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        IRdioService proxy = IRdioService$Stub.asInterface(remote);

        // The service builds the token as user:type:key, so ("t1", "web") for alice gives
        // "alice:web:t1".
        assertEquals("alice:web:t1", proxy.getPlaybackToken("t1", "web"));
        // 2 is the subscription type given to the constructor above.
        assertEquals(2, proxy.getUserSubscriptionType());
        assertEquals("alice", proxy.getUsername());
    }

    @Test
    public void jsonResponseHandsOnParsedObjectAndOnlyLogsOtherBodies() {
        List<Object> seen = new ArrayList<>();
        RdioApiJsonResponse response = new RdioApiJsonResponse() {
            @Override
            public void onApiSuccess(JSONObject result) {
                seen.add(result.optString("status"));
            }

            @Override
            public void onApiFailure(String method, Exception e) {
                seen.add(e);
            }
        };

        response.onApiSuccess("currentUser", "{\"status\":\"ok\"}");
        // Not JSON: it must reach neither onApiSuccess(JSONObject) nor onApiFailure, which the
        // single entry in seen below proves.
        response.onApiSuccess("currentUser", "<html>");

        assertEquals(List.of("ok"), seen);
    }
}
