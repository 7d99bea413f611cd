/*
 * Error callback for an RdioMediaPlayer: it always logs the error codes, then defers the
 * handled-or-not answer to the player's errorListener. That field is read when the error happens
 * rather than when this object is built.
 */
package com.cyvonix.android.api.internal;

import android.media.MediaPlayer;
import android.util.Log;

final class StreamErrorListener implements MediaPlayer.OnErrorListener
{
    /**
     * The player whose errorListener receives each error.
     */
    private RdioMediaPlayer mediaPlayer;

    StreamErrorListener(RdioMediaPlayer mp)
    {
        this.mediaPlayer = mp;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("RdioAPI", "ERROR " + what + " " + extra);

        // The caller decides whether the error was handled. Without a caller listener it counts
        // as unhandled, so the completion listener runs.
        if(this.mediaPlayer.errorListener != null)
        {
            return this.mediaPlayer.errorListener.onError(mp, what, extra);
        }

        return false;
    }
}
