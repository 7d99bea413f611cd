/*
 * STAND-IN for the music app's playback service, another program that can't be had here. It
 * extends IRdioService$Stub as that app's service does, and answers from the user it is given.
 */
package com.cyvonix.stub;

import com.cyvonix.android.api.services.IRdioService$Stub;

public final class MusicAppService extends IRdioService$Stub {

    private final String username;
    private final int subscriptionType;

    public MusicAppService(String username, int subscriptionType) {
        this.username = username;
        this.subscriptionType = subscriptionType;
    }

    /** A token naming the user, the service and the key it was asked for. */
    @Override
    public String getPlaybackToken(String key, String service) {
        return username + ":" + service + ":" + key;
    }

    @Override
    public int getUserSubscriptionType() {
        return subscriptionType;
    }

    @Override
    public String getUsername() {
        return username;
    }
}
