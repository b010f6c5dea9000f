/*
 * Forms the base canvas for the game. It owns the frame buffer, the left and right soft-key
 * commands, a 32-slot key ring buffer, held-key repeat logic and a fallback exception screen. Key
 * presses and soft-key commands are turned into KEY_ codes and queued by addKeyBuf. Once per frame
 * setKeyState takes one queued code and combines it with the bitmask from GmodeDeviceJ.getKeyState
 * to produce keyTrig and keyTrigRep. run() calls initTimer, initProgram and mainProgram in that
 * order, and subclasses override the last two plus paintAll.
 */
import com.gcjsp.v10.graphics.sprite.SpriteCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 *<PRE>
 * Class GmodeSystemJC
 * @description Gmode用のベースクラス.
 * </PRE>
 */
public class GmodeSystemJC extends SpriteCanvas implements CommandListener,Runnable{

  /* KEYソフト処理 */
  private Command cmd_A=null;
  /**
   * cmd_A is the command shown on the left soft key and cmd_B the one on the right. commandAction
   * maps them to KEY_A and KEY_B.
   */
  private Command cmd_B=null;
  /* キーの状態を表す変数 */
  protected int keyStat;
  /**
   * keyTrig holds only a newly queued key for this frame. keyTrigRep also gets a key code on
   * auto-repeat frames of a held key.
   */
  protected int keyTrig;
  protected int keyTrigRep;
  protected int keyRepCnt = 0;
  /* 前キー状態 */
  private int prevKeyStat = 0;
  /*** 関数&変数 ***/
  private boolean softKeyEnable = false ;

  /**
   *コンストラクタ.
   * フレームバッファの作成
   */
  GmodeSystemJC(int sx,int sy){
    // The canvas is built 1x1 and the real drawing surface is the frame buffer sized sx by sy.
    super(1,1);
    createFrameBuffer(sx, sy);
    setCommandListener(this);
    softKeyEnable = false ;
  }

  /**
   * 右ソフトキーのセット
   * @param r 右ソフトキーのコマンド
   */
  synchronized void setSoftKeyR(Command r){
    // With two soft keys, passing the current left command makes setSoftKey take the branch that
    // replaces only the right one.
    if(PlatformJ.softKeyNum == 2) {
      setSoftKey(cmd_A,r);
    }
  }

  /**
   * 左ソフトキーのセット
   * @param l 左ソフトキーのコマンド
   */
  synchronized void setSoftKeyL(Command l){
    // With a single soft key, the left command occupies the only slot. softKeyEnable is cleared
    // during the swap so commandAction ignores events meanwhile.
    if(PlatformJ.softKeyNum == 1) {
      softKeyEnable = false ;
      if(cmd_A != null){
        removeCommand(cmd_A);
      }
      cmd_A = l;
      if(cmd_A != null){
        addCommand(cmd_A);
      }
      softKeyEnable = true ;
    } else {
      setSoftKey(l,cmd_B);
    }
  }

  /**
   * ソフトキーの登録.
   * @param l 左ソフトキーのコマンド
   * @param r 右ソフトキーのコマンド
   */
  synchronized void setSoftKey(Command l,Command r){

    softKeyEnable = false ;
    if(PlatformJ.softKeyNum == 1) {
      if(cmd_A != null){
        removeCommand(cmd_A);
      }
      cmd_A = l;
      if(cmd_A != null){
        addCommand(cmd_A);
      }
    } else if(PlatformJ.softKeyNum == 2) {
      // If the left command is unchanged, only the right is replaced. Otherwise both are removed
      // and re-added left first, which keeps the add order the same on every change.
      if( l == cmd_A){
        if(cmd_B != null){
          removeCommand(cmd_B);
        }
        cmd_B = r;
        if(cmd_B != null){
          addCommand(cmd_B);
        }
      } else {
        if(cmd_B != null){
          removeCommand(cmd_B);
        }
         if(cmd_A != null){
          removeCommand(cmd_A);
       }
        cmd_B = r;
        cmd_A = l;
        if(cmd_A != null){
          addCommand(cmd_A);
        }
        if(cmd_B != null){
          addCommand(cmd_B);
        }
      }
    }
    softKeyEnable = true ;
  }

  /**
   * 左ソフトキーのクリア.
   */
  synchronized void clearSoftKeyL(){
    softKeyEnable = false ;
    if(cmd_A != null){
      removeCommand(cmd_A);
      cmd_A = null;
    }
    softKeyEnable = true ;
  }

  /**
   * 右ソフトキーのクリア.
   */
  synchronized void clearSoftKeyR(){
    softKeyEnable = false ;
    if(cmd_B != null){
      removeCommand(cmd_B);
      cmd_B = null;
    }
    softKeyEnable = true ;
  }

