/*
 * Runs one worker thread that carries out play and stop commands for SoundClip objects. Each
 * queued entry is a clip; the worker takes it, polls one command from the clip's own queue and
 * applies it. The thread starts in the constructor and loops while running is true.
 */
package com.jalrorel.game.absolute_tris_;

import android.os.SystemClock;

import java.util.concurrent.ArrayBlockingQueue;

final class SoundCommandQueue extends ArrayBlockingQueue implements Runnable
{
    private boolean running = false;

    public SoundCommandQueue(int capacity)
    {
        super(100);
        running = true;
        new Thread(this).start();
    }

    @Override
    public final void run()
    {
        while (running)
        {
            try
            {
                // Blocks until some clip is queued.
                SoundClip soundclip = (SoundClip)take();
                // May be null if the clip's own queue is empty; null matches neither command and
                // is skipped.
                Object obj = soundclip.poll();

                if (!running)
                    break;

                if (obj == MusicManager.playCommand)
                {
                    if (soundclip.loaded && !MusicManager.appInBackground)
                    {
                        // A clip that is still playing is stopped first, so play restarts it from
                        // the beginning.
                        if (!soundclip.idle)
                            soundclip.stop();
                        soundclip.idle = false;
                        SystemClock.sleep(11L);
                        // SoundPool counts extra repeats: loopCount 3 gives loop 2, -1 gives
                        // endless -1 and 0 gives 0.
                        if (soundclip.usesSoundPool)
                            soundclip.streamId = SoundClip.soundPool.play(soundclip.soundId, 1.0F, 1.0F, 1, soundclip.loopCount != 0 ? ((soundclip.loopCount >= 0) ? soundclip.loopCount - 1 : -1) : 0, 1.0F);
                        else
                            soundclip.player.seekTo(0);
                    }
                    continue;
                }

                if (obj != MusicManager.stopCommand)
                    continue;

                soundclip.stop();

                continue;
            }
            catch (Exception e)
            {
                // Any failure in one command is discarded so the worker keeps serving other clips.
                continue;
            }
        }

        // Discards queued clips once the loop ends.
        clear();
    }
}
