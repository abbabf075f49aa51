// Test harness: runs the MIDlet Main in MicroEmulator's headless runner inside the test JVM.
package midlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the game as MicroEmulator's headless runner does ({@code Headless.main} with
 * {@code --propertiesjad game.jad --resizableDevice 240 320 Main}), answers the sound question with No and drives it with
 * key presses sent through the emulator's display access, the path a real key takes.
 *
 * <p>MicroEmulator loads the game's classes through its own MIDlet class loader, so the test's
 * own view of the game classes is another copy: the game's state is reached by class name through
 * {@link #get}, {@link #set} and {@link #call}. Each {@link #start} loads the classes anew, so a
 * restart begins with fresh static state. The record store (RMS) is kept in memory by this
 * runner and survives {@link #stop} and {@link #start}, as a phone's does; a new runner starts
 * with an empty one. (Headless.main itself makes a new, empty memory store on every start.)
 */
public final class MidletRunner {
  /** Key codes of the emulated device, as the game reads them. */
  public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  private final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
  private MIDlet midlet;
  private Thread starter;
  private volatile Throwable startFailure;
  private volatile EmulatorContext context;
  private static volatile String lastError;

  static {
    // The emulator logs each class it loads; only warnings and errors (such as the game's own
    // printStackTrace, which the emulator turns into an error) are printed.
    Logger.removeAllAppenders();
    Logger.setLocationEnabled(false);
    Logger.addAppender(new LoggerAppender() {
      public void append(LoggingEvent event) {
        if (event.getLevel() >= LoggingEvent.WARN && !event.getMessage().startsWith("Loading MIDlet class")) {
          String text = event.getMessage() + (event.hasData() ? " " + event.getFormatedData() : "");
          if (event.getLevel() == LoggingEvent.ERROR) {
            lastError = text + (event.getThrowable() != null ? ": " + event.getThrowable() : "");
          }
          System.err.println(text);
          if (event.getThrowable() != null) {
            event.getThrowable().printStackTrace();
          }
        }
      }
    });
  }

  /** Starts Main, answers the sound question with No and waits until the game's canvas shows. */
  public void start() {
    if (midlet != null) {
      throw new IllegalStateException("already started");
    }
    final MIDlet previous = MIDletBridge.getCurrentMIDlet();
    startFailure = null;
    lastError = null;
    // Common.initMIDlet calls Main.startApp, which waits for the sound answer: it runs apart.
    starter = new Thread(new Runnable() {
      public void run() {
        try {
          Headless headless = new Headless();
          Field f = Headless.class.getDeclaredField("emulator");
          f.setAccessible(true);
          Common emulator = (Common) f.get(headless);
          Field c = Headless.class.getDeclaredField("context");
          c.setAccessible(true);
          context = (EmulatorContext) c.get(headless);
          List<String> args = new ArrayList<String>(Arrays.asList("--propertiesjad", "game.jad", "--resizableDevice", "240", "320", "Main"));
          emulator.initParams(args, new DeviceEntry("Default device", null,
              "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
          emulator.setRecordStoreManager(rms);
          emulator.initMIDlet(true);
        } catch (Throwable t) {
          startFailure = t;
        }
      }
    }, "midlet-start");
    starter.setDaemon(true);
    starter.start();
    waitFor("the MIDlet Main to start", 20000, new BooleanSupplier() {
      public boolean getAsBoolean() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != null && m != previous && m.getClass().getName().equals("Main");
      }
    });
    midlet = MIDletBridge.getCurrentMIDlet();
    waitFor("the sound question", 20000, currentIs("SoundQuestion"));
    sendKey(SOFT_RIGHT, true);
    sendKey(SOFT_RIGHT, false);
    waitFor("the game screen", 20000, currentIs("GameScreen"));
  }

  /** Presses and releases a key, the release one game frame or more after the press. */
  public void press(int key) {
    sendKey(key, true);
    waitFrames(2);
    sendKey(key, false);
    waitFrames(2);
  }

  /** Holds a key down for the given number of game frames (1 s at most), then releases it. */
  public void hold(int key, int frames) {
    sendKey(key, true);
    waitFrames(frames);
    sendKey(key, false);
    waitFrames(2);
  }

  /**
   * Waits until the condition holds. Fails at once when the game shows an error (an Alert, as
   * GameScreen.showError does) or ends, and when the time runs out.
   */
  public void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (true) {
      if (startFailure != null) {
        throw new AssertionError("emulator failed to start: " + startFailure, startFailure);
      }
      if (midlet != null) {
        Displayable shown = current();
        if (shown instanceof Alert) {
          throw new AssertionError("the game shows an error while waiting for " + what + ": "
              + ((Alert) shown).getString());
        }
        if (MIDletBridge.getCurrentMIDlet() != midlet) {
          throw new AssertionError("the game ended while waiting for " + what);
        }
      }
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what
            + (lastError != null ? " (last error logged: " + lastError + ")" : ""));
      }
      sleep(20);
    }
  }

  /** Reads a static field of a game class. */
  public Object get(String className, String field) {
    try {
      return field(gameClass(className), field).get(null);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Reads a field of a game object (found in its class or a superclass). */
  public Object get(Object target, String field) {
    try {
      return field(target.getClass(), field).get(target);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The int field of each item of the menu the game runs now (GameScreen.currentScreen), -1 for
   * gaps; null when no menu runs.
   */
  public int[] menuItems(String field) {
    Object screen = get("GameScreen", "currentScreen");
    if (screen == null || !screen.getClass().getName().equals("MainMenu")) {
      return null;
    }
    Object[] items = (Object[]) get(screen, "items");
    int[] values = new int[items.length];
    for (int i = 0; i < items.length; i++) {
      values[i] = items[i] == null ? -1 : ((Integer) get(items[i], field)).intValue();
    }
    return values;
  }

  /** Writes a static field of a game class. */
  public void set(String className, String field, Object value) {
    try {
      Field f = field(gameClass(className), field);
      if (Modifier.isFinal(f.getModifiers())) {
        throw new IllegalArgumentException(className + "." + field + " is final");
      }
      f.set(null, value);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Writes a field of a game object (found in its class or a superclass). */
  public void set(Object target, String field, Object value) {
    try {
      field(target.getClass(), field).set(target, value);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Calls a static method of a game class, chosen by name and argument count, on this thread. */
  public Object call(String className, String method, Object... args) {
    for (Class<?> c = gameClass(className); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(method) && m.getParameterTypes().length == args.length
            && Modifier.isStatic(m.getModifiers())) {
          m.setAccessible(true);
          try {
            return m.invoke(null, args);
          } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException(className + "." + method + " threw", e.getCause());
          } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    }
    throw new IllegalArgumentException("no static method " + className + "." + method + " with "
        + args.length + " arguments");
  }

  /** The game's class of that name, as the running MIDlet sees it. */
  public Class<?> gameClass(String name) {
    if (midlet == null) {
      throw new IllegalStateException("not started");
    }
    try {
      return Class.forName(name, true, midlet.getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Destroys the MIDlet as the emulator does (destroyApp, then its launcher takes over) and
   * ends the game's threads, so a next start begins fresh.
   */
  public void stop() {
    MIDlet m = midlet;
    midlet = null;
    try {
      // A MIDlet that ended itself has no context left to destroy.
      MIDletAccess access = m == null || MIDletBridge.getMIDletContext(m) == null ? null
          : MIDletBridge.getMIDletAccess(m);
      if (access != null) {
        access.destroyApp(true);
      }
    } catch (Exception e) {
      throw new IllegalStateException("destroyApp failed", e);
    } finally {
      // The game loop never checks for destruction, so its threads are ended here.
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        if (t.getClass().getName().equals("org.microemu.app.util.MIDletThread")) {
          kill(t);
        }
      }
      if (starter != null) {
        try {
          starter.join(2000);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        // Still in Main.startApp, which waits for the sound answer in a busy loop.
        kill(starter);
        starter = null;
      }
    }
  }

  /**
   * Stops a thread where the JVM still allows it (Thread.stop throws from Java 20 on; there the
   * thread is only interrupted and a destroyed game's loop idles, waiting for paints).
   */
  private static void kill(Thread t) {
    if (!t.isAlive()) {
      return;
    }
    try {
      Thread.class.getMethod("stop").invoke(t);
    } catch (Exception e) {
      t.interrupt();
    }
  }

  /** The colour (0xRRGGBB) of a pixel of the emulator's screen, as the game last painted it. */
  public int pixel(int x, int y) {
    int[] rgb = new int[1];
    context.getDisplayComponent().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /** Calls the MIDlet's pauseApp, as the emulator does when its window is iconified. */
  public void pauseApp() {
    MIDletBridge.getMIDletAccess(midlet).pauseApp();
  }

  /** Calls the MIDlet's startApp again, as the emulator does when its window is restored. */
  public void resumeApp() throws Exception {
    MIDletBridge.getMIDletAccess(midlet).startApp();
  }

  /**
   * Shows another screen in place of the game's, as a phone does for a call (the game's canvas
   * gets hideNotify), and returns the game's screen, to be shown again with {@link #show}.
   */
  public Displayable cover() {
    Displayable shown = current();
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().setCurrent(new Form("call"));
    return shown;
  }

  /** Makes the given screen current again (the game's canvas gets showNotify). */
  public void show(Displayable screen) {
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().setCurrent(screen);
  }

  /** Waits until the MIDlet has ended (notifyDestroyed), as the game does on its own. */
  public void waitForEnd(String what, long timeoutMs) {
    long deadline = System.currentTimeMillis() + timeoutMs;
    while (MIDletBridge.getCurrentMIDlet() == midlet) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
      }
      sleep(20);
    }
  }

  private void sendKey(int key, boolean down) {
    if (MIDletBridge.getMIDletContext(midlet) == null) {
      return; // the MIDlet ended itself, on the press of this key
    }
    DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    if (down) {
      display.keyPressed(key);
    } else {
      display.keyReleased(key);
    }
  }

  private Displayable current() {
    MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
    DisplayAccess display = access == null ? null : access.getDisplayAccess();
    return display == null ? null : display.getCurrent();
  }

  private BooleanSupplier currentIs(final String className) {
    return new BooleanSupplier() {
      public boolean getAsBoolean() {
        Displayable d = current();
        return d != null && d.getClass().getName().equals(className);
      }
    };
  }

  /** Waits until the game loop has run n more frames (GameScreen.frameCount), 1 s at most. */
  private void waitFrames(int n) {
    final int target = ((Integer) get("GameScreen", "frameCount")).intValue() + n;
    long deadline = System.currentTimeMillis() + 1000;
    while (((Integer) get("GameScreen", "frameCount")).intValue() < target
        && System.currentTimeMillis() < deadline) {
      sleep(10);
    }
  }

  private static Field field(Class<?> c, String name) {
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      try {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new IllegalArgumentException("no field " + name + " in " + c.getName());
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }
}
