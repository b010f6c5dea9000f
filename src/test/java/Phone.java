/*
 * Starts the JNineBall MIDlet once per JVM in MicroEmulator's windowless mode with an in-memory
 * record store, and keeps its canvas in a static field shared by every test. Keys go straight to
 * the canvas's key handlers, and soft keys to the display's command handler; each press is
 * followed by a pause so the game's own thread can take it. Game fields and methods are reached by
 * name through reflection, searching up the superclass chain. waitFor polls every 10 ms and fails
 * after 30 seconds.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet started once in MicroEmulator without a window, as the phone starts
 * it, with keys, soft keys and a look inside the game.
 */
final class Phone {

  /**
   * These must equal the gameMode values that JNineBallMain uses.
   */
  static final int TITLE = 1, SELECT = 2, OPTION = 10, RECORD = 11, SINGLE = 13, COUPLE = 14,
      TRIAL = 15, STARTGAME = 20, SETDIR = 21, SETPOW = 22, SETPOINT = 23, SETPOS = 24,
      COMTHINK = 25, MOVING = 26, NEXTGAME = 30, YOU_WIN = 31, YOU_LOSE = 32, CLEARED = 33,
      GAMEOVER = 34;
  /**
   * The BallFlg value of a ball still on the table.
   */
  static final int ALIVE = 0xffff;
  /**
   * Positions, speeds and aims are fixed point with 16 fraction bits: 83 pixels is 83 * 65536.
   */
  static final int PX = 1 << 16;

  static JNineBallMain game;

  private Phone() {
  }

  /**
   * Synchronized with a null check, so only the first call launches the emulator; later calls
   * return the same canvas.
   */
  static synchronized JNineBallMain start() throws Exception {
    if (game == null) {
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "JNineBall"});
      // The canvas is polled for, because it exists only once the MIDlet has made it current.
      waitFor(() -> display() != null && display().getCurrent() instanceof JNineBallMain);
      game = (JNineBallMain) display().getCurrent();
      waitMode(TITLE);
    }
    return game;
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess() == null ? null
        : MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Brings the game back to the mode menu, as the soft key "Menu" does. */
  static void toMenu() throws Exception {
    start();
    // Retried because the game's thread may move on again after setGameMode. comThinking is
    // cleared on each try so a computer turn cannot take the mode back, and SELECT counts only
    // once gameStep reaches 1.
    waitFor(() -> {
      set(game, "comThinking", false);
      call(game, "setGameMode", SELECT);
      sleep(50);
      return mode() == SELECT && integer(game, "gameStep") == 1;
    });
  }

  /** Opens a mode from the menu: moves the cursor there and decides. */
  static void open(int playMode, int mode) throws Exception {
    toMenu();
    set(game, "playMode", playMode);
    key(Canvas.FIRE);
    waitMode(mode);
    waitFor(() -> integer(game, "gameStep") == 1);
  }

  /** Starts a game from a mode screen and waits for the break. */
  static void startGame() throws Exception {
    key(Canvas.FIRE);
    waitMode(STARTGAME);
    key(Canvas.FIRE);
    waitMode(SETPOS);
  }

  /** A game action (Canvas.UP, ...) or a key code (Canvas.KEY_NUM1, ...) pressed on the phone. */
  static void key(int actionOrCode) {
    // MIDP game actions are small numbers (UP is 1, FIRE is 8), while key codes are character
    // codes such as KEY_POUND 35 or KEY_NUM0 48, so 20 separates them.
    int code = actionOrCode < 20 ? game.getKeyCode(actionOrCode) : actionOrCode;
    game.keyPressed(code);
    game.keyReleased(code);
    sleep(120);
  }

  /** The soft key that carries the game's command with this field name. */
  static void soft(String command) throws Exception {
    // The command is read from the game's field of that name, for example cmdMenu.
    display().commandAction((Command) get(game, command), game);
    sleep(120);
  }

  static int mode() throws Exception {
    return ((Integer) get(game, "gameMode")).intValue();
  }

  static void waitMode(int mode) throws Exception {
    waitFor(() -> mode() == mode);
  }

  static void waitFor(Callable<Boolean> done) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (!done.call().booleanValue()) {
      if (System.currentTimeMillis() > end) {
        // The message gives the current mode, or -1 before the game exists.
        throw new AssertionError("timed out; game mode " + (game == null ? -1 : mode()));
      }
      sleep(10);
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // Wrapped unchecked so sleep can run inside the Callable lambdas and callers need not catch
      // it.
      throw new RuntimeException(e);
    }
  }

  /** Moves ball i to (x, y) on the table, in pixels. */
  static void place(int i, int x, int y) throws Exception {
    ints(game, "bx")[i] = x * PX;
    ints(game, "by")[i] = y * PX;
  }

  /** Sets the current player's aim at (x, y) in pixels and the power, as the shot screens do. */
  static void aim(int x, int y, int power) throws Exception {
    // Index 0 of the current player's csrx and csry is the aim point, and csry[p][1] is the power.
    int p = integer(game, "Player");
    ((int[][]) get(game, "csrx"))[p][0] = x * PX;
    ((int[][]) get(game, "csry"))[p][0] = y * PX;
    ((int[][]) get(game, "csry"))[p][1] = power * PX;
  }

  /** Leaves the 9 alone near the top left pocket with the cue ball behind it, aimed at it. */
  static void stageNine() throws Exception {
    // Balls 1 to 8 are taken off the table by setting their flags to 0.
    int[] flags = ints(game, "BallFlg");
    for (int i = 1; i < 9; i++) {
      flags[i] = 0;
    }
    place(9, 8, 8);
    place(0, 20, 20);
    set(game, "destBall", 9);
    set(game, "breakFlg", false);
    aim(8, 8, 15);
  }

  /** Wins the deciding game of a match for player 1 and waits for the next-game prompt. */
  static void winMatch() throws Exception {
    // One win already and GameCtr at 1 make the next game decide the match.
    ints(game, "WinNum")[0] = 1;
    set(game, "GameCtr", 1);
    potNine(YOU_WIN);
    key(Canvas.FIRE);
    waitMode(NEXTGAME);
  }

  /** Pots the 9 legally and waits for the game's end. */
  static void potNine(int result) throws Exception {
    stageNine();
    key(Canvas.KEY_NUM1);
    waitMode(result);
  }

  static int[] ints(Object o, String name) throws Exception {
    return (int[]) get(o, name);
  }

  static int integer(Object o, String name) throws Exception {
    return ((Integer) get(o, name)).intValue();
  }

  static Object get(Object o, String name) throws Exception {
    return field(o.getClass(), name).get(o);
  }

  static void set(Object o, String name, Object value) throws Exception {
    field(o.getClass(), name).set(o, value);
  }

  static Object call(Object o, String name, Object... args) throws Exception {
    // Matches by name and argument count only, taking the first found from the object's class
    // upward. Overloads of the same count depend on getDeclaredMethods order; boxed arguments are
    // unboxed by invoke.
    for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          m.setAccessible(true);
          return m.invoke(o, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Field field(Class c, String name) throws Exception {
    for (; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }
}
