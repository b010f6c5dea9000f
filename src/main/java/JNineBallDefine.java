/********************************************************************

  ビリヤードGamePrgram 定数定義クラス

*********************************************************************/
public interface JNineBallDefine {

  /**パラメータの設定*/
  /* 以下は動作上のパラメータ設定 */
  final static int SLEEP_TIME = 40;    /* スレッドスリープタイム(40ms) */

  /**
   * Logical play-area size in pixels.
   */
  final static int SCREEN_W = 120;
  final static int SCREEN_H = 126;
  /**
   * RGB value 0x80B048 for the base green colour.
   */
  final static int colBaseGreen = 0x80b048;

  /*** コンソールデータ ***/
  final static String JAH_NAME = "JNineBall.jah";
  /**
   * Name under which game data is stored.
   */
  final static String REC_NAME = "JNineBallData";

  /*** LOAD関連 ***/
  final static int LOAD_BUFF_SIZE = 1200<<1;

  /**
   * Image indices run from 0 to 19. IMG_MAXNUM is their count, 20.
   */
  static final int IMG_GAME_DATA = 0;
  static final int IMG_GAME_FONT2 = 1;
  static final int IMG_HELP = 2;
  static final int IMG_NOTE_CHANGE = 3;
  static final int IMG_NOTE_FOUL = 4;
  static final int IMG_NOTE_FREE = 5;
  static final int IMG_NOTE_LOSE = 6;
  static final int IMG_NOTE_MISS = 7;
  static final int IMG_NOTE_OVER = 8;
  static final int IMG_NOTE_PLAY1 = 9;
  static final int IMG_NOTE_PLAY2 = 10;
  static final int IMG_NOTE_THINK = 11;
  static final int IMG_NOTE_WIN = 12;
  static final int IMG_OPTION = 13;
  static final int IMG_OPT_SWITCH = 14;
  static final int IMG_RECORD = 15;
  static final int IMG_STR_COUPLE = 16;
  static final int IMG_STR_SINGLE = 17;
  static final int IMG_STR_TRIAL = 18;
  static final int IMG_TITLE = 19;
  static final int IMG_MAXNUM = 20;
  /**
   * The low byte of these sound codes takes the values 0x00 through 0x0e, fifteen distinct values,
   * matching SND_MAXNUM. SND_SHOT and SND_HIT share low byte 0x05 and differ in the upper bits.
   */
  static final int SND_TITLE = 0x0100;
  static final int SND_CURSOR = 0x1101;
  static final int SND_DECIDE = 0x2102;
  static final int SND_CANCEL = 0x0103;
  static final int SND_START = 0x0104;
  static final int SND_SHOT = 0x2105;
  static final int SND_HIT = 0x1105;
  static final int SND_POCKETIN = 0x0106;
  static final int SND_FOUL = 0x2107;
  static final int SND_MISS = 0x2108;
  static final int SND_PLAYERCHG = 0x0109;
  static final int SND_FREE = 0x210a;
  static final int SND_WIN = 0x010b;
  static final int SND_LOSE = 0x010c;
  static final int SND_GAMEOVER = 0x110d;
  static final int SND_CLEARED = 0x110e;
  static final int SND_MAXNUM = 15;

}
