/*
 * A TimerTask that calls RdioMediaPlayer.checkPosition on every tick, on the thread that runs the
 * timer, not the main thread.
 */
package com.cyvonix.android.api.internal;

import java.util.TimerTask;

/**
 * The player's position monitor: each tick checks how far playback has got.
 */
final class StreamTimeoutTask extends TimerTask {

    private RdioMediaPlayer player;

    StreamTimeoutTask(RdioMediaPlayer mp) {
        this.player = mp;
    }

    @Override
    public final void run() {
        player.checkPosition();
    }
}
