/*
 * Wraps MediaPlayer so that a track is played only from a stream URL looked up by track key, and
 * playback statistics are sent to PlaybackEventReporter. The constructor installs internal
 * listeners on the base player. The client's own listeners are stored in package fields, and the
 * internal listeners call them. start() launches a once-a-second timer task. checkPosition() sets
 * the reported and playCounted flags. stop() reads those flags to decide whether to report a skip.
 */
package com.cyvonix.android.api.internal;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Timer;

public final class RdioMediaPlayer extends MediaPlayer {

    String trackKey;
    PlaybackEventReporter reporter;

    /**
     * These hold the client's listeners, because the setters below store them here instead of
     * replacing the internal listeners.
     */
    MediaPlayer.OnCompletionListener completionListener;
    MediaPlayer.OnErrorListener errorListener;
    MediaPlayer.OnInfoListener infoListener;

    private Timer positionTimer;

    /**
     * reported becomes true once the play passes 2 seconds, and playCounted becomes true with it.
     * thirtySecondsReported guards the one-time 30-second report.
     */
    boolean reported;
    boolean thirtySecondsReported;
    boolean playCounted;

	protected RdioMediaPlayer(String key, boolean caching, StreamQuality quality) throws IOException
	{
		super();

		this.trackKey = key;
		this.reporter = PlaybackEventReporter.getInstance();

        this.setAudioStreamType(AudioManager.STREAM_MUSIC);
        String codec = "mp3-low";
        // Any other value, including null, falls back to the low codec.
        if(quality == StreamQuality.HIGH)
        {
            codec = "mp3-high";
        }
        String streamUrl = StreamManager.getStreamUrl(key, codec, caching);
		// Calls the base method directly, because this class's own setDataSource overloads always
		// throw.
		super.setDataSource(streamUrl);

        // we keep a back-channel to the derived class of the events so we can send stats
        super.setOnCompletionListener(new PlayerCompletionListener(this));
        super.setOnInfoListener(new PlayerInfoListener(this));
        super.setOnErrorListener(new StreamErrorListener(this));
	}

	@Override
	protected final void finalize() {
	    // Cancels the timer so a collected player does not leave its timer thread running.
	    stopMonitor();
	    super.finalize();
	}

	/**
	 * Safe to call repeatedly: after the first cancel the timer is null and later calls do
	 * nothing.
	 */
	final void stopMonitor() {
        if(this.positionTimer != null)
        {
            Log.i("RdioAPI", "Monitor stopped");
            try
            {
                this.positionTimer.cancel();
                this.positionTimer = null;
            }
            catch(Exception ex)
            {
                Log.e("RdioAPI", "Could not shut down timer. May be leaking.");
            }
        }
    }

    @Override
    public final void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        this.completionListener = listener;
    }
    @Override
    public final void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        this.errorListener = listener;
    }
	@Override
	public final void setOnInfoListener(MediaPlayer.OnInfoListener listener)
	{
		this.infoListener = listener;
	}

	// These are overriden to enforce access to the content exclusively through the API
	public final void setDataSource(Context context, Uri uri)
	{
		throw new IllegalStateException("Do not call setDataSource on MediaPlayer objects from the Rdio API");
	}
	public final void setDataSource(FileDescriptor descriptor, long arg1, long arg2)
	{
		throw new IllegalStateException("Do not call setDataSource on MediaPlayer objects from the Rdio API");
	}
	public final void setDataSource(FileDescriptor descriptor) {
		throw new IllegalStateException("Do not call setDataSource on MediaPlayer objects from the Rdio API");
	}
	@Override
	public final void setDataSource(String path)
	{
		throw new IllegalStateException("Do not call setDataSource on MediaPlayer objects from the Rdio API");
	}

	@Override
	public final void start() {
	    // The null check stops a resume after pause from creating a second timer. The first tick
	    // comes 1 s after start, then one each second.
	    if(this.positionTimer == null)
        {
            Log.i("RdioAPI", "Monitor started");
            this.positionTimer = new Timer();
            this.positionTimer.scheduleAtFixedRate(new StreamTimeoutTask(this), 1000L, 1000L);
        }

        super.start();
	}

	@Override
	public final void stop() {
	    // The monitor is stopped before the skip check, so checkPosition cannot run alongside it.
	    stopMonitor();
	    if(this.reported && this.playCounted)
        {
            // A skip counts only while audio is still playing and more than 3 seconds remain.
            // Clearing playCounted keeps a second stop() from reporting it again.
            if(this.isPlaying() && !this.isNearEnd())
            {
                this.playCounted = false;
                // The position in milliseconds becomes whole seconds, for example 45,900 ms gives
                // 45.
                int currPosition = this.getCurrentPosition() / 1000;
                this.reporter.reportSkip(this.trackKey, currPosition);
            }
        }
		super.stop();
	}
	
	@Override
	public final void release() {
	    super.release();
	    stopMonitor();
	}

	@Override
	public final void reset() {
	    super.reset();
	    stopMonitor();
	}

    final boolean isNearEnd()
    {
        // Both values are cut to whole seconds. For example, a duration of 200,500 ms gives 200
        // and a position of 197,999 ms gives 197. The difference is 3, which is not near the end,
        // but at 198,000 ms the difference is 2, which is.
        int currPosition = this.getCurrentPosition() / 1000;
        int duration = this.getDuration() / 1000;
        int diff = duration - currPosition;

        if(diff < 3)
        {
        	return true;
        }
        return false;
    }

    // Run by the position monitor: reports the play once past 2 seconds, then the 30 second mark
    final void checkPosition()
    {
        try
        {
            if(!this.isPlaying())
            {
                return;
            }
            int currPosition = this.getCurrentPosition() / 1000;
            // Until 3 seconds have played, and after the play is reported, only the 30-second
            // check runs. At 31 s this sends reportPlay(key, 30) once.
            if(this.reported || currPosition <= 2)
            {
                if(!this.thirtySecondsReported && currPosition > 30)
                {
                    this.thirtySecondsReported = true;
                    this.reporter.reportPlay(this.trackKey, 30);
                }
                return;
            }
            // The first tick at 3 s or later marks the play as counted and sends reportPlay with a
            // null second argument.
            this.reported = true;
            this.thirtySecondsReported = false;
            this.playCounted = true;
            this.reporter.reportPlay(this.trackKey, null);
        }
        catch(Exception ex)
        {
            // Errors are logged rather than thrown, so one failed check does not stop later calls.
            Log.e("RdioAPI", "Position check failing. " + ex);
        }
    }
	
}
