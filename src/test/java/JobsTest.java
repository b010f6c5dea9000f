/*
 * Plays the game through Phone, which starts one emulated MIDlet that every test shares; @Before
 * brings it back to the mode menu, so each test starts in SELECT with whatever settings earlier
 * tests left behind. Tests press keys and soft keys, poll gameMode, and read or set the game's
 * private fields by name through reflection. A renamed field in JNineBallMain therefore fails only
 * when the test runs. Arrays read this way are the game's own, so later reads see its changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.gcjsp.v10.system.device.DeviceControl;

/** One test for each job in JOBS.md, played on the running MIDlet as a player plays it. */
public class JobsTest {

  private JNineBallMain game;

  @Before
  public void startPhone() throws Exception {
    game = Phone.start();
    Phone.toMenu();
  }

  private static boolean playing(int track) {
    return JNineBallRes.pTrack[track].getState() == 2;
  }

  /**
   * The tests treat device 4 as vibration and 5 as the backlight, as the setVibration and
   * setBackLight calls below show.
   */
  private static boolean device(int device) {
    return DeviceControl.getDefaultDeviceControl().getDeviceState(device) == 1;
  }

  @Test
  public void startLoadsEveryResourceAndTheTitlePlaysItsMusic() throws Exception {
    // 35 is the 20 images plus the 15 binary resources checked below.
    assertEquals(35, GmodeLogo2.getCounter());
    for (int i = 0; i < 20; i++) {
      assertNotNull(JNineBallRes.img[i]);
    }
    for (int i = 0; i < 15; i++) {
      assertNotNull(JNineBallRes.ph[i]);
    }
    // Every track is stopped first, so playing(0) can only be true if entering the title starts
    // the music again; the sleep gives the game's thread time to do so.
    JNineBallRes.stopTrackAll();
    Phone.call(game, "setGameMode", Phone.TITLE);
    Phone.waitMode(Phone.TITLE);
    Phone.sleep(100);
    assertTrue(playing(0));
  }

