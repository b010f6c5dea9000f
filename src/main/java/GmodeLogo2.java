/*
 * Draws the loading screen: the GmodeLogo logo plus a progress bar, redrawn only when the count
 * changes. It also provides helpers that blank the whole virtual screen. The first draw() call
 * records the Graphics translation in def_offset_x/y, and clear() and clear2() restore that
 * translation after painting, so draw() must have run once before them. Progress comes from set()
 * or setCounter(), which mark the bar for redrawing. draw() returns 1 whenever it painted
 * anything.
 */
import com.gcjsp.v10.graphics.sprite.SpriteCanvas;

import javax.microedition.lcdui.Graphics;

public class GmodeLogo2 extends GmodeLogo {

  private static int init_flag = 0;
  private static int loading_mode = 0;
  public static int def_offset_x;
  public static int def_offset_y;
  private static int redraw_flag;

  // 画面全体を塗り潰す
  public static void clear(Graphics g) {
    int x = g.getClipX();
    int y = g.getClipY();
    int w = g.getClipWidth();
    int h = g.getClipHeight();

    // Moves the translation back to the origin so the black fill covers the whole virtual screen.
    // Afterwards the saved offsets and the caller's clip are put back.
    g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
    g.setClip(0, 0, PlatformJ.vScreenW, PlatformJ.vScreenH);
    g.setColor(0);
    g.fillRect(0, 0, PlatformJ.vScreenW, PlatformJ.vScreenH);
    g.translate(def_offset_x - g.getTranslateX(), def_offset_y - g.getTranslateY());
    g.setClip(x, y, w, h);
  }

  public static void clear0(Graphics g) {
    g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
    g.setClip(0, 0, PlatformJ.vScreenW, PlatformJ.vScreenH);
    g.setColor(0);
    g.fillRect(0, 0, PlatformJ.vScreenW, PlatformJ.vScreenH);
    // Unlike clear(), this leaves the translation at the platform offsets and the clip at full
    // screen instead of restoring the previous state.
    g.translate(PlatformJ.vOffsetW - g.getTranslateX(), PlatformJ.vOffsetH - g.getTranslateY());
    g.setClip(0, 0, PlatformJ.vScreenW, PlatformJ.vScreenH);
  }

  public static void clear2(Graphics g, SpriteCanvas sc) {
    int x = g.getClipX();
    int y = g.getClipY();
    int w = g.getClipWidth();
    int h = g.getClipHeight();

    g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
    g.setClip(0, 0, PlatformJ.vScreenW, PlatformJ.vScreenH);
    g.setColor(0);
    g.fillRect(0, 0, PlatformJ.vScreenW, PlatformJ.vScreenH);
    sc.copyArea(0, 0, PlatformJ.vScreenW, PlatformJ.vScreenH, 0, 0);
    // On short screens the frame buffer is centred around a 120-pixel-high area. For example,
    // vScreenH 126 shifts it down by (126-120)/2 = 3.
    if (PlatformJ.vScreenH <= 130) {
      sc.drawFrameBuffer(PlatformJ.vOffsetW,
          PlatformJ.vOffsetH + (PlatformJ.vScreenH -120) / 2);
    } else {
      sc.drawFrameBuffer(PlatformJ.vOffsetW, PlatformJ.vOffsetH);
    }
    g.translate(def_offset_x - g.getTranslateX(), def_offset_y - g.getTranslateY());
    g.setClip(x, y, w, h);
  }

  public static int draw(Graphics g, int now, int max) {
    int flag = 0;

    // Runs only once: it captures the caller's translation and resets drawnLogo so the logo is
    // painted on the first call.
    if (init_flag == 0) {
      def_offset_x = g.getTranslateX();
      def_offset_y = g.getTranslateY();
      setSize(PlatformJ.vScreenW, PlatformJ.vScreenH);
      drawnLogo = false;
      init_flag = 1;
    }

    set(now, max);
    if (drawnLogo && drawnProgressBar) {
      g.translate(PlatformJ.vOffsetW - g.getTranslateX(), PlatformJ.vOffsetH - g.getTranslateY());
    }

    if (!drawnLogo) {
      drawLogo(g, screenCenterX, screenCenterY);
      drawnLogo = true;
      flag = 1;
    }
    if (!drawnProgressBar) {
      drawnProgressBar = true;
      drawProgress(g);
      flag = 1;
    }
    return flag;
  }

  public static void draw(Graphics g) {
    draw(g, -1, -1);
  }

  public static void set(int now, int max) {
    // A value of -1 means "leave unchanged". The bar is marked dirty only when the current count
    // actually differs, so set(5, -1) repeated does not repaint.
    if (max != -1) {
      maxProgressCount = max;
    }
    if (now != -1) {
      if (nowProgressCount != now) {
        nowProgressCount = now;
        drawnProgressBar = false;
      }
    }
  }

  public static void resume() {
    setRedrawFlag(1);
    if (loading_mode == 1) {
      GmodeLogo.resume();
    }
  }

  public static void setRedrawFlag(int flag) {
    redraw_flag = flag;
  }

  public static int getRedrawFlag() {
    return redraw_flag;
  }

  public static void setCounter(int counter) {
    nowProgressCount = counter;
    drawnProgressBar = false;
  }

  public static int getCounter() {
    return nowProgressCount;
  }

  public static void drawLogo(Graphics g, int screenCenterX, int screenCenterY) {

    // Opens the clip to the full virtual screen before the base class draws, so an earlier
    // narrower clip cannot cut off the logo.
    g.setClip(0, 0, PlatformJ.vScreenW, PlatformJ.vScreenH);
    GmodeLogo.drawLogo(g, screenCenterX, screenCenterY);
  }
}
