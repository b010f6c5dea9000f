/*
 * Runs a background thread that switches the vibrator on for queued millisecond durations and then
 * back off, restoring the backlight afterwards if it is enabled. setVibration adds time to
 * vibTimeAdd under the class lock. run() polls, moves that pending time into vibTime and times it
 * against System.currentTimeMillis. Time queued while the vibrator is running extends the run
 * instead of starting a new one. The static helpers share the same DeviceControl and flags, so any
 * thread can queue, stop or toggle without holding the thread object.
 */
import com.gcjsp.v10.system.device.DeviceControl;

public class GmodeDeviceJ extends Thread{
  private static boolean backLightSw = false;
  private static int vibTime = 0;
  private static int vibTimeAdd = 0;
  private static final DeviceControl devCon = DeviceControl.getDefaultDeviceControl();

  /**
   * コンストラクタ.
   * @param bf バックライトをオンにするかオフにするか
   */
  public GmodeDeviceJ(boolean bf){
    vibTime = 0;
    vibTimeAdd = 0;
    setBackLight(bf);
  }

  /**
   * メインプログラム.
   */
  public void run(){
    boolean vibration = false;
    long startTime = 0;

    // Time queued before the thread starts is picked up at once, so a call to setVibration made
    // before start() is not lost.
    if (vibTimeAdd != 0) {
      // バイブレータ
      devCon.setDeviceActive(4, true);
      vibration = true;
      // The swap of pending time into vibTime is locked on the class, the same monitor the static
      // synchronized setters use, so a setVibration call cannot land between the read and the
      // reset.
      synchronized(GmodeDeviceJ.class) {
        vibTime = vibTimeAdd;
        vibTimeAdd = 0;
      }
      startTime = System.currentTimeMillis();
    }
    while(true){
      if (vibration) {
        // 現在動作中
        if (startTime + vibTime <= System.currentTimeMillis()) {
          // 終了時刻になった
          synchronized(GmodeDeviceJ.class) {
            // Chained durations run back to back without switching the vibrator off. For example,
            // 300 then 200 queued mid-run gives 300 ms then 200 ms more. Because stopVibration
            // zeroes vibTime, the next check sees the deadline as passed.
            if (vibTimeAdd > 0) {
              vibTime = vibTimeAdd;
              vibTimeAdd = 0;
              startTime = System.currentTimeMillis();
              continue;
            }
            else {
              vibTime = 0;
            }
          }
          devCon.setDeviceActive(4, false);
          if (backLightSw) {
            // バックライト
            devCon.setDeviceActive(5, true);
          }
        }
        else {
          yield();
          continue;
        }
      }
      else {
        yield();
      }
      // Vibration queued after the previous run ended starts a new run here. Otherwise the loop
      // idles with vibration false.
      if (vibTimeAdd != 0) {
        devCon.setDeviceActive(4, true);
        vibration = true;
        synchronized(GmodeDeviceJ.class) {
          vibTime = vibTimeAdd;
          vibTimeAdd = 0;
        }
        startTime = System.currentTimeMillis();
        continue;
      }
      else {
        vibration = false;
      }
    }
  }

  /**
   * バイブレーションをセット.
   * @param t バイブレーションの動作時間
   */
  public static synchronized void setVibration(int t) {
    // 加算
    vibTimeAdd += t;
  }

  /**
   * バイブレーション停止.
   */
  public static synchronized void stopVibration() {
    vibTime = 0;
    vibTimeAdd = 0;
    devCon.setDeviceActive(4, false);
  }

  /**
   * バックライトオンオフ
   * @param b バックライトオンオフ(true/false)
   */
  public static void setBackLight(boolean b){
    backLightSw = b;
    devCon.setDeviceActive(5, b);
  }

  /**
   * キー入力状態の取得
   * @return キーの入力状態
   */
  public static int getKeyState(){
    return devCon.getDeviceState(3);
  }
}
