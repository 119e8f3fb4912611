package com.jalrorel.game.absolute_tris_.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's surface. Robolectric's SurfaceView holder never creates a surface and its lockCanvas
 * returns null; this one gives lockCanvas a canvas over a bitmap (the screen) and lets the host
 * announce the surface at a given size, as a device does.
 */
@Implements(SurfaceView.class)
public class Surface extends ShadowSurfaceView {
  private final Holder holder = new Holder();

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return holder;
  }

  public Holder holder() {
    return holder;
  }

  /** A surface whose canvas draws into {@link #screen}; posting a canvas counts a frame. */
  public static class Holder extends FakeSurfaceHolder {
    private final ReentrantLock lock = new ReentrantLock();
    private Bitmap screen;
    private volatile int frames;
    private final Object gate = new Object();
    private volatile Thread waiter;
    private boolean parked;
    /** Runs on the drawing thread as each frame is posted, while the screen holds it. */
    public volatile Consumer<Holder> onPost;

    /** Creates the surface at this size and tells the view, as the window manager does. */
    public void create(int width, int height) {
      screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      for (Callback callback : getCallbacks()) {
        callback.surfaceCreated(this);
        callback.surfaceChanged(this, PixelFormat.RGB_565, width, height);
      }
    }

    /** Changes the surface size, as turning the device does. */
    public void resize(int width, int height) {
      // Under the lock, so a frame being drawn finishes on the old bitmap and snapshot never sees
      // the swap halfway.
      lock.lock();
      try {
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      } finally {
        lock.unlock();
      }
      for (Callback callback : getCallbacks()) {
        callback.surfaceChanged(this, PixelFormat.RGB_565, width, height);
      }
    }

    @Override
    public Canvas lockCanvas() {
      // Before create there is no surface, and the caller gets null as on a device.
      if (screen == null) {
        return null;
      }
      // Held until unlockCanvasAndPost; every canvas that is returned must be posted, or resize
      // and snapshot block.
      lock.lock();
      return new Canvas(screen);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
      frames++;
      try {
        if (onPost != null) {
          // Runs before the unlock, so it sees the finished frame, and snapshot can be called here
          // since the lock is reentrant.
          onPost.accept(this);
        }
      } finally {
        lock.unlock();
      }
      // After the unlock, so a held drawing thread never blocks snapshot or resize.
      synchronized (gate) {
        // The holder's own posts never wait.
        while (waiter != null && waiter != Thread.currentThread()) {
          // Set before waiting, so parked tells the holder that a frame has been posted.
          parked = true;
          gate.notifyAll();
          try {
            gate.wait();
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
          }
        }
        parked = false;
      }
    }

    /** Asks the drawing thread to wait after its next frame, until this thread releases it. */
    public void hold() {
      synchronized (gate) {
        // Takes effect at the next post; a frame already past the gate goes on.
        waiter = Thread.currentThread();
      }
    }

    /** True once the drawing thread waits. */
    public boolean parked() {
      synchronized (gate) {
        return parked;
      }
    }

    public void release() {
      synchronized (gate) {
        waiter = null;
        // Wakes the parked thread, which clears parked as it leaves.
        gate.notifyAll();
      }
    }

    public boolean held() {
      return waiter != null;
    }

    public int width() {
      // Valid only after create.
      return screen.getWidth();
    }

    public int height() {
      return screen.getHeight();
    }

    public int frames() {
      return frames;
    }

    /** A copy of the last posted frame. */
    public Bitmap snapshot() {
      lock.lock();
      try {
        // Waits for a frame that is being drawn, since drawing holds the lock.
        return screen.copy(Bitmap.Config.ARGB_8888, false);
      } finally {
        lock.unlock();
      }
    }
  }
}
