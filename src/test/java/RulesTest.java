/*
 * Tests the rules in two ways. Some tests build their own off-screen JNineBallMain with a seeded
 * Random and step moveBall by hand, with no game thread involved. Others play on the shared
 * running game through Phone, as JobsTest does. The last test packs a resource stream by hand to
 * see how the loader uses its shared buffer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.swing.JLabel;

import org.junit.Before;
import org.junit.Test;

import com.gcjsp.v10.system.device.DeviceControl;

/** The rules and branches that the jobs rest on. */
public class RulesTest {

  private static final int PX = Phone.PX;
  private JNineBallMain game;

  @Before
  public void startPhone() throws Exception {
    game = Phone.start();
    Phone.toMenu();
  }

  /** A table of its own, off screen, with only the given balls on it. */
  private static JNineBallMain table(int... balls) throws Exception {
    JNineBallMain t = new JNineBallMain(176, 176);
    // A fixed seed makes initBall lay out the same rack on every run.
    Phone.set(t, "rand", new Random(1));
    Phone.call(t, "initBall");
    int[] flags = Phone.ints(t, "BallFlg");
    for (int i = 1; i < 10; i++) {
      // Every object ball is first marked 0xff, not ALIVE, so only the balls passed in stay on the
      // table.
      flags[i] = 0xff;
    }
    for (int b : balls) {
      flags[b] = Phone.ALIVE;
    }
    return t;
  }

  private static void roll(JNineBallMain t, int i, int x, int y, int vx, int vy) throws Exception {
    Phone.ints(t, "bx")[i] = x * PX;
    Phone.ints(t, "by")[i] = y * PX;
    Phone.ints(t, "bvx")[i] = vx * PX;
    Phone.ints(t, "bvy")[i] = vy * PX;
  }

  private static void untilStill(JNineBallMain t) throws Exception {
    // Ends when moveBall returns true or after 3000 steps, so balls that never settle cannot hang
    // the test.
    for (int n = 0; n < 3000 && !(Boolean) Phone.call(t, "moveBall"); n++) {
      // the balls roll on
    }
  }

  /** Shoots the cue ball from (x, y) at the point (ax, ay) with the given power. */
  private static void shoot(JNineBallMain t, int x, int y, int ax, int ay, int power)
      throws Exception {
    roll(t, 0, x, y, 0, 0);
    ((int[][]) Phone.get(t, "csrx"))[0][0] = ax * PX;
    ((int[][]) Phone.get(t, "csry"))[0][0] = ay * PX;
    ((int[][]) Phone.get(t, "csry"))[0][1] = power * PX;
    // With breakFlg cleared, initShot treats the shot as an ordinary one, not a break.
    Phone.set(t, "breakFlg", false);
    Phone.call(t, "initShot");
    untilStill(t);
  }

  @Test
  public void cushionsThrowBallsBackAndPocketsTakeThem() throws Exception {
    // x, y, speed x, speed y, and whether the ball stays on the table
    int[][] rolls = {{27, 40, -2, 0, 1}, {40, 20, 0, -2, 1}, {40, 46, 2, 0, 1},
        {27, 55, -2, 0, 0}, {10, 10, -1, -1, 0}, {44, 100, 1, 1, 0}};
    // Rows 1 to 3 hit a cushion and must turn back and stay; rows 4 to 6 run into pockets and must
    // leave the table without turning back.
    for (int[] r : rolls) {
      JNineBallMain t = table(1);
      roll(t, 1, r[0], r[1], r[2], r[3]);
      boolean back = false;
      for (int n = 0; n < 60; n++) {
        Phone.call(t, "moveBall");
        // A negative product of speed and starting direction means the ball has turned back; for
        // example, starting speed x -2 with bvx later positive gives a negative sum.
        back |= Phone.ints(t, "bvx")[1] * r[2] + Phone.ints(t, "bvy")[1] * r[3] < 0;
      }
      assertEquals(r[4] == 1, Phone.ints(t, "BallFlg")[1] == Phone.ALIVE);
      assertEquals(r[4] == 1, back);
    }
  }

