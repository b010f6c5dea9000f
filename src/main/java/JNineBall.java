/*
 * Acts as the MIDlet entry point. A worker thread started from the constructor shows the resource
 * canvas and loads resources on it. It then drops that canvas and switches to JNineBallMain, which
 * runs on its own thread. Lifecycle calls forward pause and restart to the game once it exists,
 * and to GmodeLogo while loading is still in progress.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JNineBall extends MIDlet implements Runnable {

  // 制御用メンバ変数
  private JNineBallRes res = null;                // リソース用クラス
  private JNineBallMain game = null;              // ゲーム描画用クラス
  private Canvas canv = null;                     // 表示部分
  private boolean pausedFlag = false;             // サスペンド中

  // コンストラクタ
  public JNineBall() {

    new Thread(this).start();
  }

  // スレッド初期化
  public void run() {

    // リソースのクリエイト
    canv = res = new JNineBallRes();
    Display.getDisplay(this).setCurrent(canv);
    res.loadResources();

    // リソースの開放
    res = null;
    // The reference to the loader is dropped before the collection request so its resources can be
    // reclaimed before the game canvas is allocated.
    System.gc();

    // ゲームルーチンの初期化
    canv = game = new JNineBallMain(PlatformJ.vScreenW, PlatformJ.vScreenH);
    Display.getDisplay(this).setCurrent(canv);
    new Thread(game).start();
  }

  // 実行開始
  public void startApp() {

    Display.getDisplay(this).setCurrent(canv);
    // Restart work runs only after a pauseApp, not on the first start.
    if (this.pausedFlag) {
      this.pausedFlag = false;
      if (this.game != null) {
        this.game.restartApp();
      }
      else {
        GmodeLogo.resume();
      }
    }
  }

  // 実行休止
  public void pauseApp() {

    if (this.game != null) {
      this.game.interruptApp();
    }
    else {
      GmodeLogo.resume();
    }
    this.pausedFlag = true;
  }

  // 実行終了
  public void destroyApp(boolean unconditional) {

  }
}
