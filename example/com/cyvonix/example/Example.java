/*
 * Example: what an app does with the library, run under Robolectric (the Android host here)
 * against the stand-in server from stubs/. Run it with: mvn -q test -Dtest=Example
 */
package com.cyvonix.example;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.cyvonix.android.api.RdioListener;
import com.cyvonix.android.api.internal.RdioClient;
import com.cyvonix.android.api.services.IRdioService;
import com.cyvonix.android.api.services.IRdioService$Stub;
import com.cyvonix.android.api.services.RdioCommonAPI;
import com.cyvonix.stub.ApiServer;
import com.cyvonix.stub.MusicAppService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Port 0 lets the OS choose a free port, which endpoint() then reports.
        ApiServer server = new ApiServer(0);
        server.apps.add("examplekey");
        server.users.put("exampletoken", "alice");
        server.catalogue.add("t100");
        // The static endpoint is replaced before getInstance() and init(), so the client's
        // requests go to the stub.
        RdioCommonAPI.URL_API_ENDPOINT = server.endpoint();
        // The host's part: Robolectric's player needs to know the track's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));

        RdioClient client = RdioClient.getInstance();
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but must still flag readiness.
        boolean[] told = {false};
        client.init("examplekey", "examplesecret", "exampletoken", "exampletokensecret",
                RuntimeEnvironment.getApplication(), new RdioListener() {
                    @Override
                    public void onRdioInitialized() {
                        told[0] = true;
                        System.out.println("listener: ready for playback");
                    }

                    @Override
                    public void onRdioLocationChanged() {
                        System.out.println("listener: playing elsewhere");
                    }

                    @Override
                    public void onRdioAuthorised(String accessToken, String accessTokenSecret) {
                        System.out.println("listener: authorised as " + accessToken);
                    }
                });
        client.beginInit();
        // Listener callbacks run on the main thread, which Robolectric only runs when its looper
        // is idled, so this loop drains it repeatedly and sleeps so background work can progress.
        while (!told[0]) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("isReady: " + RdioClient.isReady());

        System.out.println("apiRequest currentUser: " + client.apiRequest("currentUser", null));

        client.signUp("someone@example.com");
        System.out.println("signUp someone@example.com: accepted");

        MediaPlayer player = client.createPlayer("t100", null, false);
        player.prepare();
        player.start();
        // Advancing Robolectric's clock five seconds moves the shadow player's position forward,
        // inside the 180000 ms length given above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("createPlayer t100: playing " + player.isPlaying() + " at " + player.getCurrentPosition() + " ms");
        player.stop();
        System.out.println("stop: playing " + player.isPlaying());
        player.release();

        IRdioService service = IRdioService$Stub.asInterface(new MusicAppService("alice", 1));
        // MusicAppService joins user, service and key, so this prints alice:example:t100; the
        // subscription type below is 1.
        System.out.println("getPlaybackToken: " + service.getPlaybackToken("t100", "example"));
        System.out.println("getUserSubscriptionType: " + service.getUserSubscriptionType());
        System.out.println("getUsername: " + service.getUsername());

        client.release();
    }
}