  @Test
  public void theFirstBallTouchedAndASunkCueBallDecideFouls() throws Exception {
    JNineBallMain t = table(1);
    roll(t, 1, 27, 60, 0, 0);
    // The cue ball at (27, 80) is aimed at ball 1 at (27, 60) with power 20: a legal first touch,
    // and ball 1 is driven above y = 55.
    shoot(t, 27, 80, 27, 60, 20);
    assertEquals(1, Phone.integer(t, "FirstTouchBall"));
    assertFalse((Boolean) Phone.get(t, "FoulFlg"));
    assertTrue(Phone.ints(t, "by")[1] < 55 * PX);

    t = table(1, 2);
    // Ball 1, the lowest, is moved aside, so hitting ball 2 first must be a foul.
    roll(t, 1, 10, 100, 0, 0);
    roll(t, 2, 27, 60, 0, 0);
    shoot(t, 27, 80, 27, 60, 20);
    assertEquals(2, Phone.integer(t, "FirstTouchBall"));
    assertTrue((Boolean) Phone.get(t, "FoulFlg"));

    t = table(1);
    // Shooting the cue ball from (8, 8) at the corner (0, 0) pockets it, which is a foul and
    // leaves it not ALIVE.
    shoot(t, 8, 8, 0, 0, 20);
    assertTrue((Boolean) Phone.get(t, "FoulFlg"));
    assertNotEquals(Phone.ALIVE, Phone.ints(t, "BallFlg")[0]);
  }

  /** Puts the ball at (x, y) and the cue ball at (cx, cy), shoots at the ball, waits for next. */
  private static void shootAt(int ball, int x, int y, int cx, int cy, int power, int next)
      throws Exception {
    Phone.place(ball, x, y);
    Phone.place(0, cx, cy);
    Phone.aim(x, y, power);
    Phone.key(Canvas.KEY_NUM1);
    Phone.waitMode(Phone.MOVING);
    Phone.waitMode(next);
  }

  @Test
  public void aWrongFirstBallGivesBallInHandAndBringsTheNineBack() throws Exception {
    Phone.open(1, Phone.COUPLE);
    Phone.startGame();
    Phone.set(game, "breakFlg", false);
    // The 9 is off the table before the wrong-ball foul; the foul must hand player 1 the cue ball
    // and bring the 9 back at x = 27 pixels.
    Phone.ints(game, "BallFlg")[9] = 0;
    shootAt(2, 10, 60, 10, 80, 10, Phone.SETPOS);
    assertEquals(1, Phone.integer(game, "Player"));
    assertEquals(Phone.ALIVE, Phone.ints(game, "BallFlg")[9]);
    assertEquals(27 * PX, Phone.ints(game, "bx")[9]);
  }

  @Test
  public void aShotThatPocketsNothingPassesTheTurnAndAPottedBallKeepsIt() throws Exception {
    Phone.open(1, Phone.COUPLE);
    Phone.startGame();
    Phone.set(game, "breakFlg", false);
    // Missing every pocket passes the turn to player 1. Player 1 then pots ball 1 at (8, 103),
    // which keeps the turn and makes ball 2 the next target.
    shootAt(1, 10, 60, 10, 80, 10, Phone.SETDIR);
    assertEquals(1, Phone.integer(game, "Player"));
    shootAt(1, 8, 103, 20, 91, 15, Phone.SETDIR);
    assertEquals(1, Phone.integer(game, "Player"));
    assertEquals(2, Phone.integer(game, "destBall"));
  }

  @Test
  public void theNineWinsAGameAndTheMatchGoesOnToTwoWins() throws Exception {
    Phone.open(1, Phone.COUPLE);
    Phone.startGame();
    // A match takes two wins, so one potted 9 leads to a new game: WinNum[0] is 1, WinFlg[0][0] is
    // set, and the 9 is racked again.
    Phone.potNine(Phone.YOU_WIN);
    Phone.key(Canvas.FIRE);
    Phone.waitMode(Phone.SETPOS);
    assertEquals(1, Phone.ints(game, "WinNum")[0]);
    assertTrue(((boolean[][]) Phone.get(game, "WinFlg"))[0][0]);
    assertEquals(Phone.ALIVE, Phone.ints(game, "BallFlg")[9]);
  }