  /**
   * ソフトキーのクリア.
   */
  synchronized void clearSoftKey(){
    softKeyEnable = false ;
    if(cmd_B != null){
      removeCommand(cmd_B);
    }
    if(cmd_A != null){
      removeCommand(cmd_A);
    }
    cmd_A = null;
    cmd_B = null;
    softKeyEnable = true ;
  }

  /* 以下key処理 */
  /**
   * コマンドイベントの処理.
   */
  public void commandAction(Command c,Displayable d){
    // Command events arriving while a soft-key swap is in progress are dropped rather than queued.
    if(softKeyEnable == false){ return; }
    if( c == cmd_A ){ addKeyBuf(KEY_A); }
    if( c == cmd_B ){ addKeyBuf(KEY_B); }
  }

  /**
   * アプリのリスタート処理.
   */
  void restartApp(){ }

  /**
   * アプリのストップ処理.
   */
  void interruptApp(){ }

  /*** 以下ゲームプログラム ***/
  /**
   * メインカウンタの初期化.
   */
  int mainCount = 0;
  private void initTimer(){
    mainCount = 0;
  }

  /**
   * プログラムの初期化.
   */
  public void initProgram() { }

  /**
   * スレッドをスタートさせる.
   */
  public void run(){
    initTimer();    /* TIMER初期化.. */
    initProgram();
    mainProgram();
  }

  /**
   * 例外処理.
   */
  static String excep;
  static String remark;
  static boolean exceptFlag = false;
  /**
   * Never returns: it stores the message and repaints forever, and paint() then shows
   * drawExceptionDemo instead of the game.
   */
  void drawException(Exception e,String str){
    excep = " "+e;
    exceptFlag = true;
    remark = str;
    while(true){
      repaint();
      serviceRepaints();
    }
  }

  void drawExceptionDemo(Graphics g){
    g.setColor( COL_BLACK );
    g.fillRect(0, 0, PlatformJ.vScreenW, PlatformJ.vScreenH);
    g.setColor( COL_YELLOW );
    // The title blinks: bit 0x10 flips every 16 counts, and because mainCount grows by 2 per paint
    // it flips every 8 paints.
    if((mainCount&0x10) != 0){
      g.drawString("EXCEPTION!",30,20,Graphics.TOP | Graphics.LEFT );
    }
    // The text scrolls left from x=120. With a 10-character message the period is 120+60 = 180, so
    // x runs from 120 down to -58 before wrapping. The remark line below scrolls rightward from
    // x=-120.
    g.drawString(excep,120-(mainCount%(120+excep.length()*6)),40,Graphics.TOP | Graphics.LEFT );
    g.drawString(remark,-120+(mainCount%(120+remark.length()*6)),60,Graphics.TOP | Graphics.LEFT );
    mainCount += 2;
  }

  protected void paint(Graphics g) {
    if(exceptFlag){
      drawExceptionDemo(g);
      return;
    }
    paintAll(g);
  }

  /**
   * メインルーチン
   * 継承クラスで実装する.
   */
  public void mainProgram(){ }

  /**
   * 描画ルーチン
   * 継承クラスで実装する.
   */
  public void paintAll(Graphics g){ }

  /* call backs from the MIDP canvas. */
  /**
   * キー押下.
   */
  protected synchronized void keyPressed(int keyCode) {
    addKeyBuf(getKeyNumber(keyCode));
  }

  /**
   * キー解放.
   */
  protected synchronized void keyReleased(int keyCode){ }

  /**
   * キーリピート.
   */
  protected synchronized void keyRepeated(int keyCode){ }