  @Test
  public void resourcesHandedOverInShortPiecesLoadWhole() throws Exception {
    JNineBallRes res = new JNineBallRes();
    InputStream whole = JNineBallRes.class.getResourceAsStream("JNineBall.jah");
    // This stream returns at most 5 bytes per read, so the reader must keep reading until it has
    // an item's full length.
    InputStream pieces = new FilterInputStream(
        JNineBallRes.class.getResourceAsStream("JNineBall.jah")) {
      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, Math.min(len, 5));
      }
    };
    // The two streams are read alternately, each keeping its own position, and each item must
    // match the one read from the whole stream.
    for (int i = 0; i < 20; i++) {
      Image a = (Image) Phone.call(res, "readImgGjamh", whole, new byte[2400]);
      Image b = (Image) Phone.call(res, "readImgGjamh", pieces, new byte[2400]);
      assertEquals(a.getWidth(), b.getWidth());
    }
    for (int i = 0; i < 15; i++) {
      assertArrayEquals((byte[]) Phone.call(res, "readBinGjamh", whole, new byte[2400]),
          (byte[]) Phone.call(res, "readBinGjamh", pieces, new byte[2400]));
    }
    // End of stream after all 35 items shows the short reads used exactly the whole data, neither
    // more nor less.
    assertEquals(-1, pieces.read());
  }

  @Test
  public void anyKeyLeavesTheTitleAndTheMenuOpensEachModeAndMenuComesBack() throws Exception {
    Phone.call(game, "setGameMode", Phone.TITLE);
    Phone.waitMode(Phone.TITLE);
    // KEY_NUM0 stands for any key on the title screen.
    Phone.key(Canvas.KEY_NUM0);
    Phone.waitMode(Phone.SELECT);
    // The cursor is set to 0 so the keys have a known effect: UP wraps to 4, the last of the five
    // modes, and two DOWNs go 4, 0, 1.
    Phone.set(game, "playMode", 0);
    Phone.key(Canvas.UP);
    assertEquals(4, Phone.integer(game, "playMode"));
    Phone.key(Canvas.DOWN);
    Phone.key(Canvas.DOWN);
    assertEquals(1, Phone.integer(game, "playMode"));
    // The screens are in playMode order, since open(i, ...) sets playMode to i.
    int[] screens = {Phone.SINGLE, Phone.COUPLE, Phone.TRIAL, Phone.OPTION, Phone.RECORD};
    for (int i = 0; i < screens.length; i++) {
      Phone.open(i, screens[i]);
      Phone.soft("cmdMenu");
      Phone.waitMode(Phone.SELECT);
    }
  }

  @Test
  public void optionsSwitchSoundVibrationAndBacklightAndLeavingSavesThem() throws Exception {
    Phone.open(3, Phone.OPTION);
    // The cursor starts on sound, and LEFT turns it off, which must also stop every track.
    Phone.key(Canvas.LEFT);
    assertFalse((Boolean) Phone.get(game, "optSnd"));
    for (int t = 0; t < JNineBallRes.MAX_TRACK; t++) {
      assertFalse(playing(t));
    }
    // RIGHT turns sound back on, and DOWN moves to vibration; optVib is forced off so RIGHT has a
    // known result and the device starts vibrating.
    Phone.key(Canvas.RIGHT);
    Phone.key(Canvas.DOWN);
    Phone.set(game, "optVib", false);
    Phone.key(Canvas.RIGHT);
    Phone.waitFor(() -> device(4));
    // DOWN moves to the backlight, and LEFT turns it off.
    Phone.key(Canvas.DOWN);
    Phone.key(Canvas.LEFT);
    assertFalse(device(5));
    Phone.soft("cmdMenu");
    Phone.waitMode(Phone.SELECT);
    // Leaving by the menu soft key saves. Record 1 starts with sound on, vibration on and
    // backlight off, so the first three bytes are 1, 1, 0.
    RecordStore store = RecordStore.openRecordStore("JNineBallData", false);
    byte[] saved = store.getRecord(1);
    store.closeRecordStore();
    assertArrayEquals(new byte[] {1, 1, 0}, new byte[] {saved[0], saved[1], saved[2]});
    Phone.open(3, Phone.OPTION);
    Phone.key(Canvas.UP);
    Phone.key(Canvas.RIGHT);
    // The backlight is on again, so later tests do not run with it off.
    assertTrue(device(5));
  }

  @Test
  public void recordsShowTheRunningPlayTime() throws Exception {
    // startTime is moved back 1 h 2 min 3 s, that is 3723 s or 3,723,000 ms. The record screen
    // must split the elapsed time into 1, 2 and 3; the short sleep keeps the seconds at 3.
    Phone.set(game, "startTime", System.currentTimeMillis() - ((1 * 60 + 2) * 60 + 3) * 1000L);
    Phone.open(4, Phone.RECORD);
    Phone.sleep(100);
    assertEquals(1, Phone.integer(game, "playTimeH"));
    assertEquals(2, Phone.integer(game, "playTimeM"));
    assertEquals(3, Phone.integer(game, "playTimeS"));
  }

  @Test
  public void aWonSingleMatchRaisesTheLevelWithinTheHighestReached() throws Exception {
    // The level cursor never goes above maxComLv or below 1: UP gives 2, and two DOWNs stop at 1.
    Phone.set(game, "maxComLv", 2);
    Phone.open(0, Phone.SINGLE);
    Phone.key(Canvas.UP);
    assertEquals(2, Phone.integer(game, "nowComLv"));
    Phone.key(Canvas.DOWN);
    Phone.key(Canvas.DOWN);
    assertEquals(1, Phone.integer(game, "nowComLv"));
    Phone.key(Canvas.UP);
    Phone.startGame();
    // The level chosen on the screen becomes the computer's level for the match.
    assertEquals(2, Phone.integer(game, "ComLvl"));
    Phone.winMatch();
    // Winning raises the current level and the highest reached together, from 2 to 3.
    assertEquals(3, Phone.integer(game, "nowComLv"));
    assertEquals(3, Phone.integer(game, "maxComLv"));
  }

  @Test
  public void aCoupleMatchEndsInTheNextGamePrompt() throws Exception {
    Phone.open(1, Phone.COUPLE);
    Phone.startGame();
    Phone.winMatch();
    // FIRE on the prompt starts a new match, so WinNum[0] must be back to 0. Later, DOWN and FIRE
    // pick the other choice, which leads back to the menu.
    Phone.key(Canvas.FIRE);
    Phone.waitMode(Phone.STARTGAME);
    Phone.key(Canvas.FIRE);
    Phone.waitMode(Phone.SETPOS);
    assertEquals(0, Phone.ints(game, "WinNum")[0]);
    Phone.winMatch();
    Phone.key(Canvas.DOWN);
    Phone.key(Canvas.FIRE);
    Phone.waitMode(Phone.SELECT);
  }

  @Test
  public void aTrialCountsItsPlaysAndWins() throws Exception {
    // The counters are the game's live arrays, so plays[2] and wins[2] show its updates without
    // being read again. Three UPs give trial level 3, and DOWN gives 2, which is index 2.
    int[] plays = Phone.ints(game, "trialPlayCnt");
    int[] wins = Phone.ints(game, "trialWinCnt");
    int played = plays[2];
    int won = wins[2];
    Phone.open(2, Phone.TRIAL);
    Phone.key(Canvas.UP);
    Phone.key(Canvas.UP);
    Phone.key(Canvas.UP);
    assertEquals(3, Phone.integer(game, "trialLv"));
    Phone.key(Canvas.DOWN);
    Phone.startGame();
    assertEquals(played + 1, plays[2]);
    assertEquals(66, Phone.integer(game, "ComLvl"));
    Phone.winMatch();
    assertEquals(won + 1, wins[2]);
  }

  @Test
  public void aShotIsPlacedAimedPoweredSpunAndShot() throws Exception {
    Phone.open(1, Phone.COUPLE);
    Phone.startGame();
    int[] bx = Phone.ints(game, "bx");
    int[] by = Phone.ints(game, "by");
    int x = bx[0];
    // Positions are fixed point with PX per pixel. In SETPOS the test expects the cue ball at y =
    // 83 pixels after UP, and further left after LEFT.
    Phone.key(Canvas.UP);
    Phone.key(Canvas.LEFT);
    assertEquals(83 * Phone.PX, by[0]);
    assertTrue(bx[0] < x);
    int[][] csrx = (int[][]) Phone.get(game, "csrx");
    int[][] csry = (int[][]) Phone.get(game, "csry");
    Phone.key(Canvas.FIRE);
    Phone.waitMode(Phone.SETDIR);
    // The aim x is set to 0 so LEFT must be held at that edge.
    csrx[0][0] = 0;
    Phone.key(Canvas.LEFT);
    assertEquals(0, csrx[0][0]);
    Phone.soft("cmdMode");
    Phone.waitMode(Phone.SETPOW);
    // The power is set to 100 pixels: UP must not raise it, and DOWN lowers it by exactly one
    // pixel, to 99.
    csry[0][1] = 100 * Phone.PX;
    Phone.key(Canvas.UP);
    assertEquals(100 * Phone.PX, csry[0][1]);
    Phone.key(Canvas.DOWN);
    assertEquals(99 * Phone.PX, csry[0][1]);
    Phone.key(Canvas.FIRE);
    Phone.waitMode(Phone.SETPOINT);
    // Three RIGHTs in SETPOINT must leave the spin point at 4 pixels; KEY_NUM3 then goes back to
    // placing the cue ball.
    Phone.key(Canvas.RIGHT);
    Phone.key(Canvas.RIGHT);
    Phone.key(Canvas.RIGHT);
    assertEquals(4 * Phone.PX, csrx[0][2]);
    Phone.key(Canvas.KEY_NUM3);
    Phone.waitMode(Phone.SETPOS);
    // The aim is put on ball 1, and cmdShot shoots straight from SETPOS.
    csrx[0][0] = bx[1];
    csry[0][0] = by[1];
    Phone.soft("cmdShot");
    Phone.waitMode(Phone.MOVING);
  }

  @Test
  public void theBreakScattersTheRackAndTheBallsComeToRest() throws Exception {
    Phone.open(1, Phone.COUPLE);
    Phone.startGame();
    int[] bx = Phone.ints(game, "bx");
    int[] by = Phone.ints(game, "by");
    int[] x = bx.clone();
    int[] y = by.clone();
    Phone.key(Canvas.KEY_NUM1);
    Phone.waitMode(Phone.MOVING);
    // After the break, play goes either to aiming or, after a foul, to placing the cue ball.
    Phone.waitFor(() -> Phone.mode() == Phone.SETDIR || Phone.mode() == Phone.SETPOS);
    assertFalse((Boolean) Phone.get(game, "breakFlg"));
    int moved = 0;
    for (int i = 1; i < 10; i++) {
      // Counts object balls 1 to 9 that left their rack spot; at least 3 must have moved.
      moved += bx[i] != x[i] || by[i] != y[i] ? 1 : 0;
    }
    assertTrue(moved >= 3);
    int[] bvx = Phone.ints(game, "bvx");
    // All x speeds at zero show that the balls have come to rest.
    for (int i = 0; i < 10; i++) {
      assertEquals(0, bvx[i]);
    }
  }

  @Test
  public void theComputerPlacesTheCueBallAfterAFoulAndShoots() throws Exception {
    Phone.set(game, "maxComLv", 1);
    Phone.open(0, Phone.SINGLE);
    Phone.startGame();
    // With breakFlg cleared, the shot is not taken as a break; the test expects this aim and power
    // to end in a foul that hands the computer the cue ball.
    Phone.set(game, "breakFlg", false);
    Phone.aim(27, 110, 10);
    Phone.key(Canvas.KEY_NUM1);
    final int[] bx = Phone.ints(game, "bx");
    final int[] before = new int[1];
    // Keeps the cue ball's x from the last poll while the human's shot moves, so it can be
    // compared with the computer's placement.
    Phone.waitFor(() -> {
      if (Phone.mode() == Phone.MOVING) {
        before[0] = bx[0];
      }
      return Phone.mode() == Phone.COMTHINK;
    });
    // Player 1 is the computer, both while thinking and during its own shot; bxBK[0] must differ
    // from where the human's shot left the cue ball.
    assertEquals(1, Phone.integer(game, "Player"));
    Phone.waitMode(Phone.MOVING);
    assertEquals(1, Phone.integer(game, "Player"));
    assertNotEquals(before[0], Phone.ints(game, "bxBK")[0]);
  }

  @Test
  public void starAndPoundSwitchSoundAndVibrationOnAnyScreen() throws Exception {
    boolean sound = (Boolean) Phone.get(game, "optSnd");
    boolean vibration = (Boolean) Phone.get(game, "optVib");
    Phone.key(Canvas.KEY_STAR);
    assertEquals(!sound, Phone.get(game, "optSnd"));
    // A positive sndStateDisp or vibStateDisp means a notice of the change is on screen.
    assertTrue(Phone.integer(game, "sndStateDisp") > 0);
    Phone.key(Canvas.KEY_POUND);
    assertEquals(!vibration, Phone.get(game, "optVib"));
    assertTrue(Phone.integer(game, "vibStateDisp") > 0);
    // Pressing both keys again restores the starting settings for later tests; only sound is
    // checked.
    Phone.key(Canvas.KEY_STAR);
    Phone.key(Canvas.KEY_POUND);
    assertEquals(sound, Phone.get(game, "optSnd"));
  }

  @Test
  public void recordsAreSavedAndReadBackAtTheNextStart() throws Exception {
    Phone.set(game, "maxComLv", 42);
    Phone.ints(game, "trialPlayCnt")[3] = 7;
    Phone.ints(game, "trialWinCnt")[3] = 5;
    Phone.set(game, "optLight", false);
    Phone.open(4, Phone.RECORD);
    // Going back to the menu from the record screen saves; a fresh JNineBallMain then reads the
    // saved values through loadScore.
    Phone.toMenu();
    JNineBallMain next = new JNineBallMain(176, 176);
    Phone.call(next, "loadScore");
    assertEquals(42, Phone.integer(next, "maxComLv"));
    assertEquals(7, Phone.ints(next, "trialPlayCnt")[3]);
    assertEquals(5, Phone.ints(next, "trialWinCnt")[3]);
    assertFalse((Boolean) Phone.get(next, "optLight"));
    // The shared game gets its backlight back on for later tests.
    Phone.set(game, "optLight", true);
  }

  @Test
  public void pauseStopsVibrationAndPlayTimeAndResumeRestoresTheBacklight() throws Exception {
    // Vibration runs for 5000 ms, so pauseApp must stop it rather than let it end by itself.
    GmodeDeviceJ.setVibration(5000);
    Phone.waitFor(() -> device(4));
    Phone.set(game, "optLight", true);
    long start = (Long) Phone.get(game, "startTime");
    MIDletBridge.getMIDletAccess().pauseApp();
    assertFalse(device(4));
    // The backlight is turned off during the pause; startApp must turn it back on because optLight
    // is true.
    GmodeDeviceJ.setBackLight(false);
    Phone.sleep(500);
    MIDletBridge.getMIDletAccess().startApp();
    assertTrue(device(5));
    // startTime moves forward by at least the 500 ms pause, so paused time is not counted as play
    // time.
    assertTrue((Long) Phone.get(game, "startTime") - start >= 500);

    // While loading, before the game exists, a pause has the loading screen drawn anew.
    Object midlet = MIDletBridge.getCurrentMIDlet();
    Graphics g = Image.createImage(176, 176).getGraphics();
    // The first draw at 35 of 35 settles the screen; a second is expected to return 0. With the
    // MIDlet's game set to null, as while loading, a pause must make the next draw return 1; the
    // field is restored right after.
    GmodeLogo2.draw(g, 35, 35);
    assertEquals(0, GmodeLogo2.draw(g, 35, 35));
    Phone.set(midlet, "game", null);
    MIDletBridge.getMIDletAccess().pauseApp();
    Phone.set(midlet, "game", game);
    assertEquals(1, GmodeLogo2.draw(g, 35, 35));
  }
}
