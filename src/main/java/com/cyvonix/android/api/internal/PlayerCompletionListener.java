/*
 * Forwards the media player's end-of-playback event to the wrapping RdioMediaPlayer. It reports a
 * finished track only when playback stopped near the end, then stops the position monitor, then
 * calls the listener the client registered, if any.
 */
package com.cyvonix.android.api.internal;

import android.media.MediaPlayer;
import android.util.Log;

final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener
{
    private RdioMediaPlayer mediaPlayer;

    PlayerCompletionListener(RdioMediaPlayer mp)
    {
        this.mediaPlayer = mp;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        Log.i("RdioAPI", "Complete");

        // A completion more than about 3 seconds before the duration ends does not count as a
        // finish.
        if(this.mediaPlayer.isNearEnd())
        {
        	this.mediaPlayer.reporter.reportFinish(this.mediaPlayer.trackKey);
        }

        this.mediaPlayer.stopMonitor();

        if(this.mediaPlayer.completionListener != null)
        {
            this.mediaPlayer.completionListener.onCompletion(mp);
        }
    }
}