  @Test
  public void theComputerLevelStaysWithinItsBoundsAndEndsInClearedOrGameOver()
      throws Exception {
    // With maxComLv 100, the level shown is held at 99 and UP cannot pass it. Winning the deciding
    // game there ends in CLEARED and raises maxComLv to 100.
    Phone.set(game, "maxComLv", 100);
    Phone.open(0, Phone.SINGLE);
    assertEquals(99, Phone.integer(game, "nowComLv"));
    Phone.key(Canvas.UP);
    assertEquals(99, Phone.integer(game, "nowComLv"));
    Phone.startGame();
    Phone.ints(game, "WinNum")[0] = 1;
    Phone.set(game, "GameCtr", 1);
    Phone.potNine(Phone.YOU_WIN);
    Phone.key(Canvas.FIRE);
    Phone.waitMode(Phone.CLEARED);
    assertEquals(100, Phone.integer(game, "maxComLv"));
    Phone.waitFor(() -> Phone.integer(game, "gameStep") == 1);
    Phone.soft("cmdTitle");
    Phone.waitMode(Phone.TITLE);

    Phone.open(0, Phone.SINGLE);
    Phone.startGame();
    // The computer, player 1, is one win up and pots the 9, so the match ends in YOU_LOSE and then
    // GAMEOVER. cmdTitle works once gameStep reaches 1.
    Phone.set(game, "Player", 1);
    Phone.ints(game, "WinNum")[1] = 1;
    Phone.set(game, "GameCtr", 1);
    Phone.potNine(Phone.YOU_LOSE);
    Phone.key(Canvas.FIRE);
    Phone.waitMode(Phone.GAMEOVER);
    Phone.waitFor(() -> Phone.integer(game, "gameStep") == 1);
    Phone.soft("cmdTitle");
    Phone.waitMode(Phone.TITLE);
  }

  @Test
  public void queuedKeysKeepTheirOrderUpToThirty() throws Exception {
    Phone.open(3, Phone.OPTION);
    Phone.set(game, "optVib", false);
    // DOWN then RIGHT in one tick must move to vibration and then turn it on, which shows the
    // queue keeps the keys in order.
    burst(new int[] {Canvas.DOWN, Canvas.RIGHT});
    Phone.sleep(300);
    assertEquals(1, Phone.integer(game, "optCursor"));
    assertTrue((Boolean) Phone.get(game, "optVib"));

    Phone.set(game, "maxComLv", 99);
    Phone.open(0, Phone.SINGLE);
    Phone.set(game, "nowComLv", 1);
    int[] ups = new int[40];
    java.util.Arrays.fill(ups, Canvas.UP);
    burst(ups);
    Phone.sleep(2500);
    // Forty UPs from level 1 give 31, 1 + 30, so only 30 queued keys are kept and the rest are
    // dropped.
    assertEquals(31, Phone.integer(game, "nowComLv"));
  }

  /** Presses the keys all at once, just after the game has taken its key for this tick. */
  private void burst(int[] actions) throws Exception {
    // A change in drawTimer marks a new tick; the 5 ms wait lets the game take that tick's key
    // first, so the whole burst waits for the next tick. Keys are pressed only, never released.
    int tick = Phone.integer(game, "drawTimer");
    Phone.waitFor(() -> Phone.integer(game, "drawTimer") != tick);
    Phone.sleep(5);
    for (int a : actions) {
      game.keyPressed(game.getKeyCode(a));
    }
  }