  /**
   * キーコード->ゲームキーNo 変換.
   * @param  im 変換するゲームキーコード
   * @return    変換後のゲームキーNo
   */
  private int getKeyNumber(int im){
    int key = 0;
    int keyNumber = 0;
    // The game action is mapped first. The numeric-key switch then overrides it when keyCode is a
    // digit, star or pound. Unmatched codes stay 0, which equals KEY_ERROR.
    key = getGameAction(im);
    switch(key){
      case UP:
        keyNumber = KEY_UP;
        break;
      case DOWN:
        keyNumber = KEY_DOWN;
        break;
      case LEFT:
        keyNumber = KEY_LEFT;
        break;
      case RIGHT:
        keyNumber = KEY_RIGHT;
        break;
      case FIRE:
        keyNumber = KEY_FIRE;
        break;
      case GAME_A:
        keyNumber = KEY_A;
        break;
      case GAME_B:
        keyNumber = KEY_B;
        break;
      case GAME_C:
        keyNumber = KEY_C;
        break;
      case GAME_D:
        keyNumber = KEY_D;
        break;
    }

    switch(im){
      case KEY_NUM0:
        keyNumber = KEY_0;
        break;
      case KEY_NUM1:
        keyNumber = KEY_1;
        break;
      case KEY_NUM2:
        keyNumber = KEY_2;
        break;
      case KEY_NUM3:
        keyNumber = KEY_3;
        break;
      case KEY_NUM4:
        keyNumber = KEY_4;
        break;
      case KEY_NUM5:
        keyNumber = KEY_5;
        break;
      case KEY_NUM6:
        keyNumber = KEY_6;
        break;
      case KEY_NUM7:
        keyNumber = KEY_7;
        break;
      case KEY_NUM8:
        keyNumber = KEY_8;
        break;
      case KEY_NUM9:
        keyNumber = KEY_9;
        break;
      case KEY_STAR:
        keyNumber = KEY_S;
        break;
      case KEY_POUND:
        keyNumber = KEY_P;
        break;
    }
    return keyNumber;
  }

  /* キー入力の定数定義 */
  static final int KEY_ERROR 	= 0;
  /**
   * KEY_ values are the codes stored in the ring buffer. 0 (KEY_ERROR) doubles as "buffer empty".
   */
  static final int KEY_0 		= 1;
  static final int KEY_1 		= 2;
  static final int KEY_2 		= 3;
  static final int KEY_3 		= 4;
  static final int KEY_4 		= 5;
  static final int KEY_5 		= 6;
  static final int KEY_6 		= 7;
  static final int KEY_7 		= 8;
  static final int KEY_8 		= 9;
  static final int KEY_9 		= 10;
  static final int KEY_S 		= 11;
  static final int KEY_P 		= 12;
  static final int KEY_FIRE 	= 13;
  static final int KEY_LEFT 	= 14;
  static final int KEY_RIGHT 	= 15;
  static final int KEY_UP 		= 16;
  static final int KEY_DOWN 	= 17;
  static final int KEY_A 		= 18;
  static final int KEY_B 		= 19;
  static final int KEY_C 		= 20;
  static final int KEY_D 		= 21;
  /**
   * JKEY_ values are single-bit masks tested against the state word from GmodeDeviceJ.getKeyState
   * during repeat detection.
   */
  static final int JKEY_0 = 0x0001;
  static final int JKEY_1 = 0x0002;
  static final int JKEY_2 = 0x0004;
  static final int JKEY_3 = 0x0008;
  static final int JKEY_4 = 0x0010;
  static final int JKEY_5 = 0x0020;
  static final int JKEY_6 = 0x0040;
  static final int JKEY_7 = 0x0080;
  static final int JKEY_8 = 0x0100;
  static final int JKEY_9 = 0x0200;
  static final int JKEY_S = 0x0400;
  static final int JKEY_P = 0x0800;
  static final int JKEY_UP = 0x1000;
  static final int JKEY_LEFT = 0x2000;
  static final int JKEY_RIGHT = 0x4000;
  static final int JKEY_DOWN = 0x8000;
  static final int JKEY_FIRE = 0x10000;
  static final int JKEY_A = 0x20000;

  static final int JKEY_B = 0x40000;
  static final int JKEY_C = 0x80000;
  static final int JKEY_D = 0x100000;

  /*** 定数定義 ***/
  /* 色の定義 */
  static final int COL_BLACK = 0x000000;
  static final int COL_WHITE = 0xffffff;
  static final int COL_RED = 0xff0000;
  static final int COL_AQUA = 0x00ffff;
  static final int COL_BLUE = 0x0000ff;
  static final int COL_ORANGE = 0xff7f00;
  static final int COL_GREEN = 0x00ff00;
  static final int COL_PURPLE = 0xff00ff;
  static final int COL_YELLOW = 0xffff00;
  static final int COL_MAGENTA= 0x800080;
  static final int COL_CYAN = 0x008080;
  /*** key処理関数 ***/
  /* キーリングバッファ */
  static final int KEY_RINGBUFFER = 32;
  /**
   * Indices wrap by AND-ing with 31, which works because the buffer size 32 is a power of two.
   */
  static final int KEY_RINGBUFFER_AND = 31;
  static int[] keyBuffer = new int[KEY_RINGBUFFER];
  static int keyBufferTop = 0;
  static int keyBufferBottom = 0;

  /**
   * キーの押下状態を取得.
   * @return 押下されたキー
   */
  int getKey(){
    int key;
    // Equal top and bottom means empty. Otherwise one code is taken and top advances with wrap.
    if(keyBufferTop == keyBufferBottom){
      return(KEY_ERROR);
    }
    key = keyBuffer[keyBufferTop++];
    keyBufferTop = (keyBufferTop&KEY_RINGBUFFER_AND);
    return(key);
  }

