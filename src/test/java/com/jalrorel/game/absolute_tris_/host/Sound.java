package com.jalrorel.game.absolute_tris_.host;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The host's sound pool. Robolectric's SoundPool cannot load from a file descriptor (the native
 * load answers 0, as a failure); this one loads asset files and records what is played.
 */
@Implements(SoundPool.class)
public class Sound extends ShadowSoundPool {
  /**
   * Shared by every pool and starting at 1, so ids stay distinct across pools.
   */
  private static final AtomicInteger ids = new AtomicInteger();
  /** The sound ids played, in order, by every pool. */
  public static final List<Integer> played = new CopyOnWriteArrayList<Integer>();

  @Implementation
  protected int load(AssetFileDescriptor afd, int priority) {
    // An empty asset gives 0, as a failed load does.
    return afd.getLength() > 0 ? ids.incrementAndGet() : 0;
  }

  @Implementation
  @Override
  protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerIId) {
    played.add(soundId);
    // Answers the sound id as the stream id, never 0 for a loaded sound, so the play counts as
    // started.
    return soundId;
  }
}
