/*
 * Loads one named sound asset and plays or stops it through a shared background worker. The
 * constructor tries each extension in order and uses the first asset that exists. Index 3, ".wav",
 * goes into a SoundPool shared by all clips; the others get their own prepared MediaPlayer. play
 * and requestStop put a command into this clip's own queue (capacity 10) and put the clip into the
 * shared SoundCommandQueue, whose thread applies the command. For MediaPlayer clips, looping is
 * done in the completion and seek callbacks.
 */
package com.jalrorel.game.absolute_tris_;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

final class SoundClip extends ArrayBlockingQueue implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener
{
    // indices into extensions whose files are loaded into the SoundPool
    private static final int[] soundPoolTypes = new int[] { 3 };
    /**
     * The order sets search priority: with both "x.ogg" and "x.wav" present, "x.ogg" is used.
     */
    private static final String[] extensions = new String[] { ".ogg", ".mp3", ".mid", ".wav" };
    /**
     * At most three streams play at once on the music stream; created together with the worker by
     * the first clip.
     */
    static SoundPool soundPool = null;
    private static SoundCommandQueue queueThread = null;

    public boolean usesSoundPool;

    MediaPlayer player = null;
    /**
     * Total number of plays, with -1 meaning endless. For example, 3 gives SoundPool loop 2 and,
     * on a MediaPlayer, two rewinds before idle.
     */
    int loopCount = 1;
    /**
     * Set once the SoundPool returns an id, or by onPrepared for a MediaPlayer; play and
     * requestStop do nothing until then.
     */
    boolean loaded = false;
    boolean idle = true;
    int soundId = 0;
    /**
     * Stream id returned by SoundPool.play; 0 means no active stream.
     */
    int streamId = 0;

    public SoundClip(String name) throws IOException
    {
        super(10);

        usesSoundPool = false;
        AssetFileDescriptor afd;
        // Only the first clip creates the pool and the worker thread; later clips reuse both.
        if (soundPool == null)
        {
            soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
            queueThread = new SoundCommandQueue(100);
        }
        for (int i = 0; i < extensions.length; ++i)
        {
            afd = AppCtrl.getResourceAsAssetFileDescriptor(name + extensions[i]);
            if (afd != null)
            {
                boolean isSoundPoolType = false;
                for (int j = 0; j < soundPoolTypes.length; ++j)
                {
                    if (i == soundPoolTypes[j])
                    {
                        isSoundPoolType = true;
                        break;
                    }
                }
                if (isSoundPoolType)
                {
                    // load into the shared SoundPool
                    usesSoundPool = true;
                    soundId = soundPool.load(afd, 1);
                    // The pool and the player keep their own copy of the descriptor.
                    afd.close();
                    // A non-positive sound id counts as a load failure.
                    if (soundId <= 0)
                        throw new IOException();
                    loaded = true;
                }
                else
                {
                    // play through an own MediaPlayer
                    player = new MediaPlayer();
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    player.setOnSeekCompleteListener(this);
                    player.setOnCompletionListener(this);
                    player.setOnPreparedListener(this);
                    player.prepare();
                }
                // The first asset found ends the search, so later extensions are never opened.
                return;
            }
        }
        // Reached only when no asset exists under any extension.
        throw new IOException();
    }

    /**
     * Called on the worker thread. The MediaPlayer is paused rather than stopped, so it stays
     * prepared and seekTo(0) can restart it.
     */
    final void stop()
    {
        if (usesSoundPool)
        {
            if (streamId > 0)
            {
                soundPool.stop(streamId);
                streamId = 0;
            }
        }
        else
        {
            if (player.isPlaying())
                player.pause();
        }
        idle = true;
    }

    public final void requestStop()
    {
        if (loaded)
        {
            // If either queue is full, offer returns false and the request is dropped.
            offer(MusicManager.stopCommand);
            queueThread.offer(this);
        }
    }

    public final void play(final int aLoopCount)
    {
        // Ignored until loaded and while the app is in the background.
        if (loaded && !MusicManager.appInBackground)
        {
            loopCount = aLoopCount;
            offer(MusicManager.playCommand);
            queueThread.offer(this);
            // Set before the worker runs so isPlaying reports true at once.
            idle = false;
        }
    }

    public final boolean isPlaying()
    {
        if (!usesSoundPool)
            return !idle || player.isPlaying();
        else
            return streamId > 0 && !idle;
    }


    @Override
    public final void onCompletion(final MediaPlayer mp)
    {
        // iterate playback if looping
        if ((loopCount > 1 || loopCount == -1) && !idle)
        {
            if (loopCount > 1)
                --loopCount;

            if (mp.isPlaying())
                mp.pause();
            // Pause, a short sleep, then rewind; onSeekComplete restarts playback.
            SystemClock.sleep(5L);
            mp.seekTo(0); // "rewind" - will call onSeekComplete()
        }
        else
            idle = true;
    }


    @Override
    public final void onPrepared(final MediaPlayer mp)
    {
        loaded = true;
    }


    @Override
    public final void onSeekComplete(MediaPlayer mp)
    {
        // Keeps calling start until the player reports playing, or until idle is set by a stop.
        do
        {
            SystemClock.sleep(10L);
            if (!idle)
            {
                mp.start();
                SystemClock.sleep(10L);
            }
        }
        while (!idle && !mp.isPlaying());
    }
}