  /**
   * キーのクリア.
   */
  void clearKey(){
    // Discards every queued key by moving the read index to the write index.
    keyBufferTop = keyBufferBottom;
  }

  /**
   * キーの登録.
   * @param key 実際のゲームキーコード
   */
  void addKeyBuf(int key){
    int bufRest;
    int top = keyBufferTop;
    top &= KEY_RINGBUFFER_AND;
    // bufRest counts the queued entries. For example, with top 30 and bottom 3, (3-30)&31 = 5. New
    // keys are stored only while fewer than 30 are queued, and extra presses are silently dropped.
    bufRest = ((keyBufferBottom-top)&KEY_RINGBUFFER_AND);
    if(bufRest < KEY_RINGBUFFER-2){
      keyBuffer[keyBufferBottom++] = key;
      keyBufferBottom = (keyBufferBottom&KEY_RINGBUFFER_AND);
    }
  }

  /**
   * キーの入力状態をセット(共通処理).
   * @param keyHolBaseTime キー押下状態になるまでの時間
   * @param keyHolRepTime キーを押しっぱなしにしたときの繰り返しの時間
   */
  protected void setKeyState(int keyHolBaseTime,int keyHolRepTime){
    int key;

    // Only one queued key is consumed per frame, so a burst of presses is spread over later
    // frames.
    key = getKey();
    keyStat = GmodeDeviceJ.getKeyState();
    keyTrigRep = 0;
    keyTrig = 0;

    if(key != KEY_ERROR){              /* キー入力 */
      keyTrigRep = key;
      keyTrig = key;
      keyRepCnt = 0;
    }
    else if(keyStat == 0 || keyStat != prevKeyStat){  /* 何も押されていないか状態が変化した */
      keyRepCnt = 0;        /* カウンタクリア */
    }
    else {                /* キーが押しっぱなし(リピート) */
      keyRepCnt++;
      // A repeat interval of 0 is treated as 1 to avoid a modulo by zero.
      if(keyHolRepTime == 0){ keyHolRepTime = 1; }
      // Repeats fire when the count reaches keyHolBaseTime and then every keyHolRepTime frames.
      // For example, base 10 and interval 3 fire at counts 10, 13, 16 and so on.
      if( (keyRepCnt>=keyHolBaseTime) && ((keyRepCnt-keyHolBaseTime)%keyHolRepTime)==0 ){
        // Each later test overwrites keyTrigRep, so when several keys are held the last one
        // checked wins. For example, UP plus FIRE yields KEY_FIRE.
        if((keyStat&JKEY_0)!=0){keyTrigRep = KEY_0;};
        if((keyStat&JKEY_1)!=0){keyTrigRep = KEY_1;};
        if((keyStat&JKEY_2)!=0){keyTrigRep = KEY_2;};
        if((keyStat&JKEY_3)!=0){keyTrigRep = KEY_3;};
        if((keyStat&JKEY_4)!=0){keyTrigRep = KEY_4;};
        if((keyStat&JKEY_5)!=0){keyTrigRep = KEY_5;};
        if((keyStat&JKEY_6)!=0){keyTrigRep = KEY_6;};
        if((keyStat&JKEY_7)!=0){keyTrigRep = KEY_7;};
        if((keyStat&JKEY_8)!=0){keyTrigRep = KEY_8;};
        if((keyStat&JKEY_9)!=0){keyTrigRep = KEY_9;};
        if((keyStat&JKEY_S)!=0){keyTrigRep = KEY_S;};
        if((keyStat&JKEY_P)!=0){keyTrigRep = KEY_P;};
        if((keyStat&JKEY_UP)!=0){keyTrigRep = KEY_UP;};
        if((keyStat&JKEY_LEFT)!=0){keyTrigRep = KEY_LEFT;};
        if((keyStat&JKEY_RIGHT)!=0){keyTrigRep = KEY_RIGHT;};
        if((keyStat&JKEY_DOWN)!=0){keyTrigRep = KEY_DOWN;};
        if((keyStat&JKEY_FIRE)!=0){ keyTrigRep = KEY_FIRE;};
        if((keyStat&JKEY_A)!=0){ keyTrigRep = KEY_A;};
        if((keyStat&JKEY_B)!=0){ keyTrigRep = KEY_B;};
        if((keyStat&JKEY_C)!=0){ keyTrigRep = KEY_C;};
        if((keyStat&JKEY_D)!=0){ keyTrigRep = KEY_D;};
      }
    }
    prevKeyStat = keyStat;
  }
}
