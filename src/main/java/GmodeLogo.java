/*
 * Draws the loading screen from shared static fields: setSize stores the screen centre that
 * drawLogo and drawProgress both measure from, so it must run before either is called.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base of the loading screen: the logo and a progress bar below the centre of the screen. The
 * logo's art is missing, so the logo is blank.
 */
public class GmodeLogo {

  public static boolean drawnLogo;
  public static boolean drawnProgressBar;
  public static int nowProgressCount;
  public static int maxProgressCount;
  public static int screenCenterX;
  public static int screenCenterY;

  public static void setSize(int w, int h) {
    screenCenterX = w / 2;
    screenCenterY = h / 2;
  }

  // A blank logo: the screen around (x, y) is cleared black.
  public static void drawLogo(Graphics g, int x, int y) {
    g.setColor(0);
    g.fillRect(x - screenCenterX, y - screenCenterY, screenCenterX * 2, screenCenterY * 2);
  }

  public static void drawProgress(Graphics g) {
    // The outline is half the screen wide, centred, 20 pixels below the centre. On a 176 by 176
    // screen the centre is (88, 88), so w = 88, x = 44 and y = 108.
    int w = screenCenterX;
    int x = screenCenterX - w / 2;
    int y = screenCenterY + 20;
    g.setColor(0xffffff);
    g.drawRect(x, y, w, 6);
    // No fill while maxProgressCount is 0, which would divide by zero. At 35 of 35 the fill is (88
    // - 3) * 35 / 35 = 85 pixels, inside the outline.
    if (maxProgressCount > 0) {
      g.fillRect(x + 2, y + 2, (w - 3) * nowProgressCount / maxProgressCount, 3);
    }
  }

  // The screen was lost: the logo and the bar are drawn again.
  public static void resume() {
    drawnLogo = false;
    drawnProgressBar = false;
  }
}
