/*
 * Passes media player info events on to the client's info listener, when one is set, and logs each
 * event code.
 */
package com.cyvonix.android.api.internal;

import android.media.MediaPlayer;
import android.util.Log;

final class PlayerInfoListener implements MediaPlayer.OnInfoListener
{
    private RdioMediaPlayer mediaPlayer;

    PlayerInfoListener(RdioMediaPlayer mp)
    {
        this.mediaPlayer = mp;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i("RdioAPI", "INFO " + what);

        if(this.mediaPlayer.infoListener != null)
        {
            return this.mediaPlayer.infoListener.onInfo(mp, what, extra);
        }

        // With no client listener, false tells MediaPlayer the event was not handled.
        return false;
    }
}