  @Test
  public void aHeldArrowKeepsMovingTheAimUntilReleased() throws Exception {
    Phone.open(1, Phone.COUPLE);
    Phone.startGame();
    Phone.key(Canvas.FIRE);
    Phone.waitMode(Phone.SETDIR);
    int[] aim = ((int[][]) Phone.get(game, "csrx"))[0];
    aim[0] = 50 * PX;
    DeviceControl keys = DeviceControl.getDefaultDeviceControl();
    JLabel window = new JLabel();
    // The key goes through DeviceControl, as from a keyboard, so holding it repeats. In one second
    // the aim must fall from 50 to below 45 pixels, then stay put after release.
    keys.dispatchKeyEvent(new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT,
        KeyEvent.CHAR_UNDEFINED));
    Phone.sleep(1000);
    keys.dispatchKeyEvent(new KeyEvent(window, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_LEFT,
        KeyEvent.CHAR_UNDEFINED));
    Phone.sleep(100);
    int x = aim[0];
    assertTrue(x < 45 * PX);
    Phone.sleep(300);
    assertEquals(x, aim[0]);
  }

  @Test
  public void softKeysCarryOnlyTheCommandsTheScreenShows() throws Exception {
    Phone.open(3, Phone.OPTION);
    // cmdShot does nothing in OPTION, and cmdMenu does nothing in SETDIR. cmdMode goes on from
    // SETDIR to SETPOW, and cmdShot shoots from there.
    Phone.soft("cmdShot");
    Phone.sleep(200);
    assertEquals(Phone.OPTION, Phone.mode());
    Phone.soft("cmdMenu");
    Phone.waitMode(Phone.SELECT);

    Phone.open(1, Phone.COUPLE);
    Phone.startGame();
    Phone.key(Canvas.FIRE);
    Phone.waitMode(Phone.SETDIR);
    Phone.soft("cmdMenu");
    Phone.sleep(200);
    assertEquals(Phone.SETDIR, Phone.mode());
    Phone.soft("cmdMode");
    Phone.waitMode(Phone.SETPOW);
    Phone.soft("cmdShot");
    Phone.waitMode(Phone.MOVING);
  }

  @Test
  public void aMissingOrDamagedRecordStartsFromTheDefaults() throws Exception {
    RecordStore.deleteRecordStore("JNineBallData");
    JNineBallMain fresh = new JNineBallMain(176, 176);
    Phone.call(fresh, "loadScore");
    assertEquals(1, Phone.integer(fresh, "maxComLv"));

    RecordStore store = RecordStore.openRecordStore("JNineBallData", true);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Each value here is the opposite of its default, so seeing sound on, vibration off and level
    // 1 shows this record was not used.
    out.writeBoolean(false);
    out.writeBoolean(true);
    out.writeBoolean(false);
    out.writeLong(0);
    store.addRecord(bytes.toByteArray(), 0, bytes.size());
    store.closeRecordStore();
    Phone.call(fresh, "loadScore");
    assertTrue((Boolean) Phone.get(fresh, "optSnd"));
    assertFalse((Boolean) Phone.get(fresh, "optVib"));
    assertEquals(1, Phone.integer(fresh, "maxComLv"));
    // The running game writes a proper record again for later tests.
    Phone.call(game, "saveScore");
  }

  @Test
  public void theLoaderKeepsAHeaderFromTheSharedBuffer() throws Exception {
    InputStream jah = getClass().getResourceAsStream("JNineBall.jah");
    byte[] head = new byte[4];
    jah.read(head);
    // Bytes 2 and 3 of the header are the big-endian length: for example, 0x01 and 0x2C give 256 +
    // 44 = 300.
    int length = ((head[2] & 0xff) << 8) + (head[3] & 0xff);
    byte[] png = new byte[length];
    jah.read(png);
    ByteArrayOutputStream packed = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(packed);
    // The first short of each header is how many bytes to keep from the start of the shared
    // buffer, and the second is how many to read. The second image keeps the PNG's first 16 bytes
    // from bin and reads the rest, so it must decode to the same 1-pixel-wide image.
    out.writeShort(0);
    out.writeShort(length);
    out.write(png);
    out.writeShort(16);
    out.writeShort(length - 16);
    out.write(png, 16, length - 16);
    // The third item keeps 4 bytes from bin and reads 2 more, giving 6 bytes: sound[3] is png[3],
    // and sound[5] is 8.
    out.writeShort(4);
    out.writeShort(2);
    out.write(new byte[] {7, 8});
    InputStream in = new ByteArrayInputStream(packed.toByteArray());

    JNineBallRes res = new JNineBallRes();
    byte[] bin = new byte[2400];
    assertNotNull((Image) Phone.call(res, "readImgGjamh", in, bin));
    assertEquals(1, ((Image) Phone.call(res, "readImgGjamh", in, bin)).getWidth());
    byte[] sound = (byte[]) Phone.call(res, "readBinGjamh", in, bin);
    assertEquals(6, sound.length);
    assertEquals(png[3], sound[3]);
    assertEquals(8, sound[5]);
  }
}
