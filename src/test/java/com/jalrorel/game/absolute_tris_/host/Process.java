package com.jalrorel.game.absolute_tris_.host;

import android.os.AsyncTask;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.Collection;
import org.robolectric.util.ReflectionHelpers;

/**
 * An app process on the host. The app keeps all its state in static fields and ends its process
 * with System.exit on destroy, so each launch loads the app's classes (and the tests beside them)
 * anew in a loader of its own; exiting ends the threads that the process started, not the JVM.
 */
public final class Process extends ClassLoader {
  private static final String APP = "com.jalrorel.game.absolute_tris_";

  /** Thrown in place of System.exit from inside a process. */
  public static final class Exit extends SecurityException {}

  static {
    // A JVM that disallows setting a security manager throws here unless started with
    // -Djava.security.manager=allow.
    System.setSecurityManager(
        new SecurityManager() {
          // Both checks allow everything, so only exit is intercepted.
          @Override
          public void checkPermission(Permission permission) {}

          @Override
          public void checkPermission(Permission permission, Object context) {}

          @Override
          public void checkExit(int status) {
            // Threads take their creator's context loader, so threads the app started are caught
            // here too; an exit from any other thread still ends the JVM.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader instanceof Process) {
              ((Process) loader).kill(); // its other threads end at once, as in an exit
              // Being a SecurityException, it unwinds the caller instead of exiting.
              throw new Exit();
            }
          }
        });
  }

  private Process(ClassLoader parent) {
    super(parent);
  }

  /** True when the object's class was loaded inside a process. */
  public static boolean inside(Object object) {
    return object.getClass().getClassLoader() instanceof Process;
  }

  /**
   * Runs className.method() in a new process on this thread, then ends the process's threads.
   * From inside a process, the new one replaces it.
   */
  public static void run(String className, String method) throws Throwable {
    ClassLoader parent = Thread.currentThread().getContextClassLoader();
    // Goes up to the first loader that is not a Process, so a new process never delegates to an
    // old one.
    while (parent instanceof Process) {
      parent = parent.getParent();
    }
    Process process = new Process(parent);
    clearSerialTasks();
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    // Threads the app starts inherit this loader, which is how checkExit and kill find them.
    thread.setContextClassLoader(process);
    try {
      Class<?> type = process.loadClass(className);
      type.getMethod(method).invoke(type.getDeclaredConstructor().newInstance());
    } catch (InvocationTargetException e) {
      // Rethrows the app's own exception, Exit included, rather than the reflection wrapper.
      throw e.getCause();
    } finally {
      thread.setContextClassLoader(previous);
      process.kill();
    }
  }

  /**
   * Empties AsyncTask's serial queue, which all processes here share: on a device a new process
   * has its own, and a task that an ended process left in it does not hold up the next.
   */
  private static void clearSerialTasks() {
    Object serial = AsyncTask.SERIAL_EXECUTOR;
    // SerialExecutor's execute and scheduleNext lock the executor, so the fields change under the
    // same lock.
    synchronized (serial) {
      ((Collection<?>) ReflectionHelpers.getField(serial, "mTasks")).clear();
      // With no active task, the next execute starts its task at once.
      ReflectionHelpers.setField(serial, "mActive", null);
    }
  }

  /** Ends every thread that this process started. */
  @SuppressWarnings("deprecation")
  public void kill() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // The calling thread is skipped, and threads of other loaders are left running.
      if (thread != Thread.currentThread() && thread.getContextClassLoader() == this) {
        thread.stop();
      }
    }
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    int dot = name.lastIndexOf('.');
    // Classes directly in the app package, plus anything under com.google.ads; the host package,
    // Process included, stays shared. For example ...absolute_tris_.host.Surface comes from the
    // parent.
    boolean own = dot > 0 && (name.substring(0, dot).equals(APP) || name.startsWith("com.google.ads."));
    if (!own) {
      return super.loadClass(name, resolve);
    }
    // Checked under the lock, since defining the same class twice in one loader throws.
    synchronized (getClassLoadingLock(name)) {
      Class<?> type = findLoadedClass(name);
      if (type == null) {
        // The parent's class file is defined again here instead of delegating, so each process
        // gets its own static fields.
        byte[] code = read(name.replace('.', '/') + ".class");
        type = defineClass(name, code, 0, code.length);
      }
      return type;
    }
  }

  private byte[] read(String path) throws ClassNotFoundException {
    try (InputStream in = getParent().getResourceAsStream(path)) {
      if (in == null) {
        throw new ClassNotFoundException(path);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new ClassNotFoundException(path, e);
    }
  }
}
