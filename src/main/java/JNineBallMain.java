/*
 * Runs a nine-ball pool game on a MIDP handset. mainProgram loops forever: each frame it reads
 * keys, advances the state machine for the current screen, repaints and sleeps out the rest of the
 * frame, while paint draws whichever screen gameMode names. Ball positions, velocities and spin
 * live in parallel arrays in 16.16 fixed point; moveBall advances them one frame at a time and
 * uses CalcPoint and PocketIn for contacts and pockets. The computer player reuses that physics:
 * comThink saves the table in the backup arrays, fires trial shots through comTestShot, then
 * restores the table and leaves its aim, power and spin in the same cursor arrays a human fills.
 * Screen changes are queued by setGameMode and applied at frame end, and settings, records and
 * play time persist in record 1 of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Keeps all game state in instance fields that the update loop writes and paint reads. Geometry
 * uses 16.16 fixed point, so 1<<16 is one screen pixel on the table, and bx[i]>>16 plus TABLE_X
 * gives a ball's screen column.
 */
class JNineBallMain extends GmodeSystemJC implements JNineBallDefine{

	// 
	private final int	SHARE_X=67;		// 共有領域及び独自使用データ
	/**
	 * SHARE_X/SHARE_Y mark a scratch rectangle of the frame buffer. drawZoomView, drawBigBall and
	 * drawAnnounceWindow compose into it and then copy the result to their on-screen windows.
	 */
	private final int	SHARE_Y=0;		// 
	private final int	SHARE_W=48;		// 
	private final int	SHARE_H=50;		// 

	/**
	 * When balls and cursors are drawn, their pixel positions are added to TABLE_X/TABLE_Y, and 2
	 * is subtracted so that a 5-pixel sprite sits centred on the point.
	 */
	private final int	TABLE_X=8;		// メインゲーム描画座標
	private final int	TABLE_Y=7;		// 
	private final int	TABLE_W=55;		// 
	private final int	TABLE_H=111;	// 
	private final int	BLIST_X=71;		// ボールリスト
	private final int	BLIST_Y=1;		// 
	private final int	BLIST_W=50;		// 
	private final int	BLIST_H=40;		// 
	private final int	PLAYER_X=80;	// プレイヤーインディケータ
	private final int	PLAYER_Y=35;	// 
	private final int	PLAYER_W=43;	// 
	private final int	PLAYER_H=12;	// 
	private final int	POINT_X=82;		// ポイント表示
	private final int	POINT_Y=53;		// 
	private final int	POWER_TEXT_X=76;// パワーゲージテキスト
	private final int	POWER_TEXT_Y=68;// 
	private final int	POWER_X=71;		// パワーゲージ
	private final int	POWER_Y=44;		// 
	private final int	POWER_W=6;		// 
	private final int	POWER_H=80;		// 
	private final int	ZOOM_WIN_X=80;	// ズームウインドウ
	private final int	ZOOM_WIN_Y=87;	// 
	private final int	ZOOM_WIN_W=37;	// 
	private final int	ZOOM_WIN_H=37;	// 
	private final int	BIGBALL_X=80;	// スピンポイントウインドー
	private final int	BIGBALL_Y=87;	// 
	private final int	ANOUNCE_X=71;	// アナウンス
	private final int	ANOUNCE_Y=74;	// 
	private final int	ANOUNCE_W=48;	// 
	private final int	ANOUNCE_H=50;	// 

	// オプションカーソル番号定義
	private int		optCursor=0;		// コマンドカーソル
	/**
	 * OPT_MAX is the row count, used as the modulus that wraps the option cursor: pressing up on
	 * row 0 gives (0+3-1)%3 = 2.
	 */
	private final int	OPT_SND=0;	//  0:サウンド
	private final int	OPT_VIB=1;	//  1:バイブレーション
	private final int	OPT_LIGHT=2;//  2:バックライト
	private final int	OPT_MAX=3;	//  

	private boolean		optSnd=true;
	private boolean		optVib=true;
	private boolean		optLight=true;
	/**
	 * Set when MODE_COMTHINK starts and cleared at MOVING step 9. While it is set, the aiming
	 * screens ignore keys and advance on 20-frame timers, so the computer's chosen settings are
	 * shown one screen at a time.
	 */
	private boolean		comThinking=false;	// コンピュータ思考中フラグ
	/**
	 * Held true for the whole of paint, so a paint request that arrives mid-paint returns at once
	 * instead of drawing over a half-built frame.
	 */
	private boolean		nowPainting=false;	// 描画中フラグ

	/**
	 * Makes the current draw routine fall back to drawStep 0 and rebuild the whole screen once. It
	 * is set on resume and when a sound or vibration indicator expires, so the indicator gets
	 * painted over.
	 */
	private boolean		reDrawFlag=false;// 再描画状態（１回のみ）
	private boolean		firstPaint=true;// paint初回フラグ

	/**
	 * Each counter starts at NOTE_DISP_TIME and counts down once per frame. While it is positive,
	 * paint overlays the setting's icon in the corner.
	 */
	private int			sndStateDisp;	// サウンド設定変更された場合
	private int			vibStateDisp;	// 状態を表示するためのカウンタ

	/**
	 * Blink counters for the nine pocketed-ball marks, the three game-point marks and the player
	 * indicator. Each is set to 16 and drops by one per paint, and the item is hidden on ticks
	 * divisible by 3.
	 */
	private int[]		bTimerBallList=new int[9];
	private int[]		bTimerPointSignal=new int[3];
	private int			bTimerNowPlayer;

	/**
	 * Counts computer trial shots during comThink; drawAnnounceWindow flashes part of the thinking
	 * notice on its low bit.
	 */
	private int			comThinkStep;	// 計算回数

	private int			nextGameSel=0;
	private final int	NEXT_GAME_YES=0;// 選択
	private final int	NEXT_GAME_NO=1;	//      継続
										//      結果を見る

	// 画面処理用モード
	final int			MODE_START = 0;
	/**
	 * gameMode holds one of these screen values. Every screen from 20 upward is an in-game screen
	 * whose draw routine starts from drawGameCommon.
	 */
	final int			MODE_TITLE = 1;
	final int			MODE_SELECT = 2;
	final int			MODE_OPTION = 10;
	final int			MODE_RECORD = 11;
	final int			MODE_HELP = 12;
	final int			MODE_SINGLEGAME = 13;
	final int			MODE_COUPLEGAME = 14;
	final int			MODE_TRIALGAME = 15;

	final int			MODE_STARTGAME = 20;
	final int			MODE_SETDIR = 21;
	final int			MODE_SETPOW = 22;
	final int			MODE_SETPOINT = 23;
	final int			MODE_SETPOS = 24;
	final int			MODE_COMTHINK = 25;
	final int			MODE_MOVING = 26;
	final int			MODE_NEXTGAME = 30;
	final int			MODE_YOU_WIN = 31;
	final int			MODE_YOU_LOSE = 32;
	final int			MODE_CLEARED = 33;
	final int			MODE_GAMEOVER = 34;

	// 定数
	final int			BALLNUM = 10;			// ボールの数

	// ビリヤード関係定数
	final int			BALLSIZE = 5*(1<<16);	// ボール直径
	/**
	 * BALLSIZE is the ball diameter, 5 px; two balls touch when their centres are closer than
	 * that. The TblArea limits are the cushion lines that a ball centre may not cross: 2 px from
	 * the left and top edges, and 105/2 = 52.5 px and 217/2 = 108.5 px on the right and bottom.
	 */
	final int			TblSizeX = 55;			// ビリヤード台 幅
	final int			TblSizeY = 111;			// ビリヤード台 高さ
	final int			TblAreaX0 = (2)*(1<<16);// ビリヤード台 X0
	final int			TblAreaX1 = (105)*(1<<15);// ビリヤード台 X1
	final int			TblAreaY0= (2)*(1<<16);	// ビリヤード台 Y0
	final int			TblAreaY1= (217)*(1<<15);// ビリヤード台 Y1
	/**
	 * A BallFlg entry equal to BFLG_ALIVE means the ball is on the table. PocketIn overwrites it
	 * with the index (0 or 1) of the player who was shooting, and drawBallList and comThink read
	 * that index back.
	 */
	final int			BFLG_ALIVE = 0xffff;	// ball alive flg
	final int			BFLG_NONE = 0xff;		//
	/**
	 * These index the second dimension of csrx/csry: aim point, power (only its y slot is used,
	 * 0..100<<16), spin point (0..4<<16 on each axis, 2<<16 being centre) and cue-ball placement.
	 */
	final int			CSR_DIR = 0;			// 方向カーソル
	final int			CSR_POW = 1;			// パワー
	final int			CSR_PNT = 2;			// 撞点
	final int			CSR_POS = 3;			// 手球位置
	final int			PLAYER_1 = 0;			// プレイヤー　1
	final int			PLAYER_2 = 1;			// プレイヤー　２
	final int			PLAYER_NUM = 2;			// プレイヤー数
	final short 		COMLVL_INI = 1;			// コンピュータレベル初期値
	final short		 	COMLVL_MAX = 99;		// コンピュータレベル最大値

	// ポケット判定サイズ
	final int PSIZE_CORNER = 9*(1<<15);			// コーナーポケット
	/**
	 * A ball inside the 4.5 px corner zone gets no cushion bounce in moveBall; it is pocketed once
	 * its centre reaches the table edge.
	 */
	final int PSIZE_SIDE = 7*(1<<15);			// サイドポケット

	private int Player;							// 現在のプレイヤー
	private int gameMode;						// ゲーム画面モード
	/**
	 * The sub-step within the current screen. Many handlers fall through from step 0 into step 1
	 * on purpose, so setup and the first input check happen in the same frame.
	 */
	private int gameStep;						// ゲームシステムモード
	private int gameTimer;						// ゲーム毎のタイマ

	private int drawStep;
	private int drawTimer;
	public static int phase_counter=0;
	private int noteKind;
	private boolean noteLoad;
	/**
	 * Measured in frames, as are the other countdowns that use it.
	 */
	private final int	NOTE_DISP_TIME=30;		// お知らせウインドの表示時間
	private int			foulTimer;				// ファウル表示時間タイマー

	// システム変数
	private int[] bx;			// ボールｘ座標
	/**
	 * Index 0 is the cue ball and index 9 the nine ball in every per-ball array.
	 */
	private int[] by;			// ボールｙ座標
	private int[] bvx;			// ボールｘ速度
	private int[] bvy;			// ボールｙ速度
	/**
	 * Snapshot of positions and flags taken at the start of a turn. comTestShot restores the live
	 * arrays from it before every trial shot, and drawBalls shows it while the computer is
	 * thinking.
	 */
	private int[] bxBK;			// ボールｘ座標ＢＫ
	private int[] byBK;			// ボールｙ座標ＢＫ
	/**
	 * vrh is side spin; vrvx/vrvy are forward or back roll, which moveBall bleeds into velocity a
	 * ninth at a time.
	 */
	private int[] vrh;			// 回転
	private int[] vrvx;			// 回転
	private int[] vrvy;			// 回転
	/**
	 * HitNo records the ball each ball overlapped this frame, and PrevHitNo the one from the
	 * previous frame. moveBall bounces a pair only when neither records the other from the
	 * previous frame.
	 */
	private int[] HitNo;		// ボール衝突番号
	private int[] PrevHitNo;	// 
	private int[][] csrx;		// mouse point
	private int[][] csry;
	/**
	 * Always the lowest-numbered ball still on the table; MOVING step 3 picks it again after each
	 * shot.
	 */
	int destBall = 1;			// 打撃する的球番号
	int FirstTouchBall = -1;	// 最初に触れたボール番号
	/**
	 * Counts only object balls pocketed by the current shot; a pocketed cue ball sets FoulFlg
	 * instead.
	 */
	int PocketInNum = 0;		// ポケットインする的球の数
	boolean FoulFlg = false;	// ファウルフラグ
	boolean breakFlg = false;	// ブレイクフラグ
	int Round = 0;				// 対戦回数
	int GameCtr = 0;			// ゲーム数
	/**
	 * Holds one slot per game of a match, chosen by GameCtr. A match ends at two wins, so it lasts
	 * at most three games.
	 */
	boolean WinFlg[][] = new boolean[PLAYER_NUM][3];	// 勝ちのフラグ
	int WinNum[] = new int[PLAYER_NUM];			// 勝ち数
	int[] BallFlg = new int[BALLNUM];				// ボールポケットフラグ FFFF:alive 0,1:P1or2
	int[] BallFlgBK = new int[BALLNUM];				// ボールポケットフラグ
	private int trialLv;						// トライアルレベル
	final private int TRIAL_LEVEL_KIND=4;		// レベル種類
	private int trialWinCnt[]=new int[TRIAL_LEVEL_KIND];
	private int trialPlayCnt[]=new int[TRIAL_LEVEL_KIND];
	private int nowComLv;						// 現在選択されているのコンピュウターレベル
	private int maxComLv;						// 最大コンピュータレベル
	/**
	 * Ranges 0..99. comThink derives from it the number of trial shots, how early it settles for a
	 * result, and how much random error it adds to aim and power.
	 */
	private int ComLvl;							// コンピュータレベル（考慮回数）

	private int playMode;						// ゲームモード
	private final int PMODE_SINGLE=0;			// シングル
	private final int PMODE_COUPLE=1;			// ダブル
	private final int PMODE_TRIAL=2;			// トライアル
	private final int PMODE_OPTION=3;			// オプション
	private final int PMODE_RECORD=4;			// 記録
	private final int PMODE_HELP=5;				// ヘルプ
	/**
	 * The select screen cycles playMode modulo this, so its cursor covers values 0 to 4.
	 */
	private final int PMODE_KIND=5;				// 種類

	/**
	 * Play time is the current time minus startTime. Pausing and reloading move startTime forward
	 * by the time the game was not running, so that time is not counted.
	 */
	private long startTime;
	private long pauseTime;
	private long playTime;
	private int playTimeH;
	private int playTimeM;
	private int playTimeS;

	// コマンド定義
	private final Command	cmdTitle = new Command( "Title" , Command.SCREEN , 1 );
	private final Command	cmdMenu = new Command( "Menu" , Command.SCREEN , 1 );
	private final Command	cmdShot = new Command( "Shoot" , Command.SCREEN , 1 );
	private final Command	cmdMode = new Command( "Shift" , Command.SCREEN , 1 );

	// フォント定義
	private final Font sysFont = Font.getFont( Font.FACE_MONOSPACE , Font.STYLE_PLAIN , Font.SIZE_SMALL );

	// 乱数
	private Random rand;

	// 初期化処理
	JNineBallMain(int appScreenWidth, int  appScreenHeight){
		super(appScreenWidth, appScreenHeight);
	
		optCursor=0;		// コマンドカーソル

		optSnd=true;
		optVib=true;
		optLight=true;

		comThinking=false;	// コンピュータ思考中フラグ
		nowPainting=false;	// 描画中フラグ

		reDrawFlag=false;	// 再描画状態（１回のみ）
		firstPaint=true;	// paint初回フラグ

		bTimerBallList=new int[9];
		bTimerPointSignal=new int[3];

		nextGameSel=0;		// 次ゲーム選択カーソル

		Player = PLAYER_1;
		gameMode = MODE_START;
		gameStep = 0;

		noteKind=0;			// アナウンス
		noteLoad=false;
		foulTimer=0;

		// Each per-ball array is sized by BALLNUM.
		bx=new int[BALLNUM];
		by=new int[BALLNUM];
		bvx=new int[BALLNUM];
		bvy=new int[BALLNUM];
		bxBK=new int[BALLNUM];
		byBK=new int[BALLNUM];
		vrh=new int[BALLNUM];
		vrvx=new int[BALLNUM];
		vrvy=new int[BALLNUM];
		HitNo=new int[BALLNUM];
		PrevHitNo=new int[BALLNUM];
		csrx=new int[PLAYER_NUM][4];
		csry=new int[PLAYER_NUM][4];
		destBall = 1;			// 打撃する的球番号
		FirstTouchBall = -1;	// 最初に触れたボール番号
		Round = 0;				// 対戦回数
		WinFlg = new boolean[PLAYER_NUM][3];	// 勝ちのフラグ
		WinNum = new int[PLAYER_NUM];			// 勝ち数
		BallFlg = new int[BALLNUM];				// ボールポケットフラグ FFFF:alive 0,1:P1or2
		BallFlgBK = new int[BALLNUM];
		trialWinCnt=new int[TRIAL_LEVEL_KIND];
		trialPlayCnt=new int[TRIAL_LEVEL_KIND];
	}
	// アプリ中断時
	void interruptApp(){
		// Records when the pause began, so restartApp can shift startTime by the length of the
		// pause.
		pauseTime=System.currentTimeMillis();
		GmodeDeviceJ.stopVibration();
	}
	// アプリ再開時
	void restartApp(){
		GmodeDeviceJ.setBackLight(optLight);
		// Example: a 5000 ms pause moves startTime forward by 5000 ms, so the record screen's play
		// time resumes where it stopped.
		startTime=startTime+(System.currentTimeMillis()-pauseTime);

		reDrawFlag=true;	// ゲーム画面を再描画
	}
	
	public void initProgram(){	// システム初期化用
	}
	private int nextMode;
	/**
	 * Only queues the change. gameMode switches at the end of the frame, so the rest of this
	 * frame's logic and its paint still run in the old mode.
	 */
	private void setGameMode(int mode){
		nextMode=mode;
	}

	/**
	 * Resets the step and both timers, so each screen starts at gameStep 0 with drawStep 0, which
	 * is a full redraw.
	 */
	private void changeGameMode(){
		gameMode=nextMode;				// アプリケーションで設定したモードに変更
		gameStep=0;
		gameTimer=0;
		drawStep=0;
		drawTimer=0;
	}

	/**
	 * One frame per pass: toggles sound or vibration on the S and P keys, runs the handler for
	 * gameMode, repaints, pads the frame to SLEEP_TIME, advances drawTimer and applies any queued
	 * mode change.
	 */
	public void mainProgram(){	// アプリメイン
		int		keyRepeatCnt=0;
		long	lastTime;
		int		csrVx=0;
		int		csrVy=0;

		repaintAll();

		rand=new Random();

		// セーブデータ読み込み
		loadScore();

		// タイマースレッド起動＆プライオリティ設定
		GmodeDeviceJ device=new GmodeDeviceJ(optLight);
		// The device thread is started with the saved backlight setting, which loadScore has
		// already read.
		device.setPriority(Thread.MIN_PRIORITY);
		device.start();

		// 最初はタイトル画面に飛ぶ
		setGameMode(MODE_TITLE);

		while(true){
			lastTime=System.currentTimeMillis();

			setKeyState(5,0);	// リピートの定期処理、毎回コールすること
			
			// サウンド＆バイブ表示状態
			if(sndStateDisp-->0){
				// The post-decrement means the test sees the old value, so the redraw is requested
				// on the frame the counter reaches 0, erasing the indicator.
				if(sndStateDisp==0)
					reDrawFlag=true;
			}
			if(vibStateDisp-->0){
				if(vibStateDisp==0)
					reDrawFlag=true;
			}

			// サウンド切替
			if(keyTrig==KEY_S){
				// Works on every screen. playSound is called after the toggle, so when sound has
				// just been switched off it only mutes the track.
				optSnd=(!optSnd);
				playSound(SND_CURSOR);
				if(!optSnd) JNineBallRes.stopTrackAll();
				sndStateDisp=NOTE_DISP_TIME;
			}
			// バイブ切替
			if(keyTrig==KEY_P){
				optVib=(!optVib);
				if(optVib){ GmodeDeviceJ.setVibration(100); }
				vibStateDisp=NOTE_DISP_TIME;
			}
			csrVx=0;
			csrVy=0;
			// Grows with how long a key has been held: keyRepCnt of 0 or 1 gives 1, and 4 gives 3.
			// Aiming and placement move by keyRepeatCnt half-pixels per frame.
			keyRepeatCnt=1+(keyRepCnt/2);

			switch (gameMode) {
			case MODE_TITLE:
				switch(gameStep){
				case 0:
					playSound(SND_TITLE);	// タイトルBGM
					clearSoftKey();
					clearKey();
					// Falls through into step 1, so a key pressed on the first frame already
					// counts.
					gameStep++;
				case 1:
					if(keyTrig != 0){	// 何かキー押したらオープニングを飛ばす
						playSound(SND_DECIDE);	// 決定音
						gameStep++;
					}
					break;
				case 2:
					setGameMode(MODE_SELECT);
					break;
				}
				break;
			case MODE_SELECT:
				switch(gameStep){
				case 0:
					// Saving on every return to the menu stores option and record changes made on
					// the previous screen.
					saveScore();
					clearSoftKey();
					gameStep++;
				case 1:
					switch(keyTrigRep){
					case	KEY_2:	// 上
					case	KEY_UP:
						// Adding PMODE_KIND-1 before the modulus keeps the value non-negative:
						// going up from 0 gives (0+4)%5 = 4.
						playMode=(playMode+PMODE_KIND-1)%PMODE_KIND;
						playSound(SND_CURSOR);	// カーソル音
						drawTimer=0;
						break;
					case	KEY_8:	// 下
					case	KEY_DOWN:
						playMode=(playMode+1)%PMODE_KIND;
						playSound(SND_CURSOR);
						drawTimer=0;
						break;
					case	KEY_5:	// 選択
					case	KEY_FIRE:
						playSound(SND_DECIDE);
						gameTimer=0;
						drawTimer=0;
						gameStep++;			// ２回呼ばれないように
						break;
					}
					break;
				case 2:
					// gameTimer was zeroed on confirm, so this waits 12 frames while drawSelect
					// blinks the chosen entry quickly.
					if(gameTimer++>10){
						gameTimer=0;
						gameStep++;
					}
					break;	// 終了待ち
				case 3:	// 選択肢枠瞬時点滅
					trialLv=1;
					// maxComLv becomes 100 once the last level is beaten, so the starting level is
					// capped at 99 here.
					nowComLv = maxComLv<=COMLVL_MAX?maxComLv:COMLVL_MAX;		// コンピュータレベル設定
					switch(playMode){
					case PMODE_SINGLE:
						setGameMode(MODE_SINGLEGAME);
						break;
					case PMODE_COUPLE:
						setGameMode(MODE_COUPLEGAME);
						break;
					case PMODE_TRIAL:
						setGameMode(MODE_TRIALGAME);
						break;
					case PMODE_OPTION:
						setGameMode(MODE_OPTION);
						break;
					case PMODE_RECORD:
						setGameMode(MODE_RECORD);
						break;
					}
					break;
				}
				break;
			case MODE_OPTION:
				switch(gameStep){
				case 0:
					setSoftKeyL(cmdMenu);
					optCursor=0;
					gameStep++;
				case 1:
					break;	// 終了待ち
				default:
					break;
				}

				// Keys are handled every frame, including the setup frame of step 0.
				switch(keyTrigRep){
				case	KEY_1:				// 戻る
				case	KEY_A:
					playSound(SND_CANCEL);	// キャンセル音
					setGameMode(MODE_SELECT);
					break;
				case	KEY_2:				// カーソルＵＰ
				case	KEY_UP:
					optCursor=(optCursor+OPT_MAX-1)%(OPT_MAX);
					playSound(SND_CURSOR);
					drawTimer=0;
					break;
				case	KEY_8:				// カーソルＤＯＷＮ
				case	KEY_DOWN:
					optCursor=(optCursor+1)%(OPT_MAX);
					playSound(SND_CURSOR);
					drawTimer=0;
					break;
				case	KEY_4:				// カーソルＬＥＦＴ
				case	KEY_LEFT:
					switch(optCursor){
					case OPT_SND:
						if(optSnd){
							optSnd=false;
							// Turning sound off also stops any track that is playing; turning it
							// back on does not restart the music.
							JNineBallRes.stopTrackAll();
						}
						break;
					case OPT_VIB:
						if(optVib){
							optVib=false;
							playSound(SND_HIT);
						}
						break;
					case OPT_LIGHT:
						if(optLight){
							optLight=false;
							playSound(SND_HIT);
							GmodeDeviceJ.setBackLight(false);
						}
						break;
					default:
						break;
					}
					break;
				case	KEY_6:				// カーソルＲＩＧＨＴ
				case	KEY_RIGHT:
					switch(optCursor){
					case OPT_SND:
						if(!optSnd){
							optSnd=true;
							playSound(SND_HIT);
						}
						break;
					case OPT_VIB:
						if(!optVib){
							optVib=true;
							playSound(SND_HIT);
							GmodeDeviceJ.setVibration(100);
						}
						break;
					case OPT_LIGHT:
						if(!optLight){
							optLight=true;
							playSound(SND_HIT);
							GmodeDeviceJ.setBackLight(true);
						}
						break;
					default:
						break;
					}
					break;
				}
				break;
			case MODE_RECORD:
				switch(gameStep){
				case 0:
					setSoftKeyL(cmdMenu);
					gameStep++;
				case 1:
					break;	// 終了待ち
				default:
					break;
				}

				// Elapsed seconds are split for display: 3725 s gives 1 h 2 m 5 s. Hours wrap at
				// 100 to fit two digits.
				playTime = (System.currentTimeMillis() - startTime) / 1000;
				if(playTime < 0) playTime = 0;
				playTimeH = (int)((playTime/3600) % 100);
				playTimeM = (int)((playTime/60) % 60);
				playTimeS = (int)(playTime % 60);

				switch(keyTrig){
				case	KEY_1:				// 戻る
				case	KEY_A:
					playSound(SND_CANCEL);
					setGameMode(MODE_SELECT);
					break;
				default:
					break;
				}
				break;
			case MODE_SINGLEGAME:
			// MODE_HELP shares the single-game level screen.
			case MODE_HELP:
				switch(gameStep){
				case 0:
					setSoftKeyL( cmdMenu );
					gameStep++;
				case 1:
					switch(keyTrigRep){
					case	KEY_1:				// 戻る
					case	KEY_A:
						playSound(SND_CANCEL);
						setGameMode(MODE_SELECT);
						break;
					case	KEY_2:				// カーソルＵＰ
					case	KEY_UP:
						// The level can be raised only up to the best level already reached, and
						// never past 99.
						if(nowComLv<maxComLv && nowComLv<COMLVL_MAX){		// レベル増加
							nowComLv++;
							playSound(SND_CURSOR);
						}
						break;
					case	KEY_8:				// カーソルＤＯＷＮ
					case	KEY_DOWN:
						if(nowComLv>1){	// レベル低下
							nowComLv--;
							playSound(SND_CURSOR);
						}
						break;
					case	KEY_5:				// 決定
					case	KEY_FIRE:
						gameStep++;
						break;
					}
					break;
				case 2:
					setGameMode(MODE_STARTGAME);
					break;
				default:
					break;
				}
				break;
			case MODE_COUPLEGAME:
				switch(gameStep){
				case 0:
					setSoftKeyL(cmdMenu);
					gameStep++;
				case 1:
					switch(keyTrigRep){
					case	KEY_1:				// 戻る
					case	KEY_A:
						playSound(SND_CANCEL);
						setGameMode(MODE_SELECT);
						break;
					case	KEY_5:				// 決定
					case	KEY_FIRE:
						gameStep++;
						break;
					}
					break;
				case 2:
					setGameMode(MODE_STARTGAME);
					break;
				default:
					break;
				}
				break;
			case MODE_TRIALGAME:
				switch(gameStep){
				case 0:
					setSoftKeyL(cmdMenu);
					gameStep++;
				case 1:
					switch(keyTrigRep){
					case	KEY_1:				// 戻る
					case	KEY_A:
						playSound(SND_CANCEL);
						setGameMode(MODE_SELECT);
						break;
					case	KEY_2:				// カーソルＵＰ
					case	KEY_UP:
						// trialLv stays within 0..3, one value per row of trialWinCnt and
						// trialPlayCnt.
						if(trialLv<TRIAL_LEVEL_KIND-1){		// レベル増加
							trialLv++;
							playSound(SND_CURSOR);
						}
						break;
					case	KEY_8:				// カーソルＤＯＷＮ
					case	KEY_DOWN:
						if(trialLv>0){	// レベル低下
							trialLv--;
							playSound(SND_CURSOR);
						}
						break;
					case	KEY_5:				// 決定
					case	KEY_FIRE:
						gameStep++;
						break;
					}
					break;
				case 2:
					// A trial counts as played when it starts, not when it ends. The count stops
					// at 9999 to fit the four-digit record display.
					if(trialPlayCnt[trialLv]<9999)
						trialPlayCnt[trialLv]++;
					setGameMode(MODE_STARTGAME);
					break;
				default:
					break;
				}
				break;
			// ゲーム画面フェーズ
			case MODE_STARTGAME:	// GameStart
				switch(gameStep){
				case 0:
					playSound(SND_START);	// ゲーム開始音
					saveScore();
					clearSoftKey();
					clearKey();
					// Starts a new match: sets the computer level for the mode, clears wins and
					// racks the balls.
					initRound(true);

					gameTimer = 0;
					gameStep++;
				case 1:
					// Continues after about 52 frames, or earlier on fire or 5.
					if(gameTimer++>50 || keyTrig==KEY_FIRE || keyTrig==KEY_5){
						gameTimer=0;
						gameStep++;
					}
					break;	// 終了待ち
				case 2:
					// The first shot of a match starts at cue placement behind the break line.
					setGameMode(MODE_SETPOS);
					setSoftKey(cmdShot,cmdMode);
					clearKey();
					break;
				default:
					break;
				}
				break;			
			case MODE_SETDIR:		// 方向設定
				if ( comThinking ) {	// コンピュータ思考中
					// The aim, power and spin were already chosen by comThink. Waiting 21 frames
					// in each screen only shows them before the shot fires from MODE_SETPOINT.
					if ( gameTimer++ >= 20 ){	// 		コンピュータ思考中 タイマ処理
						setGameMode( MODE_SETPOW );
					}
				}
				else {
					if(keyTrigRep==KEY_LEFT || keyTrigRep==KEY_RIGHT || keyTrigRep==KEY_UP || keyTrigRep==KEY_DOWN ||
					   keyTrigRep==KEY_4 || keyTrigRep==KEY_6 || keyTrigRep==KEY_2 || keyTrigRep==KEY_8){
						// The outer test needs a direction trigger, but each axis also counts held
						// keys, so holding two directions moves diagonally. If opposite keys are
						// held, right wins over left and down over up.
						if(keyTrigRep==KEY_LEFT || (keyStat&JKEY_LEFT)!=0 || keyTrigRep==KEY_4 || (keyStat&JKEY_4)!=0)		// 左
							csrVx = -(keyRepeatCnt<<15);
						if(keyTrigRep==KEY_RIGHT || (keyStat&JKEY_RIGHT)!=0 || keyTrigRep==KEY_6 || (keyStat&JKEY_6)!=0)		// 右
							csrVx = (keyRepeatCnt<<15);
						if(keyTrigRep==KEY_UP || (keyStat&JKEY_UP)!=0 || keyTrigRep==KEY_2 || (keyStat&JKEY_2)!=0)		// 上
							csrVy = -(keyRepeatCnt<<15);
						if(keyTrigRep==KEY_DOWN || (keyStat&JKEY_DOWN)!=0 || keyTrigRep==KEY_8 || (keyStat&JKEY_8)!=0)	// 下
							csrVy = (keyRepeatCnt<<15);
					}

					if(csrVx!=0 || csrVy!=0){	// キー処理
						csrx[Player][CSR_DIR] += csrVx;
						csry[Player][CSR_DIR] += csrVy;
						// The aim point is clamped to the whole table, 0..55 by 0..111 px, not to
						// the cushion lines, so it can sit on the rail.
						if ( csrx[Player][CSR_DIR] < 0 )				csrx[Player][CSR_DIR] = 0;
						if ( csrx[Player][CSR_DIR] > (TblSizeX<<16) )	csrx[Player][CSR_DIR] = (TblSizeX<<16);
						if ( csry[Player][CSR_DIR] < 0 )				csry[Player][CSR_DIR] = 0;
						if ( csry[Player][CSR_DIR] > (TblSizeY<<16) )	csry[Player][CSR_DIR] = (TblSizeY<<16);
					}

					switch(keyTrig){
					case	KEY_1:	// ショット
					case	KEY_A:
						nowShot();
						break;
					case	KEY_3:	// 次の設定へ
					case	KEY_5:
					case	KEY_FIRE:
					case	KEY_B:
						playSound(SND_DECIDE);
						setGameMode( MODE_SETPOW );
						break;
					}
				}
				break;
			case MODE_SETPOW:		// パワー設定
				if ( comThinking ) {	// コンピュータ思考中
					if ( gameTimer++ >= 20 ){	// コンピュータ思考中 タイマ処理
						setGameMode(MODE_SETPOINT);
					}
				}
				else {
					switch(keyTrigRep){
					case	KEY_2:	// 上
					case	KEY_UP:
						// Each step is keyRepeatCnt whole power units; the result is clamped to
						// 0..100.
						csrVy = (keyRepeatCnt<<16);
						break;
					case	KEY_8:	// 下
					case	KEY_DOWN:
						csrVy = -(keyRepeatCnt<<16);
						break;
					}

					if ( csrVy != 0 ) {	// キー処理
						csry[Player][CSR_POW] += csrVy;
						if ( csry[Player][CSR_POW] < 0 )				csry[Player][CSR_POW] = 0;
						if ( csry[Player][CSR_POW] > ((100<<16)) )	csry[Player][CSR_POW] = ((100<<16));
					}

					switch(keyTrig){
					case	KEY_1:	// ショット
					case	KEY_A:
						nowShot(); 
						break;
					case	KEY_3:	// 次の設定へ
					case	KEY_5:
					case	KEY_FIRE:
					case	KEY_B:
						playSound(SND_DECIDE);
						setGameMode(MODE_SETPOINT);
						break;
					}
				}
				break;
			case MODE_SETPOINT:		// 撞点設定
				if ( comThinking ) {	// コンピュータ思考中
					if ( gameTimer++ >= 20 ){	// コンピュータ思考中 タイマ処理
						nowShot();
					}
				}
				else {
					switch(keyTrigRep){
					case	KEY_2:	// 上
					case	KEY_UP:
						// The spin point moves one whole unit per press and is clamped to 0..4 on
						// each axis, a 5 by 5 grid.
						csrVy = -(0x10000);
						break;
					case	KEY_4:	// 左
					case	KEY_LEFT:
						csrVx = -(0x10000);
						break;
					case	KEY_6:	// 右
					case	KEY_RIGHT:
						csrVx = (0x10000);
						break;
					case	KEY_8:	// 下
					case	KEY_DOWN:
						csrVy = (0x10000);
						break;
					}

					if ( csrVx != 0 || csrVy != 0) {	// キー処理
						csrx[Player][CSR_PNT] += csrVx;
						csry[Player][CSR_PNT] += csrVy;
						if ( csrx[Player][CSR_PNT] < 0 )				csrx[Player][CSR_PNT] = 0;
						if ( csrx[Player][CSR_PNT] > (4<<16) )			csrx[Player][CSR_PNT] = (4<<16);
						if ( csry[Player][CSR_PNT] < 0 )				csry[Player][CSR_PNT] = 0;
						if ( csry[Player][CSR_PNT] > (4<<16) )			csry[Player][CSR_PNT] = (4<<16);
					}

					switch(keyTrig){
					case	KEY_1:	// ショット
					case	KEY_A:
						nowShot();
						break;
					case	KEY_3:	// 次の設定へ
					case	KEY_5:
					case	KEY_FIRE:
					case	KEY_B:
						playSound(SND_DECIDE);
						// Confirming spin cycles back to aiming. After a foul or on the break it
						// returns to cue placement instead, seeding the placement cursor from the
						// cue ball.
						if ( !FoulFlg && !breakFlg ) {
							setGameMode(MODE_SETDIR);
							break;
						}
						setGameMode(MODE_SETPOS);
						csrx[Player][CSR_POS] = bx[0];
						csry[Player][CSR_POS] = by[0];
						break;
					}
				}
				break;
			case MODE_SETPOS:		// 手球位置設定
				if ( comThinking ) {	// コンピュータ思考中	
					// comThink has already placed the cue ball, so placement is skipped.
					setGameMode(MODE_SETDIR); 
				}
				else { 
					if(keyTrigRep==KEY_LEFT || keyTrigRep==KEY_RIGHT || keyTrigRep==KEY_UP || keyTrigRep==KEY_DOWN ||
					   keyTrigRep==KEY_4 || keyTrigRep==KEY_6 || keyTrigRep==KEY_2 || keyTrigRep==KEY_8){
						if(keyTrigRep==KEY_LEFT || (keyStat&JKEY_LEFT)!=0 || keyTrigRep==KEY_4 || (keyStat&JKEY_4)!=0)		// 左
							csrVx = -(keyRepeatCnt<<15);
						if(keyTrigRep==KEY_RIGHT || (keyStat&JKEY_RIGHT)!=0 || keyTrigRep==KEY_6 || (keyStat&JKEY_6)!=0)		// 右
							csrVx = (keyRepeatCnt<<15);
						if(keyTrigRep==KEY_UP || (keyStat&JKEY_UP)!=0 || keyTrigRep==KEY_2 || (keyStat&JKEY_2)!=0)		// 上
							csrVy = -(keyRepeatCnt<<15);
						if(keyTrigRep==KEY_DOWN || (keyStat&JKEY_DOWN)!=0 || keyTrigRep==KEY_8 || (keyStat&JKEY_8)!=0)	// 下
							csrVy = (keyRepeatCnt<<15);
					}

					if ( csrVx != 0 || csrVy != 0) {	// キー処理
						csrx[Player][CSR_POS] += csrVx;
						csry[Player][CSR_POS] += csrVy;
						// On the break the cue ball cannot go above 83 px, the row where initBall
						// puts it.
						int topY = breakFlg?(83*(1<<16)):TblAreaY0;	// ブレイク時はヘッドライン以下
						if ( csrx[Player][CSR_POS] < TblAreaX0 )	csrx[Player][CSR_POS] = TblAreaX0;
						if ( csrx[Player][CSR_POS] > TblAreaX1 )	csrx[Player][CSR_POS] = TblAreaX1;
						if ( csry[Player][CSR_POS] < topY )		csry[Player][CSR_POS] = topY;
						if ( csry[Player][CSR_POS] > TblAreaY1 )	csry[Player][CSR_POS] = TblAreaY1;
						// The cue ball follows the cursor, and correctBallPosition then pushes it
						// clear of any ball it overlaps, so bx[0] can end up away from the cursor.
						bx[0]=csrx[Player][CSR_POS];
						by[0]=csry[Player][CSR_POS];
						correctBallPosition( 0 );
					}

					switch(keyTrig){
					case	KEY_1:	// ショット
					case	KEY_A:
						nowShot();
						break;
					case	KEY_3:	// 次の設定へ
					case	KEY_5:
					case	KEY_FIRE:
					case	KEY_B:
						playSound(SND_DECIDE);
						setGameMode(MODE_SETDIR);
						break;
					default:
						break;
					}
				}
				break;
			case MODE_COMTHINK:
				comThinking = true;
				{
					// comThink runs inside this frame and repaints on its own. The frame is then
					// padded to at least one second: a 300 ms think sleeps 700 ms.
					long timer=System.currentTimeMillis();
					comThink();
					timer=System.currentTimeMillis()-timer;
					if(timer<1000){
						try{Thread.sleep(1000-timer);}catch ( Exception e ){}
					}
				}
				setGameMode(MODE_SETDIR);
				break;
			case MODE_MOVING:
				switch(gameStep){
				case 0:	// ボール移動
					// One physics frame per loop frame; moveBall returns true once every ball on
					// the table has stopped.
					if(moveBall()) gameStep++;
					break;
				case 1:	// ボール停止後の判定
					stopBlinkBallList();
					// After a foul, or when the cue ball touched nothing, balls 9 and 0 are put
					// back if they left the table. The loop visits 9 and then 0, so a nine
					// pocketed on a foul returns.
					if(FoulFlg || FirstTouchBall<0){	// 落ちた手球と9番をライン上に戻す
						for ( int i = 9 ; i >= 0 ; i-=9 )	{	
							if ( BallFlg[i] != BFLG_ALIVE )	{
								BallFlg[i] = BFLG_ALIVE;
								bx[i] = (27*(1<<16));
								// Tries x = 27 px with y from 27 px upward, one pixel at a time,
								// stopping at the first spot where the ball overlaps nothing. If
								// none is free, the ball stays at TblAreaY0.
								for ( int y = (27*(1<<16)) ; y >= TblAreaY0 ; y -= 1<<16 )	{ // 空いている位置をサーチ
									by[i] = y;
									int n=0;
									while(n<BALLNUM){
										if( isTouch(i,n) ) 
											break;
										else
											n++;
									}
									if(n>=BALLNUM) break;
								}
							}
						}
						// Touching no ball is also a foul. The check stops the foul notice from
						// being raised twice.
						if ( FoulFlg == false )	{	// 
							FoulFlg = true;
							noteKind=IMG_NOTE_FOUL;
							noteLoad=true;
							foulTimer=NOTE_DISP_TIME;
						}
					}
					// A clean shot that pocketed nothing shows the miss notice and waits 31 frames
					// in step 2; any other outcome skips straight to step 3.
					if ( FoulFlg == false && PocketInNum == 0 )	{	// ポケットなし
						noteKind=IMG_NOTE_MISS;
						noteLoad=true;
						playSound(SND_MISS);
						gameTimer=0;
						gameStep++;
					}
					else
						gameStep+=2;
					break;
				case 2:
					if(gameTimer++>=30){
						gameTimer=0;
						gameStep++;
					}
					break;
				case 3:
					// Holds here until the foul notice has been shown for its full time.
					if(foulTimer-->0) break;
					// Nine-ball rule: the next ball to hit first is the lowest-numbered one still
					// on the table.
					for( int i = 1; i < BALLNUM; i++) {
						if( (BallFlg[i] == BFLG_ALIVE) ) {	// 残っている一番小さい番号が的球
							destBall=i;
							break;
						}
					}
					gameStep++;
					break;
				case 4:	// 手番交代
					// The turn passes only while the nine is still on the table and the shot was a
					// foul or pocketed nothing. The new shooter's aim starts on the target ball.
					if ( (BallFlg[9] == BFLG_ALIVE)&&(FoulFlg || PocketInNum==0) ){
						Player = (Player!=PLAYER_1 ? PLAYER_1 : PLAYER_2);
						csrx[Player][CSR_DIR] = bx[destBall];
						csry[Player][CSR_DIR] = by[destBall];
						noteKind=IMG_NOTE_CHANGE;
						noteLoad=true;
						setBlinkNowPlayer();
						playSound(SND_PLAYERCHG);
						gameStep++;
					}
					else
						gameStep+=2;
					break;
				case 5:
					if(gameTimer++>=30){	// 点滅停止
						gameTimer=0;
						gameStep++;
						stopBlinkNowPlayer();
					}
					break;
				case 6:
					// After a foul the incoming player gets ball in hand: the free-ball notice is
					// shown here, and step 9 sends them to MODE_SETPOS.
					if ( FoulFlg == true  ){	//  ファウル処理
						noteKind=IMG_NOTE_FREE;
						noteLoad=true;
						playSound(SND_FREE);
						gameStep++;
					}
					else
						gameStep+=2;
					break;
				case 7:
					if(gameTimer++>=30){
						csrx[Player][CSR_POS] = bx[0];
						csry[Player][CSR_POS] = by[0];
						gameTimer=0;
						gameStep++;
					}
					break;
				case 8:
					// Fixes any overlaps left by the last shot, then refreshes the backups that
					// comTestShot restores from.
					for( int i = 0 ; i < BALLNUM; i++) {					// 重なっているボールの位置補正
						correctBallPosition( i );
					}
					csrx[Player][CSR_DIR] = bx[destBall];
					csry[Player][CSR_DIR] = by[destBall];
					csrx[Player][CSR_PNT] = 2<<16;
					csry[Player][CSR_PNT] = 2<<16;
					System.arraycopy(bx, 0, bxBK, 0, BALLNUM);	// ボール座標バックアップ
					System.arraycopy(by, 0, byBK, 0, BALLNUM);
					System.arraycopy(BallFlg, 0, BallFlgBK, 0, BALLNUM);
					gameStep++;
				case 9:
					breakFlg = false;
					comThinking = false;

					// The nine can only be gone here after a clean shot, because a foul brought it
					// back in step 1. In single and trial modes a computer pocket means YOU_LOSE;
					// in couple mode either player goes to YOU_WIN, with Player naming the winner.
					if ( BallFlg[9] != BFLG_ALIVE )	{	// 9番が落ちたら終了
						if ( Player != PLAYER_1 && playMode != PMODE_COUPLE ){
							setGameMode(MODE_YOU_LOSE);
							Player = PLAYER_2;
						}
						else
							setGameMode(MODE_YOU_WIN);
						// GameCtr still points at the game just finished; the win or lose screen
						// increments it.
						WinFlg[Player][GameCtr] = true;
						WinNum[Player]++;
					}
					else if ( ( playMode != PMODE_SINGLE && playMode != PMODE_TRIAL ) || Player == PLAYER_1 ) {
						setGameMode(FoulFlg?MODE_SETPOS:MODE_SETDIR);				// 次に進む
						setSoftKey(cmdShot,cmdMode); 
						clearKey();
					}
					else {
						setGameMode(MODE_COMTHINK);	// コンピュータ思考になる
					}
					noteKind=0;
					break;
				}
				break;
			case MODE_NEXTGAME:	 
				switch(gameStep){
				case 0:
					clearKey();
					nextGameSel=NEXT_GAME_YES;
					gameStep++;
				case 1:
					switch(keyTrig){
					case	KEY_2:					// 上
					case	KEY_UP:
						if(nextGameSel != NEXT_GAME_YES){
							nextGameSel=NEXT_GAME_YES;
							playSound(SND_CURSOR);
							drawTimer=0;
						}
						break;
					case	KEY_8:					// 下
					case	KEY_DOWN:
						if(nextGameSel != NEXT_GAME_NO){
							nextGameSel=NEXT_GAME_NO;
							playSound(SND_CURSOR);
							drawTimer=0;
						}
						break;
					case	KEY_5:					// 決定
					case	KEY_FIRE:
						gameStep++;			// ２回呼ばれないように
						break;
					}
					break;
				case 2:
					if(nextGameSel==NEXT_GAME_YES){
						// Yes starts a fresh match through MODE_STARTGAME, keeping the computer
						// level already set.
						setGameMode(MODE_STARTGAME);
					}else{
						playSound(SND_DECIDE);
						setGameMode(MODE_SELECT);
					}
					break;
				default:
					break;
				}
				break;
			case MODE_YOU_WIN:
				switch(gameStep){
				case 0:
					// Blinks the point slot of the game just decided, then moves GameCtr on to the
					// next slot.
					setBlinkPointSignal(GameCtr++);
					playSound(SND_WIN);	// 勝ち
					gameTimer = 0;
					gameStep++;
				case 1:
					if(gameTimer++>70 || keyTrig==KEY_FIRE || keyTrig==KEY_5){
						gameTimer=0;
						gameStep++;
						stopBlinkPointSignal();
					}
					break;	// 終了待ち
				case 2:
					// A match is first to two wins. Until then the balls are re-racked and Player,
					// the winner, places the cue ball to break.
					if ( (WinNum[PLAYER_1]<2) && (WinNum[PLAYER_2]<2) ){
						initBall();
						setGameMode(MODE_SETPOS);
						setSoftKey(cmdShot,cmdMode);
						clearKey();
					}else{
						switch(playMode){
						case PMODE_SINGLE:	// レベル増加
							// Beating level 99 records maxComLv as 100, which the record screen
							// shows with an extra mark.
							if(nowComLv>=COMLVL_MAX){
								maxComLv=COMLVL_MAX+1;
								setGameMode(MODE_CLEARED);		// 終了処理
							}else{
								// The next match starts one level higher, and the best level
								// reached is raised to match.
								nowComLv++;						// コンピュータレベル設定、次ゲームに引継ぐ
								if(maxComLv<nowComLv)
									maxComLv=nowComLv;
								setGameMode(MODE_NEXTGAME);		// 次ゲームに進む
							}
							break;
						case PMODE_TRIAL:	// 勝ち数（最大9999)
							if(trialWinCnt[trialLv]<9999)
								trialWinCnt[trialLv]++;
							setGameMode(MODE_NEXTGAME);
							break;
						default:
							setGameMode(MODE_NEXTGAME);
							break;
						}
						// Records and the new best level are saved at the end of each match.
						saveScore();
					}
					break;
				default:
					break;
				}
				break;
			case MODE_YOU_LOSE:
				switch(gameStep){
				case 0:
					setBlinkPointSignal(GameCtr++);
					playSound(SND_LOSE);	// 負け
					gameTimer=0;
					gameStep++;
				case 1:
					if(gameTimer++>50 || keyTrig==KEY_FIRE || keyTrig==KEY_5){
						gameTimer=0;
						gameStep++;
						stopBlinkPointSignal();
					}
					break;	// 終了待ち
				case 2:
					// After a lost game in single or trial mode the computer breaks, so it goes
					// straight to thinking.
					if ( (WinNum[PLAYER_1]<2) && (WinNum[PLAYER_2]<2) ){
						initBall();
						if ( playMode == PMODE_SINGLE || playMode == PMODE_TRIAL )	
							setGameMode(MODE_COMTHINK);	// コンピュータ思考になる
						else {
							setGameMode(MODE_SETPOS);
							setSoftKey(cmdShot,cmdMode);		// 次に進む
							clearKey();
						}
					}else{
						switch(playMode){
						case PMODE_SINGLE:
							setGameMode(MODE_GAMEOVER);		// 終了処理
							break;
						case PMODE_TRIAL:
							setGameMode(MODE_GAMEOVER);		// 終了処理
							break;
						default:
							setGameMode(MODE_NEXTGAME);		// 次ゲームに進む
							break;
						}
						saveScore();
					}
					break;
				default:
					break;
				}
				break;
			case MODE_CLEARED:
				switch(gameStep){
				case 0:
					clearSoftKey();
					setSoftKeyL(cmdTitle);
					playSound(SND_CLEARED);
					gameStep++;
					break;
				case 1:
					switch(keyTrig){
					case	KEY_1:
					case	KEY_5:
					case	KEY_FIRE:
					case	KEY_A:
						// Any playing track is stopped before going back to the title, which
						// starts its own music.
						JNineBallRes.stopTrackAll();
						setGameMode(MODE_TITLE);
						break;
					default:
						break;
					}
				default:
					break;
				}
				break;
			case MODE_GAMEOVER:
				switch(gameStep){
				case 0:
					clearSoftKey();
					setSoftKeyL(cmdTitle);
					playSound(SND_GAMEOVER);
					gameStep++;
					break;
				case 1:
					switch(keyTrig){
					case	KEY_1:
					case	KEY_5:
					case	KEY_FIRE:
					case	KEY_A:
						JNineBallRes.stopTrackAll();
						setGameMode(MODE_TITLE);
						break;
					default:
						break;
					}
				default:
					break;
				}
				break;
			default:
				break;
			}

			// Asks for a repaint. If frame time is left, it paints now and sleeps out the rest, so
			// a frame lasts at least SLEEP_TIME ms. A frame that ran over neither forces a paint
			// nor sleeps.
			repaint();

			if((lastTime + SLEEP_TIME) - System.currentTimeMillis() > 0){
				serviceRepaints();
				long t2 = (lastTime + SLEEP_TIME) - System.currentTimeMillis();
				if(t2>0){
					try{Thread.sleep(t2);}catch ( Exception e ){}
				}
			}

			// Draw routines blink items on drawTimer bits: bit 2 for fast blinking and bit 8 for
			// slow.
			drawTimer++;

			// Applies the mode change queued during this frame, after its paint has been
			// requested.
			if(gameMode != nextMode){ changeGameMode(); }

		}
	}
	
	// ゲーム処理用サブ
	private void initRound(boolean gameStart)	{ // １ゲーム開始時の初期化
		// Sets the computer strength for the match: the chosen level in single play, 0/33/66/99
		// for the four trial levels, and 0 otherwise.
		switch(playMode){
		case PMODE_SINGLE:
			ComLvl=nowComLv;
			break;
		case PMODE_TRIAL:
			switch ( trialLv ) {
			case 0:	ComLvl = 0;	break;
			case 1:	ComLvl = 33; break;
			case 2:	ComLvl = 66; break;
			case 3:	ComLvl = 99; break;
			default:
				break;
			}
			break;
		default:
			ComLvl=0;
			break;
		}

		Player = PLAYER_1;
		// Every call shown passes true, which resets Round to 0.
		Round=gameStart?0:Round+1;	// 対戦回数初期化（＝初期化０，対戦毎カウントアップ）
		GameCtr = 0;							// ゲーム回数初期化
		for( int i = 0 ; i < PLAYER_NUM ; i++ )	{
			for( int k = 0 ; k < 3 ; k++ )
				WinFlg[i][k] = false;			// 星フラグクリア
			WinNum[i] = 0;									// 勝ち数クリア
		}
		initBall();
	}			
	
	// ボール配置
	public void initBall(){
		// For each entry, (b>>8)&0xff and b&0xff are each offset by 2. The first is scaled by 25/8
		// px across and the second by 33/8 px down from a rack centre at (27, 17) px.
		int bx1[]={0x0202,0x0204,0x0200,0x0101,0x0301,0x0002,0x0402,0x0103,0x0303,0x0202};
		// The whole rack shifts by a random 0 or 1 px sideways and 0..3 px down, plus half a
		// pixel. Each ball also gets its own jitter of less than 1/16 px either way.
		int bo1=Rnd()%(2);
		int by1=Rnd()%(4);
		int wx1=(bo1<<16)+(1<<15);
		int wy1=(by1<<16)+(1<<15);
		for(int i=0;i<BALLNUM;i++){
			bx[i]=(((bx1[i]>>8)&0xff)-2)*(25*(1<<13))+(27*(1<<16))+(Rnd()%(1<<13))-(1<<12)+wx1;
			by[i]=((( bx1[i]&0xff)-2)*(33*(1<<13)))+(17*(1<<16))+(Rnd()%(1<<13))-(1<<12)+wy1;
			bvx[i]=0;
			bvy[i]=0;
			vrh[i]=0;
			vrvx[i]=0;
			vrvy[i]=0;
			BallFlg[i] = BFLG_ALIVE;
		}
		// The cue ball starts at (27, 83) px. breakFlg limits placement to the break area and
		// turns off roll for the first shot.
		bx[0]=(27*(1<<16));
		by[0]=(83*(1<<16));
		destBall = 1;			// 打撃する的球番号
		breakFlg = true;

		for(int i=0;i<PLAYER_NUM;i++){
			// The aim starts on the target ball's centre pixel: the fraction is cleared and half a
			// pixel added.
			csrx[i][CSR_DIR]=(bx[destBall]&0xffff0000)+(1<<15);
			csry[i][CSR_DIR]=(by[destBall]&0xffff0000)+(1<<15);
			csrx[i][CSR_POW]=0;
			csry[i][CSR_POW]=(80)*(1<<16);
			csrx[i][CSR_PNT]=(2<<16);
			csry[i][CSR_PNT]=(2<<16);
			csrx[i][CSR_POS]= bx[0];
			csry[i][CSR_POS]= by[0];
		}
		// The backups are taken at once, so a computer break that follows restores from the new
		// rack.
		System.arraycopy(bx, 0, bxBK, 0, bx.length);	// 座標バックアップ
		System.arraycopy(by, 0, byBK, 0, by.length);
		System.arraycopy(BallFlg, 0, BallFlgBK, 0, BallFlg.length);
	}
	
	// ボール移動（物理演算）　全ボール停止でtrue
	public boolean moveBall(){	// ball move control
		// Advances every ball one frame: positions move first, then overlapping pairs are rewound
		// to contact and bounced, then friction, roll, pockets and cushions are applied. The
		// scratch buffers tx/ty take the collision results, so bvx/bvy keep the pre-collision
		// values until the friction pass writes them back.
		int[] tx=new int[BALLNUM];	// temporari buffer
		int[] ty=new int[BALLNUM];
		// The identity order makes the cue ball the first outer ball, so its hit is known when the
		// first-touch test runs.
		int[] order={0,1,2,3,4,5,6,7,8,9};	// 衝突判定順

		for ( int i = 0  ; i < BALLNUM ; i++ )	{
			bx[i] += bvx[i];		// 座標更新
			by[i] += bvy[i];
			tx[i] = bvx[i];		// 速度バッファ
			ty[i] = bvy[i];
			HitNo[i] = -1;		// ballhit処理用
		}

		boolean hitSound=false;
		for( int i = 0 ; i < (BALLNUM-1) ; i++ )	{
			int j=order[i];
			int hit=-1;
			if(BallFlg[j]==BFLG_ALIVE){
				long x1=bx[j];
				long y1=by[j];
				for(int n=i+1;n<BALLNUM;n++){
					int k=order[n];
					if(BallFlg[k]==BFLG_ALIVE) {
						long x2=bx[k];
						long y2=by[k];
						// A bounding-box test rejects far pairs cheaply before the exact squared
						// distance, which is done in long because squares of 16.16 values overflow
						// int. Centres 4 px apart give 16 < 25, a hit.
						if((Math.abs(x1 - x2) <= BALLSIZE)&&(Math.abs(y1 - y2) <= BALLSIZE)&&((((x1 - x2) * (x1 - x2)) +((y1 - y2) * (y1 - y2))) < (long)BALLSIZE*BALLSIZE)){
							hit=k;
							HitNo[j] = k;	// ballhit処理用
							HitNo[k] = j;

							// A pair recorded as partners in the previous frame is not bounced
							// again. This stops balls that are still separating from bouncing and
							// sounding every frame.
							if ( (PrevHitNo[j]!=k) && (PrevHitNo[k]!=j))	{	// 前回衝突と違う場合
								hitSound=true;
								CalcPoint(j,k);	// 接触位置まで戻す
								x1=bx[j];
								y1=by[j];
								x2=bx[k];
								y2=by[k];

								// r is the centre distance in 16.16, about BALLSIZE after the
								// rewind. (sy, sx) is the unit vector from j to k: sy holds its x
								// part and sx its y part.
								long r=sqrt((((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2)))>>16);
								long vx1=tx[j];
								long vy1=ty[j];
								long vx2=tx[k];
								long vy2=ty[k];
								long sx = ((y2-y1)<<16)/r;
								long sy = ((x2-x1)<<16)/r;
								// p is each ball's speed along the line of centres and q its speed
								// across it. The lines below give each ball the other's p, as in
								// an equal-mass elastic hit. Each ball keeps its own q, plus a
								// tenth of the other's q and a side-spin term.
								long p1 = ((vx1*sy)+(vy1*sx))>>16;	// 衝突方向速度
								long p2 = ((vx2*sy)+(vy2*sx))>>16;
								long q1 = ((-vx1*sx)+(vy1*sy))>>16;	// 非衝突方向速度
								long q2 = ((-vx2*sx)+(vy2*sy))>>16;
								long nq1 = q1+q2/10+((p2*vrh[k])>>16)/40;
								long nq2 = q2+q1/10+((p1*vrh[j])>>16)/40;

								tx[j]=(int)(((p2*sy)-(nq1*sx))>>16); // 衝突方向速度を交換して戻す
								ty[j]=(int)(((nq1*sy)+(p2*sx))>>16);
								tx[k]=(int)(((p1*sy)-(nq2*sx))>>16);
								ty[k]=(int)(((nq2*sy)+(p1*sx))>>16);

								// Each ball's side spin loses a tenth of the other's, using the
								// value from before this collision.
								int ath=vrh[j]; // 回転衝突計算
								vrh[j]-=vrh[k]/10;
								vrh[k]-=ath/10;
                                                
								// After contact, roll is added at six times strength, plus a fifth
								// of the ball's own pre-collision velocity, which produces follow
								// or draw.
								tx[j]+=(vrvx[j]*6+vx1/5);
								ty[j]+=(vrvy[j]*6+vy1/5);
								tx[k]+=(vrvx[k]*6+vx2/5);
								ty[k]+=(vrvy[k]*6+vy2/5);
                                                
								int vxl=vrvx[j];
								int vyl=vrvy[j];
								vrvx[j]=vrvx[j]/2+vrvx[k]/10;
								vrvy[j]=vrvy[j]/2+vrvy[k]/10;
								vrvx[k]=vrvx[k]/2+vxl/10;
								vrvy[k]=vrvy[k]/2+vyl/10;
							}
						}
					}
				}
				// If several balls overlap the cue ball in the same frame, hit holds the
				// highest-numbered one. Hitting the wrong ball first is a foul. Notice and sound
				// appear only in MODE_MOVING, so the computer's trial shots stay silent.
				if(j==0 && hit>0 && FirstTouchBall<0){	// 手球が最初に触れたボール
					FirstTouchBall=hit;
					if(FirstTouchBall != destBall){
						FoulFlg=true;
						if(gameMode==MODE_MOVING){
							noteKind=IMG_NOTE_FOUL;
							noteLoad=true;
							foulTimer=NOTE_DISP_TIME;
							playSound(SND_FOUL);
						}
					}
				}
			}
		}

		for( int i = 0 ; i < BALLNUM ; i++ )	{
			if  ( BallFlg[i] != BFLG_ALIVE )		// ボールがアライブじゃない場合＝ポケット済
				continue;
			PrevHitNo[i] =  HitNo[i];		// 前回ボールヒットしたボール記録
			// Friction keeps 252/256 of the speed each frame: 4 px/frame becomes 3.9375.
			bvx[i] = (tx[i]*252)>>8;		// 摩擦
			bvy[i] = (ty[i]*252)>>8;
			vrh[i] = (vrh[i]*252)>>8;

			// Each frame a ninth of the roll is added to velocity and the roll drops to 8/9, so
			// spin feeds the motion gradually.
			bvx[i] +=  vrvx[i]/9;				// 回転加算
			bvy[i] +=  vrvy[i]/9;
			vrvx[i] *= 8;
			vrvx[i] /= 9;
			vrvy[i] *= 8;
			vrvy[i] /= 9;
			// A ball stops when both velocity parts are below 1/4 px per frame and both roll parts
			// are below 100 raw units; side spin is not checked.
			if( ((Math.abs(bvx[i]) < ((1<<16)>>2))&&(Math.abs(bvy[i]) < ((1<<16)>>2)))&&((Math.abs(vrvx[i]) < 100)&&(Math.abs(vrvy[i]) < 100))){
				bvx[i] = 0;	// 摩擦による停止
				bvy[i] = 0;
			}

			// The corner zones and side-pocket bands come before the cushion branch, so a ball
			// inside them gets no bounce and is pocketed once its centre reaches the table edge.
			if ( bx[i] < PSIZE_CORNER && by[i] < PSIZE_CORNER ){	//  左上コーナーポケット
				if ( bx[i] <= 0 || by[i] <= 0 )
					PocketIn( i );
			}
			else if ( bx[i] > (TblSizeX<<16)-PSIZE_CORNER && by[i] < PSIZE_CORNER )	{	//  右上コーナーポケット
				if ( bx[i] >= (TblSizeX<<16) || by[i] <= 0 )
					PocketIn( i );
			}
			else if ( bx[i] < TblAreaX0 && by[i] > 3375104 && by[i] < 3833856 )	{	//  横ポケット(左)
				if ( bx[i] <= 0 )
					PocketIn( i );
			}
			else if ( bx[i] > TblAreaX1 && by[i] > 3375104 && by[i] < 3833856 )	{	//  横ポケット(右)
				if ( bx[i] >= (TblSizeX<<16) )
					PocketIn( i );
			}
			else if ( bx[i] < PSIZE_CORNER && by[i] > (TblSizeY<<16)-PSIZE_CORNER )	{	//  左下コーナーポケット
				if ( bx[i] <= 0 || by[i] >= (TblSizeY<<16) )
					PocketIn( i );
			}
			else if ( bx[i] > (TblSizeX<<16)-PSIZE_CORNER && by[i] > (TblSizeY<<16)-PSIZE_CORNER )	{	//  右下コーナーポケット
				if ( bx[i] >= (TblSizeX<<16) || by[i] >= (TblSizeY<<16) )
					PocketIn( i );
			} 
			else {	// クッション処理
				long ax=0;
				long ay=0;

				// A ball that crossed a cushion line is pulled back along its path onto the line.
				// The other coordinate is corrected by the same fraction, and the correction is
				// skipped when that velocity part is zero.
				if  ( bx[i] < TblAreaX0 )	{
					if ( bvx[i] != 0 )
						by[i]-=bvy[i]*(bx[i]-(long)TblAreaX0)/bvx[i];
					bx[i] = TblAreaX0;	// 補正
					// (ax, ay) is built to lie roughly along the cushion that was hit; the small
					// first term tilts it in proportion to the squared speed into the cushion.
					ax = (int)((-bvy[i]*((((long)bvx[i]*bvx[i])/150)>>16))>>16);	// 摩擦係数
					ay = bvx[i];
				}

				if ( bx[i] > TblAreaX1 )	{
					if ( bvx[i] != 0 )
						by[i]-=bvy[i]*(bx[i]-(long)TblAreaX1)/bvx[i];
					bx[i] = TblAreaX1;	// 補正
					ax = (int)((-bvy[i]*((((long)bvx[i]*bvx[i])/150)>>16))>>16);
					ay = bvx[i];
				}

				if ( by[i] < TblAreaY0 )	{
					if ( bvy[i] != 0 )
						bx[i]-=bvx[i]*(by[i]-(long)TblAreaY0)/bvy[i];
					by[i] = TblAreaY0;	// 補正
					ax = -(bvy[i]);
					ay = (int)((bvx[i]*((((long)bvy[i]*bvy[i])/150)>>16))>>16);
				}

				if ( by[i] > TblAreaY1 )	{
					if ( bvy[i] != 0 )
						bx[i]-=bvx[i]*(by[i]-(long)TblAreaY1)/bvy[i];
					by[i] = TblAreaY1;	// 補正
					ax = -(bvy[i]);
					ay = (int)((bvx[i]*((((long)bvy[i]*bvy[i])/150)>>16))>>16);
				}
								
				// Velocity is split along (ax, ay) and along its perpendicular (sx, sy). The first
				// part is kept at 230/256 and the second reversed at 192/256. Hitting the left
				// cushion at (-4, 2) px/frame leaves about (3.2, 1.4).
				long r = (ax*ax + ay*ay)>>16;
				long sx = ay;
				long sy = -ax;
				long sr = (sx*sx + sy*sy)>>16;
				// r is zero when no cushion was crossed, because ax and ay stay 0; the ball then
				// keeps its velocity.
				if ( r == 0 || sr == 0 )	{	// 反射なし
					continue;		// 次のボールへ
				}

				long k1 = ((bvx[i] * ax + bvy[i] * ay)>>16);		// 法線方向速度
				long k2 = ((bvx[i] * sx + bvy[i] * sy)>>16);		// 接線方向速度
				long nx1 = (k1*ax/r*230)>>8;
				long ny1 = (k1*ay/r*230)>>8;
				long nx2 = (k2*sx/sr*192)>>8;
				long ny2 = (k2*sy/sr*192)>>8;
				long rr = sqrt(r);
				// Side spin adds speed along the cushion direction; dividing by rr = sqrt(r)
				// removes the length of (ax, ay).
				long rx = ax*vrh[i]/rr;
				long ry = ay*vrh[i]/rr;
				bvx[i]=(int)(nx1-nx2-rx);
				bvy[i]=(int)(ny1-ny2-ry);

				// クッション速度による回転変化
				vrh[i]=(vrh[i]>>3)-(int)(((k1<<16)/sqrt(r))>>2);
			}
		}

		// The contact sound and vibration fire once per frame at most, and only in real play.
		if ( gameMode == MODE_MOVING )
		{
			if(hitSound){
				playSound(SND_HIT);	// 衝突音
				if ( optVib ) GmodeDeviceJ.setVibration(50);
			}
		}

		// Any ball on the table that is still moving returns false; pocketed balls are ignored.
		for( int i = 0 ; i < BALLNUM ; i++ )	{
			if  ( BallFlg[i] != BFLG_ALIVE )		// ボールがアライブじゃない場合＝ポケット済
				continue;
			if(bvx[i]==0 && bvy[i]==0) continue;
			return false;
		}
		return true;
	}

	// ポケットイン処理（手球の場合ファウル）
	public void PocketIn(int num){
		// Recording the shooter's index is how ownership of pocketed balls is kept. A pocketed cue
		// ball makes the shot a foul, and its notice is raised only once per shot.
		BallFlg[num] = Player;					// プレイヤーの球を設定する
		if(num==0){
			if(gameMode==MODE_MOVING){
				if(FoulFlg==false){
					playSound(SND_FOUL);
					noteKind=IMG_NOTE_FOUL;
					noteLoad=true;
					foulTimer=NOTE_DISP_TIME;
				}
				if ( optVib ) GmodeDeviceJ.setVibration(100);
			}
			FoulFlg = true;
		}else{
			// Each pocketed object ball counts toward keeping the turn and blinks its mark in the
			// ball list.
			PocketInNum++;
			if(gameMode==MODE_MOVING){
				playSound(SND_POCKETIN);	// ポケットイン音
				if ( optVib ) GmodeDeviceJ.setVibration(100);
				setBlinkBallList(num);
			}
		}
		// Zeroing the velocity keeps the pocketed ball from counting as moving when moveBall
		// checks whether all balls have stopped.
		bvx[num] = bvy[num] = 0; 
	}

	// 衝突時に接触位置まで戻す
	public void CalcPoint(int ballA,int ballB){
		// Solves |dp + dv*t| = BALLSIZE for t, with dp and dv the relative position and velocity
		// in 16.16. The smaller root is the moment of first contact, which is negative while the
		// balls overlap.
		long x1, y1, x2, y2 , vx1 , vy1 , vx2 , vy2;
		vx1 = bvx[ballA];													// 球Ａの移動速度
		vy1 = bvy[ballA];
		vx2 = bvx[ballB];													// 球Ｂの移動速度
		vy2 = bvy[ballB];
		x1 = bx[ballA];														// 球Ａの座標
		y1 = by[ballA];
		x2 = bx[ballB];														// 球Ｂの座標
		y2 = by[ballB];
		long a, b , c , t1;
		a = ( (vx1-vx2) * (vx1-vx2) + (vy1-vy2) * (vy1-vy2) ) >> 16;
		b = 2 *  ( (vx1-vx2)*(x1-x2) + (vy1-vy2)*(y1-y2) ) >> 16;
		c = ( (x1-x2)*(x1-x2) + (y1-y2)*(y1-y2) - ( (long)BALLSIZE*BALLSIZE ) ) >> 16;
		// a is zero when both balls move with the same velocity, so there is nothing to rewind.
		if( a <= 0 )
			t1 = 0;
		else
			t1 = ( ( -b - sqrt( (b*b - (4*a*c)) >> 16 ) ) << 15 ) / a;

		// t1 は接触時刻
		if(t1<=(-(1<<16)))t1=(-(1<<16));
		// The rewind is limited to one frame; each ball moves back along its own velocity.
		bx[ballA] = (int)( ((vx1 * t1 ) >> 16) + x1 );
		by[ballA] = (int)( ((vy1 * t1 ) >> 16) + y1 );
		bx[ballB] = (int)( ((vx2 * t1 ) >> 16) + x2 );
		by[ballB] = (int)( ((vy2 * t1 ) >> 16) + y2 );
	}

	/**
	 * The test is strict, so centres exactly BALLSIZE apart do not touch. A ball is never counted
	 * as touching itself or a pocketed ball.
	 */
	public boolean isTouch(int ball1,int ball2){	// return false case off touch
	int x1,y1,x2,y2;
		if(ball1==ball2) return false;			// 対象が同じ場合チェックしない
		if(BallFlg[ball1]!=BFLG_ALIVE) return false; // 無効球はチェックしない
		if(BallFlg[ball2]!=BFLG_ALIVE) return false;
		x1=bx[ball1];
		y1=by[ball1];
		x2=bx[ball2];
		y2=by[ball2];
		long x=(x2-x1);
		long y=(y2-y1);
		if( (x*x+y*y)<((long)BALLSIZE*BALLSIZE) ) return true;
		return false;
	}

	/**
	 * Pushes ball2 straight away from ball1 until their centres are BALLSIZE + 0.5 px apart.
	 * Returns true only if ball2 had to move.
	 */
	public boolean correctBallPositionSub(int ball1,int ball2){	// ball1 と接触した ball2 を離れた位置に補正する
		int x1,y1,x2,y2;
		if(ball1==ball2) return false;			// 対象が同じ場合チェックしない
		if(BallFlg[ball1]!=BFLG_ALIVE) return false; // 無効球はチェックしない
		if(BallFlg[ball2]!=BFLG_ALIVE) return false;
		x1=bx[ball1];
		y1=by[ball1];
		x2=bx[ball2];
		y2=by[ball2];
		// Nudges identical centres 1/256 px apart so a push direction exists.
		if(x1==x2 && y1==y2)x1+=256;
		long x=(x2-x1);
		long y=(y2-y1);
		long d=x*x+y*y;
		if( ( d<((long)BALLSIZE*BALLSIZE) )&&(d!=0) )
		{
			// scale is the wanted distance over the current one: centres 4 px apart give 5.5/4,
			// which puts ball2 5.5 px from ball1.
			long scale = ((long)(BALLSIZE+(1<<15))<<16) / sqrt( d >>16 );	// 直径＋0.5ドット離す
			int xs = bx[ball2];
			int ys = by[ball2];
			bx[ball2] = (int)(x1+((scale*(x2-x1))>>16));
			by[ball2] = (int)(y1+((scale*(y2-y1))>>16));
			int mx=0;
			int my=0;
			// If the push would leave the play area, ball2's old position is moved 1 px inward and
			// the push is tried again from there.
			if(bx[ball2] < TblAreaX0 ) mx = 1<<16;
			if(bx[ball2] > TblAreaX1 ) mx = -(1<<16);
			if(by[ball2] < TblAreaY0 ) my = 1<<16;
			if(by[ball2] > TblAreaY1 ) my = -(1<<16);
			if(mx!=0||my!=0){	// 台の外に出た場合は元の位置から少しずらして再補正
				bx[ball2]=xs+mx;
				by[ball2]=ys+my;
				correctBallPositionSub( ball1 , ball2 );
			}
			return true;
		}
		return false;
	}

	/**
	 * Pushes ballA clear of each ball in turn. If after a push it still overlaps any ball, it goes
	 * back to the last saved spot moved 1 px down, and the scan restarts.
	 */
	public void correctBallPosition(int ballA){
		int x=bx[ballA];
		int y=by[ballA];
		for ( int i = 0 ; i < BALLNUM ; i++ ){
			if(correctBallPositionSub( i , ballA )){
				for(int j=0;j<BALLNUM;j++){
					if (isTouch(j,ballA)){	// まだ重なる場合は下へずらしてやり直し
						bx[ballA]=x;
						by[ballA]=y+(1<<16);
						x=bx[ballA];
						y=by[ballA];
						i=0;
						break;
					}
				}
			}
		}
	}

	// ショット開始
	private void nowShot(){
		// Starts the shot: switches to MODE_MOVING, shows whose shot it is and sets the cue ball
		// moving through initShot.
		clearSoftKey();
		setGameMode(MODE_MOVING);
		noteKind=Player==PLAYER_2?IMG_NOTE_PLAY2:IMG_NOTE_PLAY1;
		noteLoad=true;
		foulTimer=0;
		initShot();
		playSound(SND_SHOT);	// ＳＨＯＴ音
		if ( optVib ) GmodeDeviceJ.setVibration(150);
		System.gc();
	}

	// ショット初速計算
	public void initShot()	{
		// Turns the current player's cursors into the cue ball's starting velocity and spin. It
		// also clears the per-shot results, so every real or trial shot starts with no foul, no
		// first touch and no pockets.
		long	dx, dy;
		int		len;

		// pow maps power 0..100<<16 to a speed of 0..8 px per frame: power 80 gives 6.4.
		dx = (csrx[Player][CSR_DIR] - bx[0]);
		dy = (csry[Player][CSR_DIR] - by[0]);

		// パワー取得
		long	pow = ((csry[Player][CSR_POW])*10*8/(100*10));

		FirstTouchBall = -1;
		PocketInNum = 0;
		FoulFlg = false;

		for ( int i = 0 ; i < BALLNUM ; i++ )	{	// HITブロックを初期化
			HitNo[i]=-1;
			PrevHitNo[i]=-1;
		}


		// ボールの速度を求める。
		len = sqrt( (dx*dx + dy*dy)>>16 );
		// Velocity is the direction times pow over len, the 16.16 distance to the aim point. sqrt
		// returns 1 for zero, so aiming at the cue ball gives zero speed instead of dividing by
		// zero.
		bvx[0] = (int)(( dx * pow ) / len);
		bvy[0] = (int)(( dy * pow ) / len);
		// Side spin comes from the spin point's column: column 0 gives +2<<16, column 2 none and
		// column 4 -2<<16.
		vrh[0]=-(csrx[Player][CSR_PNT]-(2<<16));
		vrvx[0]=0;
		vrvy[0]=0;
		// Break shots get no roll. Otherwise row y gives -(y - 1.25) units: row 0 gives +1.25, row
		// 4 gives -2.75. This is scaled by the shot direction, by power and by 3/100.
		if(!breakFlg){						// 縦回転
			int vr=-(csry[Player][CSR_PNT]-(2<<16)+(1<<15)+(1<<14));
			vrvx[0]=(int)((dx*vr/len*(pow>>16))/(100)*3);
			vrvy[0]=(int)((dy*vr/len*(pow>>16))/(100)*3);
		}

	}

	/**
	 * Returns the centre distance between two balls in 16.16 pixels.
	 */
	private long getBallDist(int o1,int o2){
		long x=bx[o1]-bx[o2];
		long y=by[o1]-by[o2];
		return sqrt((x*x+y*y)>>16);
	}

	// ＣＯＭ処理
	public void comThink() {
		// Chooses the computer's aim, power and spin for Player without moving the real table.
		// With ball in hand it first places the cue ball, then tries aim offsets around the
		// target, bank points along the four edges, and finally a random aim. Random error scaled
		// by level is then added, and all balls are restored from the backups.
		boolean hitFlg=false;
		int baseX=bx[destBall];	// 的球を基準にヒットラインを設定
		int baseY=by[destBall];
		comThinkStep=0;
		// Paints the thinking screen at once, before the slow search.
		repaintAll();
		if(breakFlg==false){
			if ( FoulFlg ){	// 手球を置く位置を決める
				// Picks a pocket near the target: x = 0 or 55 px by the half the ball is in, y =
				// 0, 55.5 or 111 px by the third. A target at (40, 20) picks (55, 0).
				long px = baseX/((TblSizeX<<16)/2) * (TblSizeX<<16);	// 近いポケット
				long py = baseY/((TblSizeY<<16)/3) * ((TblSizeY<<16)/2);
				long len = sqrt( ((px-baseX)*(px-baseX) + (py-baseY)*(py-baseY))>>16 );
				// (ux, uy) is the 16.16 unit vector from the target toward that pocket. The cue
				// ball goes n px behind the target on the far side, for the first n from 10 to 29
				// where it overlaps no ball.
				int ux = (int)(((px-baseX)<<16)/len);	 // 単位ベクトル
				int uy = (int)(((py-baseY)<<16)/len);
				for ( int n = 10 ; n < 30 ; n++ ){	// ポケットの反対側で他の球に触れない位置
					bx[0] = baseX - ux*n;
					by[0] = baseY - uy*n;
					int i=1;
					while(i<BALLNUM){
						if( isTouch(0,i) ) break; else i++;
					}
					if(i>=BALLNUM) break;
				}
				correctBallPosition(0);
				bxBK[0]=bx[0];
				byBK[0]=by[0];
			}

			// dist is in whole pixels. Nearer targets get less power and a spin point set away
			// from the centre.
			long dist = getBallDist(0,destBall)>>16;
			if(dist < 20){
				csry[Player][CSR_POW] = 50 << 16;
				csrx[Player][CSR_PNT] = Rnd()%5 << 16;
				csry[Player][CSR_PNT] = 3 << 16;
			}else if(dist < 35){
				csry[Player][CSR_POW] = 60 << 16;
				csrx[Player][CSR_PNT] = 1+Rnd()%3 << 16;
				csry[Player][CSR_PNT] = 4 << 16;
			}else if(dist < 50){
				csry[Player][CSR_POW] = 70 << 16;
				csrx[Player][CSR_PNT] = 2 << 16;
				csry[Player][CSR_PNT] = 3 << 16;
			}else{
				csry[Player][CSR_POW] = 80 << 16;
				csrx[Player][CSR_PNT] = 2 << 16;
				csry[Player][CSR_PNT] = 2 << 16;
			}

			// The flags rank the outcomes found, best first: f1 nine pocketed, f2 target pocketed,
			// f3 anything pocketed, f4 a legal hit.
			boolean f1=false;	// 9番ポケット可能フラグ
			boolean f2=false;	// 的球ポケット可能フラグ
			boolean f3=false;	// ポケット可能フラグ
			boolean f4=false;	// ヒット可能フラグ
			int ofs1=0;
			int ofs2=0;
			int ofs3=0;
			int ofs4=0;
			long dx = baseX-bx[0];
			long dy = baseY-by[0];
			long len = sqrt( (dx*dx + dy*dy)>>16 );
			// (nx, ny) is perpendicular to the cue-to-target line and half a pixel long; each
			// offset unit shifts the aim point half a pixel sideways.
			int nx = (int)-((dy<<15)/len);	// ヒットラインの法線（1/2ドット単位）
			int ny = (int)((dx<<15)/len);
			// Level 0 gives 12 and so offsets up to ±5 half-pixels; level 99 gives 22 and offsets
			// up to ±10.
			int J = 12 + 10*ComLvl/COMLVL_MAX;	// ＣＯＭ　試行回数
			for ( int k = 1 ; k < J ; k++ ){
				// k = 1, 2, 3, 4, 5 give offsets 0, 1, -1, 2, -2.
				int ofs = (k&1)!=0 ? -k/2 : k/2;	// 中心から左右交互にずらす
				if ( comTestShot(baseX+ofs*nx, baseY+ofs*ny) ){
					// FoulFlg now holds the trial's result, because initShot cleared it. Above
					// level 30, trials that ended in a foul are skipped.
					if ( FoulFlg && ComLvl>30 ){
						continue;
					}
					if ( !f4 ){
						f4=true;
						ofs4=ofs;
					}
					// PocketInNum and BallFlg now describe the simulated outcome; a ball flagged
					// with Player was pocketed in the trial. Below level 60 the first pocketing
					// shot is accepted, and below 90 the first that pockets the target.
					if ( PocketInNum>0 ){
						f3=true;
						ofs3=ofs;
						if ( ComLvl<60 ) break;
						if ( BallFlg[destBall] == Player ){
							ofs2=ofs;
							f2=true;
							if ( ComLvl<90 ) break;
						}
						if ( BallFlg[9] == Player ){
							f1=true;
							ofs1=ofs;
							break;
						}
					}
				}
				comThinkStep++;
				repaintAll();
			}
			// Replays the best offset, because comTestShot writes the aim cursor and the last
			// trial may have used another offset.
			if(f1){
				comTestShot( baseX+ofs1*nx , baseY+ofs1*ny );
				hitFlg=true;
			}else if(f2){
				comTestShot( baseX+ofs2*nx , baseY+ofs2*ny );
				hitFlg=true;
			}else if(f3){
				comTestShot( baseX+ofs3*nx , baseY+ofs3*ny );
				hitFlg=true;
			}else if(f4){
				comTestShot( baseX+ofs4*nx , baseY+ofs4*ny );
				hitFlg=true;
			}

			// With no direct hit found, it falls back to full power and a random spin point, then
			// tries banks off the edges.
			if ( !hitFlg ){		// ＨＩＴ出来ない場合
				csry[Player][CSR_POW] = (100<<16);
				csrx[Player][CSR_PNT] = Rnd()%5 << 16;
				csry[Player][CSR_PNT] = Rnd()%5 << 16;
			}
				
			// The edge search steps 3 px at level 99 and 7 px at level 0, and stops at the first
			// edge point that gives a legal hit.
			int stp = 4*(COMLVL_MAX-ComLvl)/COMLVL_MAX+3;
			for ( int x=0 ; x<TblSizeX && !hitFlg ; x+=stp ){	// 上辺の探索
				hitFlg = comTestShot(x<<16,0);
				comThinkStep++;
				repaintAll();
			}
			for ( int y=0 ; y<TblSizeY && !hitFlg ; y+=stp ){	// 右辺の探索
				hitFlg = comTestShot(TblSizeX<<16,y<<16);
				comThinkStep++;
				repaintAll();
			}
			for ( int x=TblSizeX ; x>0 && !hitFlg ; x-=stp ){	// 下辺の探索
				hitFlg = comTestShot(x<<16,TblSizeY<<16);
				comThinkStep++;
				repaintAll();
			}
			for ( int y=TblSizeY ; y>0 && !hitFlg ; y-=stp ){	// 左辺の探索
				hitFlg = comTestShot(0,y<<16);
				comThinkStep++;
				repaintAll();
			}

			comThinkStep=0;
			repaintAll();

			// If nothing works, it aims within ±4 half-pixels of the target with a spin point of
			// (2, 0).
			if ( !hitFlg )	{	// not hit cource
				csrx[Player][CSR_DIR] = baseX+( Rnd()%9 - 4)*nx;
				csry[Player][CSR_DIR] = baseY+( Rnd()%9 - 4)*ny;
				csrx[Player][CSR_PNT] = 2<<16;
				csry[Player][CSR_PNT] = 0;
			}

			// Removes a random amount of power, up to 20 units at level 0 and none at 99.
			int ts=(20<<16)*(COMLVL_MAX-ComLvl)/COMLVL_MAX; // レベルに応じてパワーを荒らす
			if(ts>0) {
				int j=Rnd()%ts;
				csry[Player][CSR_POW]-=j;
				if(csry[Player][CSR_POW]<0) csry[Player][CSR_POW]=0;
			}
			// Aim error is 5 px scaled by (99 - level)/99, plus dist/(20 + level/5) px; trial
			// level 3 gets none. At level 0 with dist 40 the window is 7 px, so the aim moves by
			// up to ±3.5 px.
			int ta;
			if ( (playMode == PMODE_TRIAL) && (trialLv == 3) )
				ta = 0;
			else
				ta=(int)((5<<16)*(COMLVL_MAX-ComLvl)/COMLVL_MAX+((dist<<16)/(20+ComLvl/5))); // レベルと距離に応じて狙いを荒らす
			if(ta>0) {
				int ex=Rnd()%ta-ta/2;
				int ey=Rnd()%ta-ta/2;
				csrx[Player][CSR_DIR]+=ex;
				csry[Player][CSR_DIR]+=ey;
			}
		}else		// ＣＯＭブレイク処理
		{
			// For the break, the cue goes to one of five preset columns at y = 83 px. These are
			// written into the backups, so the restore below places it.
			int[] cx = { 3 , 13 , 27 ,41 ,51 };
			bxBK[0] = cx[Rnd()%5]<<16;
			byBK[0] = (83*(1<<16));

			csry[Player][CSR_POW] = (100)*(1<<16);
			csrx[Player][CSR_DIR] = baseX;
			csry[Player][CSR_DIR] = baseY;
			csrx[Player][CSR_PNT] = 2<<16;
			csry[Player][CSR_PNT] = 2<<16;
		}

		// Stops all motion and restores positions and flags. What remains of the search is the
		// cursors, plus any cue placement saved in the backups.
		for ( int n = 0 ; n < BALLNUM ; n++ )	{
			bvx[n] = 0;
			bvy[n] = 0;
			vrh[n] = 0;
			vrvx[n] = 0;
			vrvy[n] = 0;
		}
						
		System.arraycopy(bxBK, 0, bx, 0, bxBK.length);
		System.arraycopy(byBK, 0, by, 0, byBK.length);
		System.arraycopy(BallFlgBK, 0, BallFlg, 0, BallFlgBK.length);

	}

	/**
	 * Plays one trial shot at the given aim from the backed-up table. Returns true only if the cue
	 * ball's first contact is destBall without a foul. It then runs extra frames so the caller can
	 * read pockets and fouls from the live state.
	 */
	public boolean comTestShot(int csrx0,int csry0){	// ＣＯＭの試し打ち（ＣＰＵ負荷が大きい）
		csrx[Player][CSR_DIR]=csrx0;
		csry[Player][CSR_DIR]=csry0;
		boolean bHit=false;
		for ( int n = 0 ; n < BALLNUM ; n++ )	{
			bvx[n] = 0;
			bvy[n] = 0;
			vrh[n] = 0;
			vrvx[n] = 0;
			vrvy[n] = 0;
			bx[n] = bxBK[n];
			by[n] = byBK[n];
			BallFlg[n] = BallFlgBK[n];
		}
		initShot();

		bHit=false;
		int untouchedMoves=0;
		// Gives up after 20 frames without contact, or when the balls stop or a foul occurs;
		// contact with another ball first also ends the loop.
		while(untouchedMoves<20){
			if(moveBall()||FoulFlg) break;	// ミスショット
			if(FirstTouchBall<0){ untouchedMoves++;continue; }
			if(FirstTouchBall==destBall) bHit=true;
			break;
		}
		if ( bHit ){
			int addedMoves=0; // 運動時間追加
			// The extra 20 + level/3 frames let slower pockets show up: 53 frames at level 99.
			while(addedMoves<(20+ComLvl/3)){
				if(moveBall()||FoulFlg) break;
				addedMoves++;
			}
		}
		return bHit;
	}

	// 平方根（固定小数点）
	public int sqrt(long n){
		// Newton iteration for sqrt(n<<16), so a 16.16 input gives a 16.16 root: 4<<16 gives
		// 2<<16. Zero returns 1 so callers can divide by the result, and the loop is capped at
		// 1000 steps.
		long x,Ln;
		Ln=(1<<16);
		x = n;
		if(n==0)
			return 1;
		int count=0;
		while(Ln!=x && count<1000){
			Ln=x;
			// + binds tighter than >>, so this averages Ln and (n<<16)/Ln.
			x = Ln + ((n<<16)/ Ln)>>1;
			count++;
		}
		if(x==0)x=1;
		return (int)x;
	}

	// 乱数取得
	int	Rnd(){
		// Masking off the sign bit keeps later % results non-negative.
		return rand.nextInt()&0x7fffffff;
	}

	// 描画サブルーチン
	private int nowClipX0,nowClipY0,nowClipX1,nowClipY1;

	// クリッピング枠を設定
	private void setClipRect(int x,int y,int w,int h){
		// Only the drawClipped routines test against this rectangle.
		nowClipX0=x;
		nowClipY0=y;
		nowClipX1=x+w;
		nowClipY1=y+h;
	}

	// ボールリスト（カウンタセット）
	private void setBlinkBallList(int ball){
		// Balls 1..9 map to slots 0..8 of the ball list; the cue ball has no slot.
		if(ball>0)
			bTimerBallList[ball-1]=16;
	}
	// ポイントシグナル（カウンタセット）
	private void setBlinkPointSignal(int posit){
		bTimerPointSignal[posit]=16;
	}
	// 次プレイヤー（カウンタセット）
	private void setBlinkNowPlayer(){
		bTimerNowPlayer=16;
	}
	// ボールリスト（カウンタリセット）
	private void stopBlinkBallList(){
		for(int i=0;i<9;i++)
			bTimerBallList[i]=0;
	}
	// ポイントシグナル（カウンタリセット）
	private void stopBlinkPointSignal(){
		for(int i=0;i<3;i++)
			bTimerPointSignal[i]=0;
	}
	// 次プレイヤー（カウンタリセット）
	private void stopBlinkNowPlayer(){
		bTimerNowPlayer=0;
	}
	
	// 画面オフセットを加えたcopyArea
	public void copyArea(int x0,int y0,int width,int height,int toX,int toY){
		// Only the destination is shifted by the screen offset. Areas drawn at the buffer origin
		// can therefore act as a sprite sheet copied into the visible screen.
		super.copyArea(x0, y0, width, height, toX+PlatformJ.vOffsetW, toY+PlatformJ.vOffsetH);
	}
	
	// 壁紙表示
	void fillBG(Graphics g,int color){	// 壁紙描画
		// Fills the whole virtual screen, then copies it through the superclass without the
		// offset.
		g.setColor(color);
		g.fillRect(0,0,PlatformJ.vScreenW,PlatformJ.vScreenH);
		super.copyArea(0, 0, PlatformJ.vScreenW, PlatformJ.vScreenH, 0, 0);
	}
	private int numberDataX,numberDataY;

	// 数字画像の位置
	private void setNumberData(int ox,int oy){
		numberDataX=ox;
		numberDataY=oy;
	}
	
	// 数字のｃｏｐｙ（右詰め）
	private void copyNumber(int value,int sx,int sy,int degit,boolean ZeroFill){
		// sx is the right edge; each digit steps 6 px left, using 5x6 glyphs at numberDataX +
		// 5*digit. Without zero fill, glyph 10 draws the leading zeros after the first digit: 42
		// in three digits shows as blank, 4, 2.
		sx+=2;
		if(ZeroFill){
			for(int i=0;i<degit;i++){
				sx-=6;
				copyArea(numberDataX+(5*(value%10)),numberDataY,5,6,sx,sy);
				value=value/10;
			}
		}else{
			for(int i=0;i<degit;i++){
				sx-=6;
				copyArea((i>0&&value==0)?(numberDataX+(5*(10))):(numberDataX+(5*(value%10))),numberDataY,5,6,sx,sy);
				value=value/10;
			}
		}
	}

	private void drawMyRoundRect(Graphics g,int x0,int y0,int width,int height){
		// The top and bottom lines are one pixel short at each end, which rounds the corners.
		g.drawLine(x0+1,y0,x0+width-2,y0);
		g.fillRect(x0,y0+1,width,height-2);
		g.drawLine(x0+1,y0+height-1,x0+width-2,y0+height-1);
	}

	// ゲーム画面描画サブルーチン -----------------------------------

	// タイトル画面
	private void drawTitle(Graphics g){
		// Each draw routine follows the same pattern: step 0 builds the whole screen once and
		// falls into step 1, which redraws only what changes each frame. reDrawFlag forces step 0
		// again.
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			GmodeLogo2.clear(g);
			fillBG(g,colBaseGreen);
			g.setColor(0x4D8017);
			g.fillRect(0,0,60,126);
			g.setColor(0x84B54A);
			g.fillRect(60,0,60,126);
			// The two-tone fill drawn at the origin is copied to the visible screen before the
			// title image reuses that area.
			copyArea(0,0,120,126,0,0);
			g.drawImage(JNineBallRes.img[IMG_TITLE],0,0,Graphics.LEFT|Graphics.TOP);
			g.drawImage(JNineBallRes.img[IMG_OPT_SWITCH],123,0,Graphics.LEFT|Graphics.TOP);
			copyArea(0,0,43,24,8,16);
			copyArea(0,26,44,16,8,83);
			copyArea(44,0,36,42,72,69);
			drawStep++;
		case 1:
			break;
		default:
			break;
		}
	}

	// 基本画面
	private void drawSelect(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			fillBG(g,colBaseGreen);
			g.setColor(0x4D8017);
			g.fillRect(0,0,60,126);
			g.setColor(0x84B54A);
			g.fillRect(60,0,60,126);
			copyArea(0,0,120,126,0,0);
			g.drawImage(JNineBallRes.img[IMG_TITLE],0,0,Graphics.LEFT|Graphics.TOP);
			g.drawImage(JNineBallRes.img[IMG_OPT_SWITCH],123,0,Graphics.LEFT|Graphics.TOP);
			copyArea(0,0,43,24,8,16);
			drawStep++;
		case 1:
			// Draws five entries 22 px apart from y = 7; the highlighted artwork sits 40 px to the
			// right in the sheet. The chosen entry blinks on bit 2 after confirm and on bit 8
			// while choosing.
			for(int i=0,s=7,d=22;i<PMODE_KIND;i++,s=s+d){
				copyArea(0,42+(16*i),40,17,70,s);
				if(
						(gameStep==2&&(drawTimer&2)!=0)||
					(gameStep!=2&&(drawTimer&8)!=0)) continue;	// 見えなくする
				if(i==0&&playMode==PMODE_SINGLE)	copyArea(40,42+(16*i),40,17,70,s);
				if(i==1&&playMode==PMODE_COUPLE)	copyArea(40,42+(16*i),40,17,70,s);
				if(i==2&&playMode==PMODE_TRIAL)		copyArea(40,42+(16*i),40,17,70,s);
				if(i==3&&playMode==PMODE_OPTION)	copyArea(40,42+(16*i),40,17,70,s);
				if(i==4&&playMode==PMODE_RECORD)	copyArea(40,42+(16*i),40,17,70,s);
			}
			break;
		default:
			break;
		}
	}

	// オプション画面
	private void drawOption(Graphics g){
		String[] optName={"Sound(ON)","Sound(Off)","Vibration(ON)","Vibration(Off)","Backlight (Always on)","Backlight (as set)"};
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			fillBG(g,0x3D6612);
			g.drawImage(JNineBallRes.img[IMG_OPTION],0,0,Graphics.LEFT|Graphics.TOP);
			g.drawImage(JNineBallRes.img[IMG_OPT_SWITCH],123,0,Graphics.LEFT|Graphics.TOP);
			copyArea(0,0,37,17,6,5);
			g.setColor(0x9EB389);
			for(int i=60,s=4;s<116;s+=4)
				g.drawLine(s,i,s+2,i);
			copyArea(0,60,120,1,0,28);
			copyArea(0,60,120,1,0,102);
			drawStep++;
		case 1:
			break;
		default:
			return;
		}
		// Each row uses its highlighted artwork when under the cursor, and its arrow blinks with
		// drawTimer bit 8.
		copyArea(optCursor!=OPT_SND?0:52,17,52,6,20,48);
		copyArea(optCursor!=OPT_VIB?0:52,23,52,6,20,62);
		copyArea(optCursor!=OPT_LIGHT?0:52,29,52,6,20,76);
		copyArea(optCursor==OPT_SND&&(drawTimer&8)==0?72:80,0,4,6,11,48);
		copyArea(optCursor==OPT_VIB&&(drawTimer&8)==0?72:80,0,4,6,11,62);
		copyArea(optCursor==OPT_LIGHT&&(drawTimer&8)==0?72:80,0,4,6,11,76);
		copyArea(40,optSnd?0:8,28,6,80,48);
		copyArea(40,optVib?0:8,28,6,80,62);
		copyArea(40,optLight?0:8,28,6,80,76);
		// The description is drawn into a scratch band at buffer row 44, then copied to the bottom
		// of the screen.
		g.setColor(0x3D6612);
		g.fillRect(0,44,120,16);
		g.setColor(0xE0E0E0);
		switch(optCursor){
			case OPT_SND:
				g.drawString(optName[optSnd?0:1],60,44,Graphics.HCENTER|Graphics.TOP);
				break;
			case OPT_VIB:
				g.drawString(optName[optVib?2:3],60,44,Graphics.HCENTER|Graphics.TOP);
				break;
			case OPT_LIGHT:
				g.drawString(optName[optLight?4:5],60,44,Graphics.HCENTER|Graphics.TOP);
				break;
			default:
				break;
		}
		copyArea(0,44,120,16,0,88+22);
	}

	// 記録画面
	private void drawRecord(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			fillBG(g,0x910303);
			g.drawImage(JNineBallRes.img[IMG_RECORD],0,0,Graphics.LEFT|Graphics.TOP);
			g.drawImage(JNineBallRes.img[IMG_OPT_SWITCH],123,0,Graphics.LEFT|Graphics.TOP);
			copyArea(0,0,37,17,6,5);
			copyArea(37,0,56,6,5,32);
			copyArea(37,6,56,6,5,45);
			copyArea(37,12,56,6,5,58);
			g.setColor(0xC88080);
			for(int i=56,s=4;s<116;s+=4)
				g.drawLine(s,i,s+2,i);
			for(int x=0,s=57;s<108;s+=4)
				g.drawLine(x,s,x,s+2);
			copyArea(0,56,120,1,0,28);
			copyArea(0,56,120,1,0,28+13);
			copyArea(0,56,120,1,0,28+26);
			copyArea(0,56,120,1,0,28+52);

			copyArea(0,57,1,51,51,12+57);
			copyArea(0,57,1,51,31+52,12+57);

			copyArea(0,18,36,6,10,12+73);
			copyArea(0,24,36,6,10,12+82);
			copyArea(0,30,36,6,10,12+91);
			copyArea(37,30,36,6,10,12+100);

			copyArea(37,18,23,6,56,12+59);
			copyArea(61,18,17,6,91,12+59);

			setNumberData(37,24);
			// The best level has three digits; the extra mark appears once the game has been
			// cleared (value 100).
			copyNumber(maxComLv,113,45,3,false);
			if(maxComLv>COMLVL_MAX)
				copyArea(86,30,7,6,89,45);
			copyNumber(trialPlayCnt[0],78,85,4,false);
			copyNumber(trialPlayCnt[1],78,94,4,false);
			copyNumber(trialPlayCnt[2],78,103,4,false);
			copyNumber(trialPlayCnt[3],78,112,4,false);

			copyNumber(trialWinCnt[0],110,85,4,false);
			copyNumber(trialWinCnt[1],110,94,4,false);
			copyNumber(trialWinCnt[2],110,103,4,false);
			copyNumber(trialWinCnt[3],110,112,4,false);
			drawStep++;
		case 1:
			break;
		default:
			return;
		}
		// The play time changes, so it is redrawn every frame. Minutes and seconds are
		// zero-filled; hours are not.
		copyNumber(playTimeH,85,32,2,false);
		copyNumber(playTimeM,99,32,2,true);
		copyNumber(playTimeS,113,32,2,true);
		copyArea(79,18,1,6,87,32);
		copyArea(79,18,1,6,87+14,32);
	}

	// シングル処理
	private void drawSingleGame(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			fillBG(g,0x4D8017);	// 壁紙描画
			g.drawImage(JNineBallRes.img[IMG_STR_SINGLE],0,0,Graphics.LEFT|Graphics.TOP);
			g.drawImage(JNineBallRes.img[IMG_OPT_SWITCH],123,0,Graphics.LEFT|Graphics.TOP);
			g.setColor(0x5C991C);
			drawMyRoundRect(g,0,38,80,38);
			g.setColor(0x6EA632);
			drawMyRoundRect(g,35,46,40,22);
			copyArea(0,38,80,38,20,14);
			copyArea(0,0,24,32,20+6,17);
			copyArea(24,0,32,14,59,26);
			copyArea(24,26,29,6,38,12+66+12);
			g.setColor(0xAECC8E);
			for(int i=28,s=76;i<92;i+=4)
				g.drawLine(i,s,i+2,s);
			copyArea(0,76,120,1,0,-1+76);
			copyArea(0,76,120,1,0,76+34);
			setNumberData(0,32);
			drawStep++;
		case 1:
			break;
		default:
			return;
		}
		copyNumber(nowComLv,82,90,2,false);
		// Each arrow blinks only when the level can move that way; otherwise it shows the dim
		// frame.
		copyArea(nowComLv<maxComLv && nowComLv<COMLVL_MAX ? (drawTimer&8)!=0 ? 30:24 : 24,19,5,3,58,82);	
		copyArea(nowComLv>1 ? (drawTimer&8)!=0 ? 30:24 : 24,23,5,3,58,101);
	}

	// Couple処理
	private void drawCoupleGame(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			fillBG(g,0x046EDA);	// 壁紙描画
			g.drawImage(JNineBallRes.img[IMG_STR_COUPLE],0,0,Graphics.LEFT|Graphics.TOP);
			g.drawImage(JNineBallRes.img[IMG_OPT_SWITCH],123,0,Graphics.LEFT|Graphics.TOP);
			copyArea(0,0,54,36,33,18);
			copyArea(54,0,10,6,33+6,81);
			copyArea(54+11,0,11,6,33+21,81);
			copyArea(54+11+12,0,12,6,33+37,81);
			copyArea(54,8,34,6,33+10,12+69+12);
			g.setColor(0x82B7ED);
			for(int i=44,s=20;s<100;s+=4)
				g.drawLine(s,i,s+2,i);
			copyArea(0,44,120,1,0,74);
			copyArea(0,44,120,1,0,105);
			drawStep++;
		case 1:
			break;
		default:
			return;
		}
		copyArea(54,(drawTimer&8)!=0 ? 23:15,4,6,32,93);	 // サイン
		copyArea(54+8,(drawTimer&8)!=0 ? 23:15,4,6,33+51,93); // サイン
	}

	// トライアル処理
	private void drawTrialGame(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			fillBG(g,0x0381AA);	// 壁紙描画
			g.drawImage(JNineBallRes.img[IMG_STR_TRIAL],0,0,Graphics.LEFT|Graphics.TOP);
			g.drawImage(JNineBallRes.img[IMG_OPT_SWITCH],123,0,Graphics.LEFT|Graphics.TOP);
			g.setColor(0x04A4D9);
			drawMyRoundRect(g,0,47,69,31);
			copyArea(0,47,69,31,25,12);
			copyArea(0,0,53,6,20+13,10+6);
			copyArea(0,12,53,5,20+13,25);
			copyArea(0,6,24,6,25+22,33);
			copyArea(36,29,17,6,36,12+72+11);
			copyArea(51+3,29,1,6,58,12+72+11);	// ◇
			g.setColor(0x81C0D5);
			for(int i=78,s=20;s<100;s+=4)
				g.drawLine(s,i,s+2,i);
			for(int i=79,s=24;s<96;s+=4)
				g.drawLine(s,i,s+2,i);
			copyArea(0,78,120,1,0,11+49);
			copyArea(0,79,120,1,0,11+78);
			copyArea(0,78,120,1,0,11+78+17);
			setNumberData(0,41);
			drawStep++;
		case 1:
			break;
		default:
			return;
		}
		copyArea(0,17+(trialLv*6),36,6,42,72);
		// The arrows blink only when trialLv can move that way within 0..3.
		copyArea((drawTimer&8)==0 && trialLv!=TRIAL_LEVEL_KIND-1 ? 48:42,17,5,3,57,66);	
		copyArea((drawTimer&8)==0 && trialLv!=0? 48:42,21,5,3,57,81);
		copyNumber(trialWinCnt[trialLv],85,95,4,false);
	}

	// テーブルに枠を書く
	private void drawFrameInTable(Graphics g,int table_x,int table_y,int width,int height){
		// Draws three nested rectangles 1 px apart, starting 5 to 7 px inside the given origin.
		g.setColor(0x3A6111);
		g.fillRect(table_x+7,table_y+7,width-2,height-2);
		g.setColor(0x7F994C);
		g.drawRect(table_x+6,table_y+6,width-1,height-1);
		g.setColor(0x426E14);
		g.drawRect(table_x+5,table_y+5,width+1,height+1);
	}

	// ゲームスタート画面
	private void drawGameStart(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			drawGameCommon(g);//
			drawFrameInTable(g,6,35,43,38);	// テーブル枠
			drawTable(g);		// テーブル描画
			g.setColor(COL_WHITE);
			switch(playMode){
			case PMODE_SINGLE:
			{
				// The glyph for digit k is at column 105 + (k/5)*5 and row (k%5)*6. For level 37,
				// 3 comes from (105, 18) and 7 from (110, 12); a single digit is centred at x =
				// 33.
				int playerMaxLv=nowComLv;
				int k=playerMaxLv/10;
				if(k>0){
					copyArea(105+((k/5)*5),0+((k%5)*6),5,6,30,63-6);
					k=playerMaxLv%10;
					copyArea(105+((k/5)*5),0+((k%5)*6),5,6,36,63-6);
				}else{
					k=playerMaxLv%10;
					copyArea(105+((k/5)*5),0+((k%5)*6),5,6,33,63-6);
				}
				copyArea(67,0,29,6,21,47);
				copyArea(67,36,33,6,19,69);
			}
			break;
			case PMODE_COUPLE:
				copyArea(67,6,31,6,20,51);
				copyArea(67,36,33,6,19,69-3);
				break;
			case PMODE_TRIAL:
				switch ( trialLv ) {
				case 0:	copyArea(67,12,23,6,24,47); break;
				case 1:	copyArea(67,18,36,6,17,47); break;
				case 2:	copyArea(67,24,23,6,24,47); break;
				case 3:	copyArea(67,30,36,6,17,47); break;
				default:
					break;
				}
				copyArea(67,0,29,6,21,56);
				copyArea(67,36,33,6,19,69);
				break;
			default:
				break;
			}
			drawStep++;
			break;
		default:
			break;
		}
	}

	// 次プレイヤーインディケータ点滅
	private void drawNowPlayer(Graphics g){
		// The counter drops each paint, and a blank patch is shown on every third tick while it
		// runs.
		if(bTimerNowPlayer-- >0 && (bTimerNowPlayer%3)==0) 
			copyArea(8,8,37,15,PLAYER_X,PLAYER_Y);
		else{
			if ( Player == PLAYER_1 )
				copyArea(62,127,37,15,PLAYER_X,PLAYER_Y);
			else 
				copyArea(99,127,37,15,PLAYER_X,PLAYER_Y);
		}
	}

	// ゲームポイント点滅
	private void drawPointSignal(Graphics g){
		boolean f=false;
		for ( int i = 0 ; i < 3 ; i++ )	{	// 全ゲーム回数分
			// A won slot shows the winner's mark unless a blink is in its off tick; otherwise the
			// empty mark is shown.
			if(bTimerPointSignal[i]-- >0 && (bTimerPointSignal[i]%3)==0)
				f=true;
			if ( WinFlg[PLAYER_1][i] == true && !f )	
				copyArea(126,62,10,9,POINT_X+(i*12),POINT_Y);
			else if ( WinFlg[PLAYER_2][i] == true && !f )	
				copyArea(126,71,10,9,POINT_X+(i*12),POINT_Y);
			else
				copyArea(126,53,10,9,POINT_X+(i*12),POINT_Y);
		}
	}

	// パワーゲージ描画
	private void drawPowerGauge(Graphics g,boolean point){
		// The bar height is 80 px times power/100: power 50 fills 40 px, growing up from the
		// bottom.
		int h=80 * (csry[Player][CSR_POW]>>16)/100;
		copyArea(108+7,0,4,80,POWER_X,POWER_Y);	// パワー枠描画
		if(h>0){
			int y=POWER_H-h;
			int y0=POWER_Y+POWER_H-h;
			if(Player==PLAYER_1){
				copyArea(108+11,y,2,h,POWER_X,y0);
				copyArea(108+12,y,1,h,POWER_X+2,y0);
				copyArea(108+11,y,1,h,POWER_X+3,y0);
			}else{
				copyArea(108+14,y,1,h,POWER_X,y0);
				copyArea(108+13,y,1,h,POWER_X+1,y0);
				copyArea(108+13,y,2,h,POWER_X+2,y0);
			}
		}
		copyArea(0,123,41,17,POWER_TEXT_X,POWER_TEXT_Y);// パワー文字描画
		int pwr=(csry[Player][CSR_POW]>>16);
		// Three digit positions; the glyph at 117 is a blank, used for the leading zeros of values
		// below 100.
		if(pwr>=100){
			copyArea(72,120,4,6,94,77);// パワー数字描画 100
			copyArea(67,120,4,6,99,77);
			copyArea(67,120,4,6,104,77);
		}else if(pwr>=10){
			copyArea(117,120,4,6,94,77);// パワー数字描画 10-99
			copyArea(67+5*(pwr/10),120,4,6,99,77);
			copyArea(67+5*(pwr%10),120,4,6,104,77);
		}else{
			copyArea(117,120,4,6,94,77);// パワー数字描画 0-9
			copyArea(117,120,4,6,99,77);
			copyArea(67+5*(pwr),120,4,6,104,77);
		}
		// When power is being set, a frame around the value blinks on drawTimer bit 4.
		if(!point)return;
		if ( (drawTimer&4) == 0 )	{	// 選択中の枠点滅
			if ( Player == PLAYER_1 ){
				copyArea( 41,124,1,15 , 86 , 69 );
				copyArea( 41,124,1,15 , 116 , 69 );
				copyArea( 11,140,29,1 , 87 , 68 );
				copyArea( 11,140,29,1 , 87 , 84 );
			}else{
				copyArea( 42,124,1,15 , 86 , 69 );
				copyArea( 42,124,1,15 , 116 , 69 );
				copyArea( 11,141,29,1 , 87 , 68 );
				copyArea( 11,141,29,1 , 87 , 84 );
			}			
		}
	}

	// テーブル描画
	private void drawTable(Graphics g){
		copyArea(0,0,67,123,TABLE_X-6,TABLE_Y-6);	// テーブル描画
	}

	// ボール描画
	private void drawBalls(Graphics g){
		// Sheet positions of each ball's 5x5 sprite, by ball number.
		int[] bcx={67,67,67,67,67,72,72,72,72,72};
		int[] bcy={80,85,90,95,100,80,85,90,95,100};
		// comThink moves the live arrays during trial shots, so the backups are drawn instead,
		// keeping the table still on screen.
		if(gameMode==MODE_COMTHINK){
			for(int i=0;i<BALLNUM;i++){
				if(BallFlgBK[i]==BFLG_ALIVE) { 
					int bxs=(bxBK[i]>>16)+TABLE_X+1-3;
					int bys=(byBK[i]>>16)+TABLE_Y+1-3;
					copyArea(bcx[i],bcy[i],5,5,bxs,bys);	// ボール描画
				}
			}
		}else{
			for(int i=0;i<BALLNUM;i++){
				if(BallFlg[i]==BFLG_ALIVE) { 
					int bxs=(bx[i]>>16)+TABLE_X+1-3;
					int bys=(by[i]>>16)+TABLE_Y+1-3;
					copyArea(bcx[i],bcy[i],5,5,bxs,bys);	// ボール描画
				}
			}
		}
	}

	// 的球点滅
	private void drawTargetBall(Graphics g){
		// The target ball's overlay is shown every other frame.
		if((drawTimer&1)!=0){
			copyArea(72,105,5,5,(bx[destBall]>>16)+TABLE_X+1-3 , (by[destBall]>>16)+TABLE_Y+1-3);
		}
	}

	// ショットカーソル表示
	private void drawShotCursor(Graphics g){
		copyArea(67,105,5,5,(csrx[Player][CSR_DIR]>>16)+TABLE_X+1-3 , (csry[Player][CSR_DIR]>>16)+TABLE_Y+1-3);
	}

	// 予想ラインサブルーチン
	private void drawShotLine(Graphics g){
		long x,y,tx,ty;
		// The crosshair on the aim point blinks on drawTimer bit 2.
		if((drawTimer&2)==(0)){
			copyArea(69,110,3,7,(csrx[Player][CSR_DIR]>>16)+TABLE_X-1 , (csry[Player][CSR_DIR]>>16)+TABLE_Y-3);
			copyArea(67,110+2,7,3,(csrx[Player][CSR_DIR]>>16)+TABLE_X-3 , (csry[Player][CSR_DIR]>>16)+TABLE_Y-1);
		}

		x=bx[0];
		y=by[0];
		tx=(csrx[Player][CSR_DIR]);
		ty=(csry[Player][CSR_DIR]);
		long x2=(csrx[Player][CSR_DIR]-bx[0]);
		long y2=(csry[Player][CSR_DIR]-by[0]);
		// Draws 16 dots 3 px apart from the cue ball toward the aim; nothing is drawn when the aim
		// sits on the cue ball.
		int len = sqrt( (x2*x2 + y2*y2)>>16 );
		if ( len > 0 )	{
			x2=((((tx-bx[0])<<16)/len))*3;
			y2=((((ty-by[0])<<16)/len))*3;
		}else return;

		for(int i=0;i<16;i++){
			x+=x2;
			y+=y2;
			if(x<TblAreaX0){	// クッションで反射したら残り4点
				x=TblAreaX0;
				x2=-x2;
				// After a bounce, i jumps to at least 12, so at most four more dots follow.
				i=Math.max(i,12);
			}
			if(x>TblAreaX1){
				x=TblAreaX1;
				x2=-x2;
				i=Math.max(i,12);
			}
			if(y<TblAreaY0){
				y=TblAreaY0;
				y2=-y2;
				i=Math.max(i,12);
			}
			if(y>TblAreaY1){
				y=TblAreaY1;
				y2=-y2;
				i=Math.max(i,12);
			}
			copyArea(77,80,1,1,(int)(x>>16)+TABLE_X,(int)(y>>16)+TABLE_Y);
		}
	}

	// クリッピングを設定した状態での描画

	// Rect
	private void drawClippedRect(Graphics g,int x0,int y0,int width,int height){
		// Fills only the part of the rectangle that lies inside the software clip, and draws
		// nothing if they do not overlap.
		int x1=x0+width;
		int y1=y0+height;
		if(nowClipX1<x0 || x1<nowClipX0 || nowClipY1<y0 || y1<nowClipY0) return;
		if(x0<nowClipX0) x0=nowClipX0;
		if(y0<nowClipY0) y0=nowClipY0;
		if(x1>nowClipX1) x1=nowClipX1;
		if(y1>nowClipY1) y1=nowClipY1;
		g.fillRect(x0,y0,x1-x0,y1-y0);
	}

	private void drawClippedBall(Graphics g,int cx,int cy){
		int[] circle_sc=new int[]{3,0,4, 1,1,2, 7,1,2, 1,2,1, 8,2,1, 0,3,1, 9,3,1, 0,4,1, 9,4,1,
			0,5,1, 9,5,1, 0,6,1, 9,6,1, 1,7,1, 8,7,1, 1,8,2, 7,8,2, 3,9,4};
	
		// Each triple is an x offset, y offset and run length, drawn as one horizontal line
		// clipped to the rectangle.
		for(int i=0;i<circle_sc.length;){
			int x0=cx+circle_sc[i++];
			int y0=cy+circle_sc[i++];
			int x1=x0+circle_sc[i++]-1;
			if(y0<nowClipY0 || nowClipY1<y0 || x1<nowClipX0 || nowClipX1<x0) continue;
			if(x0<nowClipX0) x0=nowClipX0;
			if(x1>nowClipX1) x1=nowClipX1;
			g.drawLine(x0,y0,x1,y0);
		}
	}

	// 円を描く
	private void drawClippedCircle(Graphics g,int cx,int cy,int poketed){
		int[] circle_scal=new int[]{3,4, 1,8, 1,8, 0,10, 0,10, 0,10, 0,10, 1,8, 1,8, 3,4};
		int[] circle_sc=new int[]{1,3, 0,5, 0,5, 0,5, 1,3};

		int[] circle_sca;
		if(poketed==0)
			circle_sca=circle_scal;
		else
			circle_sca=circle_sc;
		// Each pair is the start offset and length of one row; poketed selects the smaller table.
		for(int i=0,y=0;i<circle_sca.length;i+=2,y++){
			int x0=circle_sca[i]+cx;
			int x1=x0+circle_sca[i+1]-1;
			int y0=y+cy;
			if(y0<nowClipY0 || nowClipY1<y0 || x1<nowClipX0 || nowClipX1<x0) continue;
			if(x0<nowClipX0) x0=nowClipX0;
			if(x1>nowClipX1) x1=nowClipX1;
			g.drawLine(x0,y0,x1,y0);
		}
	}

	// ズーム描画
	private void drawZoomView(Graphics g,int state){

		// 共有領域に2倍で描いてからズームウインドウへ転送
		setClipRect(SHARE_X,SHARE_Y,ZOOM_WIN_W,ZOOM_WIN_H);
		int bx2,by2;
		if(state==0){
			// Centres the 37 px window on the aim point (state 0) or the cue ball. >>15 turns
			// 16.16 into half-pixels, which doubles the scale, and -18 puts that point in the
			// middle.
			bx2=(csrx[Player][CSR_DIR]>>15)-18;
			by2=(csry[Player][CSR_DIR]>>15)-18;
		}else{
			bx2=(bx[0]>>15)-18;
			by2=(by[0]>>15)-18;
		}

		g.setColor(0xC67331);
		// Rail and cloth layers are drawn at double scale, shifted by the view origin.
		drawClippedRect(g,47-bx2,-20-by2,150,262);
		g.setColor(0x689848);
		drawClippedRect(g,57-bx2,-10-by2,130,242);
		g.setColor(0x4D8017);
		drawClippedRect(g,67-bx2,0-by2,110,222);

		final int pockeI[]={54,110,166};	// ホール描画（ポケット）
		final int poketX=121-bx2;

		if(poketX+2>=nowClipX0 && poketX-2<=nowClipX1){
			for(int i=0;i<pockeI.length;i++){
				int y=0+pockeI[i]-by2;
				if(y+2>=nowClipY0 && y-2<=nowClipY1){
					g.setColor(0xF0F080);
					drawClippedCircle(g,poketX-2,y-2,1);
				}
			}
		}

		{	// ボール描画
			int xdp1=62-bx2;
			int ydp1=-5-by2;
			for ( int f = 0 ; f < BALLNUM ; f++ ){
				if(BallFlg[f] != BFLG_ALIVE)	// 無効球は描かない
					continue;
				// Ball positions at double scale, offset to the same origin as the table layers.
				int wxs=(bx[f]>>15)+xdp1;
				int wys=(by[f]>>15)+ydp1;

				switch(f){
				case 0:	// CUE BALL
					g.setColor(COL_WHITE);
					break;
				case 1:
					g.setColor(COL_YELLOW);
					break;
				case 2:	
					g.setColor(COL_BLUE);
					break;
				case 3:
					g.setColor(COL_RED);
					break;
				case 4:
					g.setColor(0x9400FF);
					break;
				case 5:
					g.setColor(0xFF9400);
					break;
				case 6:	
					g.setColor(0x4AFF00);
					break;
				case 7:	
					g.setColor(0xB50000);
					break;
				case 8:
					g.setColor(0x4A4A52);
					break;
				case 9:
					g.setColor(0xe0e000);
					break;
				default:
					break;
				}
				drawClippedCircle(g,wxs,wys,0);
				// 9番の白い模様
				if(f==9){
					g.setColor(COL_WHITE);
					drawClippedCircle(g,wxs+3,wys+3,1);
				}
			}	// ボール描画ループ
		}

		// The crosshair is drawn only while aiming, not during cue placement.
		if(state==0){
			// 照準
			g.setColor(COL_WHITE);
			drawClippedBall(g,80,13);
			g.setColor(0x808080);
			g.drawLine(67,18,104,18);
			g.drawLine(85,0,85,37);
		}
		// プレイヤー設定
		g.setColor((Player==PLAYER_1)?0xFD6B00:0x1653CE );
		// The frame colour shows whose turn it is; the finished view is copied to the zoom window.
		g.drawRect(SHARE_X,SHARE_Y,36,36);
		copyArea(SHARE_X,SHARE_Y,ZOOM_WIN_W,ZOOM_WIN_H,ZOOM_WIN_X,ZOOM_WIN_Y);	// 枠

	}

	// 撞点指定用の大きい球
	private void drawBigBall(Graphics g,int player){
		g.setColor(0x95B54A);
		g.fillRect(SHARE_X,SHARE_Y,ZOOM_WIN_W,ZOOM_WIN_H);
		g.setColor((player!=PLAYER_1)?0x1653CE:0xFF6A00);
		drawMyRoundRect(g,SHARE_X,SHARE_Y,ZOOM_WIN_W,ZOOM_WIN_H);
		char[] circle_sc=new char[]{14,9, 12,13, 10,17, 8,21, 7,23, 6,25, 5,27, 5,27, 4,29, 4,29, 3,31,
			3,31, 2,33, 2,33, 2,33, 2,33, 2,33, 2,33, 2,33, 2,33, 2,33, 3,31, 3,31, 4,29, 4,29, 5,27,
			5,27, 6,25, 7,23, 8,21, 10,17, 12,13, 14,9};
		g.setColor(COL_WHITE);
		for(int i=0;i<circle_sc.length;i+=2){
			int x0=SHARE_X+circle_sc[i];
			int x1=x0+circle_sc[i+1]-1;
			int y=2+(i/2);
			g.drawLine(x0,y,x1,y);
		}
	}

	// 撞点表示
	private void drawBallPoint(Graphics g,boolean point){
		switch(Player){
		case PLAYER_1:	// 1P
			drawBigBall(g,PLAYER_1);
			g.setColor(COL_WHITE);
			g.fillRect(104,0,5,5);			// 撞点マーク
			g.setColor(0xFF002A);
			g.drawLine(104,2,108,2);
			g.drawLine(106,0,106,4);
			g.setColor(0xF06EBF);
			g.fillRect(104,5,5,5);
			g.setColor(0xA7A7A7);
			g.fillRect(104,10,5,5);
			break;
		case PLAYER_2:	// 2P
			drawBigBall(g,PLAYER_2);
			g.setColor(COL_WHITE);
			g.fillRect(104,0,5,5);
			g.setColor(COL_BLUE);
			g.drawLine(104,2,108,2);
			g.drawLine(106,0,106,4);
			g.setColor(0x3EA4FB);
			g.fillRect(104,5,5,5);
			g.setColor(0xA7A7A7);
			g.fillRect(104,10,5,5);
			break;
		default:
			break;
		}
		// Maps the spin point to the big ball 4 px per unit: (2, 2) lands at (98, 105).
		int cx=90+4*(csrx[Player][CSR_PNT]>>16);
		int cy=97+4*(csry[Player][CSR_PNT]>>16);

		// While spin is being set, a grid is drawn and the marker blinks on drawTimer bit 4;
		// otherwise a fixed marker shows.
		if(point){
			g.setColor(0xA0A0A0);		// ポイント位置
			for(int i=0;i<6;i++){
				g.drawLine(75+4*i,8,75+4*i,28);
			}
			for(int i=0;i<6;i++){
				g.drawLine(75,8+4*i,95,8+4*i);
			}
			copyArea(SHARE_X,SHARE_Y,ZOOM_WIN_W,ZOOM_WIN_H,BIGBALL_X,BIGBALL_Y);	// 枠
			copyArea(104,(drawTimer&4)!=0 ? 10:5,5,5,cx-2,cy-2);
			return;
		}
		copyArea(SHARE_X,SHARE_Y,ZOOM_WIN_W,ZOOM_WIN_H,BIGBALL_X,BIGBALL_Y);	// 枠
		copyArea(104,0,5,5,cx-2,cy-2);
	}

	// ボールリスト
	private void drawBallList(Graphics g){
		copyArea(67,50,48,30,BLIST_X,BLIST_Y);
		// Placeholders for the missing art: the marks sit in a row below the sheet's other sprites.
		int[] acx={0,14,28,42,56,70,84,98,112};	//自
		int[] acy={142,142,142,142,142,142,142,142,142};
		int[] bcx={0,14,28,42,56,70,84,98,112};	//相
		int[] bcy={150,150,150,150,150,150,150,150,150};
		for(int i=0;i<9;i++){
			// Skips the mark on the blink's off ticks.
			if(bTimerBallList[i]-- >0 && (bTimerBallList[i]%3)==0 )	continue;
			// Slot i shows ball i+1 in a 3 by 3 grid of 15 by 9 px cells, using the mark of the
			// player who pocketed it.
			int k1=BLIST_X+2+i%3*15;
			int k2=BLIST_Y+2+i/3*9;
			if( BallFlg[i+1] == PLAYER_1 ) 
				copyArea(acx[i],acy[i],14,8,k1,k2);
			else if( BallFlg[i+1] == PLAYER_2 ) 
				copyArea(bcx[i],bcy[i],14,8,k1,k2);
		}
	}

	/**
	 * Builds the full in-game background: table, balls, game points, ball list and player
	 * indicator. Each in-game screen calls it from its step 0.
	 */
	private void drawGameCommon(Graphics g){
		fillBG(g,colBaseGreen);	// 壁紙
		g.drawImage(JNineBallRes.img[IMG_GAME_DATA],0,0,Graphics.LEFT|Graphics.TOP);
		g.drawImage(JNineBallRes.img[IMG_OPT_SWITCH],123,0,Graphics.LEFT|Graphics.TOP);
		drawTable(g);		// テーブル描画
		drawBalls(g);		// ボール描画
		drawPointSignal(g);	// ゲームポイント描画
		drawBallList(g);	// ボールリスト
		drawNowPlayer(g);	// プレイヤーインディケータ
	}

	// 手球位置設定
	private void drawSetPosition(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			drawGameCommon(g);
			drawPowerGauge(g,false);	// パワーゲージ
			drawStep++;
		case 1:
			drawTable(g);		// テーブル描画
			drawBalls(g);		// ボール描画
			drawTargetBall(g);	// 的球点滅
			drawZoomView(g,1);	// ズーム
			break;
		default:
			break;
		}
	}

	// 方向設定
	private void drawSetDirection(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			drawGameCommon(g);
			drawPowerGauge(g,false);		// パワーゲージ
			drawStep++;
		case 1:
			drawTable(g);	// テーブル描画
			drawBalls(g);	// ボール描画
			drawShotLine(g);// 予想ライン
			drawZoomView(g,0);	// ズーム
			break;
		default:
			break;
		}
	}

	// パワー設定
	private void drawSetPower(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			drawGameCommon(g);
			drawBallPoint(g,false);
			drawStep++;
		case 1:
			drawBalls(g);		// ボール描画
			drawTargetBall(g);	// 的球点滅
			drawShotCursor(g);	// ショットカーソル描画
			drawPowerGauge(g,true);	// パワーゲージ
			break;
		default:
			break;
		}
	}

	// 撞点設定
	private void drawSetPoint(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			drawGameCommon(g);
			drawPowerGauge(g,false);
			drawStep++;
		case 1:
			drawBalls(g);
			drawTargetBall(g);	// 的球点滅
			drawShotCursor(g);
			drawBallPoint(g,true);
			break;
		default:
			break;
		}
	}

	// お知らせウインドー
	private void drawAnnounceWindow(Graphics g){
		// 枠を書く
		g.setColor(0x4D8017);
		// Builds the notice in the shared area, then copies it to the announce window; noteKind
		// also serves as the image index.
		g.fillRect(67,0,48,50);
		g.setColor(0x84B54A);
		g.fillRect(67,0,1,1);
		g.fillRect(67+47,0,1,1);
		g.fillRect(67,49,1,1);
		g.fillRect(67+47,49,1,1);

		switch(noteKind){
		case IMG_NOTE_PLAY1:			// プレイヤーショット
		case IMG_NOTE_PLAY2:
			// The shot notice is filled with the shooter's colour.
			g.setColor(Player!=PLAYER_1?0x007EFF:0xFF5A00);
			g.fillRect(67+3,3,42,44);
			break;
		}

		copyArea(67,0,48,50,71,74);
		g.drawImage(JNineBallRes.img[noteKind],67,0,Graphics.LEFT|Graphics.TOP);

		switch(noteKind){
		case IMG_NOTE_CHANGE:
			copyArea(67,0,33,6,78,12+72);
			copyArea(67,0+6,33,6,78,12+80);
			copyArea(67+33,0+0,15,11,86,12+90);
			break;
		case IMG_NOTE_FOUL:
			g.setColor(COL_WHITE);
			for(int i=0;i<5;i++){
				g.fillRect(73-2*i,7+2*i,1,1);
			}
			for(int i=0;i<9;i++){
				g.fillRect(73+2*i,7+2*i,1,1);
			}
			copyArea(67,0,26,7,83,12+80);
			copyArea(67+26,7-7,7,7,79,12+69);
			copyArea(67+33,0,7,7,86,12+96);
			copyArea(67,0+7,25,19,93,12+89);
			break;
		case IMG_NOTE_FREE:
			copyArea(67,0,23,6,79,12+71);
			copyArea(67,0+6,23,6,88,12+79);
			copyArea(67+23,0,7,7,102,12+94);
			copyArea(67,6+6,22,1,79,12+97);
			break;
		case IMG_NOTE_LOSE:
			copyArea(67,0,18,9,83,12+79);
			copyArea(67,0+9,23,7,84,12+90);
			copyArea(67+18,0+9-1,5,1,109,12+96);
			break;
		case IMG_NOTE_MISS:
			copyArea(67,0,24,7,83,12+76);
			copyArea(67,0+7,17,18,87,12+86);
			break;
		case IMG_NOTE_OVER:	
			g.setColor(COL_WHITE);
			g.drawRect(67,14,32,24);
			copyArea(67,14,33,25,79,12+75);
			copyArea(67,0,27,7,82,12+79);
			copyArea(67,0+7,27,7,82,12+89);
			break;
		case IMG_NOTE_PLAY1:
			copyArea(67,0,7,7,77,12+69);
			copyArea(67+9,0,22,2,67+11+16,12+71);
			copyArea(67+7,0+3,24,4,47+27,12+102);
			copyArea(67,0+7,29,7,81,12+78);
			copyArea(67,0+7+7,29,7-6,81,12+87);
			copyArea(67,0+7+7+1,29,7,81,12+90);
			break;
		case IMG_NOTE_PLAY2:
			copyArea(67,0,7,7,97+9,12+99);
			copyArea(67+9,0,22,2,57+17,12+102);
			copyArea(67+7,0+3,24,4,92,12+68);
			copyArea(67,0+7,29,7,81,12+77);
			copyArea(67,0+7+7,29,7-6,81,12+86);
			copyArea(67,0+7+7+1,29,7,81,12+89);
			break;
		case IMG_NOTE_THINK:// ＣＯＭ思考中
			copyArea(67,0,19,6,84,12+72);
			copyArea(67,0+6,41,6,74,12+79);
			if((comThinkStep&1)==(0)){
				copyArea(67+23,0,9,5,90,12+91);
				copyArea(67+32,0,9,6,90,12+96);
			}
			break;
		case IMG_NOTE_WIN:
			copyArea(67,0,18,9,83,12+79);
			copyArea(67,0+9,23,7,84,12+90);
			break;
		default:
			copyArea(67,0,48,50,71,74);
			break;
		}
	}

	// ボール停止待ち
	private void drawBallMoving(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			drawGameCommon(g);
			drawStep++;
		case 1:
			drawTable(g);				// テーブル描画
			drawBalls(g);				// ボール描画
			drawBallList(g);		// ボールリスト
			drawNowPlayer(g);
			// noteLoad is cleared after drawing, so each new notice is drawn once and then stays
			// on screen.
			if(noteLoad&&noteKind!=0){
				noteLoad=false;
				drawAnnounceWindow(g);
			}
			break;
		default:
			break;
		}
	}

	// ＣＯＭ思考中
	private void drawThinkComputer(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			drawGameCommon(g);
			drawStep++;
		case 1:{
			// Set on every paint, because comThink repaints through here and comThinkStep flashes
			// the notice.
			noteKind=IMG_NOTE_THINK;
			drawAnnounceWindow(g);
			break;
		}
		default:
			break;
		}
	}

	// Win
	private void drawYouWin(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			drawGameCommon(g);
			noteKind=IMG_NOTE_WIN;
			drawAnnounceWindow(g);
			drawStep++;
		case 1:
			drawPointSignal(g);
			break;
		default:
			break;
		}
	}

	// Lose
	private void drawYouLose(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:
			drawGameCommon(g);
			noteKind=IMG_NOTE_LOSE;
			drawAnnounceWindow(g);
			drawStep++;
		case 1:
			drawPointSignal(g);
			break;
		default:
			break;
		}
	}

	// Next処理
	private void drawNextGame(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:{
			drawGameCommon(g);
			noteKind=IMG_NOTE_WIN;
			drawAnnounceWindow(g);
			g.drawImage(JNineBallRes.img[IMG_GAME_FONT2],67,0,Graphics.LEFT|Graphics.TOP);
			drawFrameInTable(g,6,51,43,32);
			drawTable(g);		// テーブル描画
			switch(playMode){
			case PMODE_SINGLE:
			case PMODE_TRIAL:
				copyArea(67,20,47,10,12,27);
				break;
			case PMODE_COUPLE:
				copyArea(67,0+(Player!=PLAYER_1?10:0),45,10,13,27);
				break;
			default:
				break;
			}
			copyArea(67,30,23,6,27,66);
			copyArea(67+24,30,17,6,27,77);
			drawStep++;
		}
		case 1:
			// The arrow on the selected row blinks; the other row shows a plain marker.
			copyArea(67+(((drawTimer&8)!=0) ? 4 : 0),36,4,4 , 19,7+(nextGameSel!=NEXT_GAME_YES ? 71 : 60));
			copyArea(67+8,36,4,4 , 19, 7+(nextGameSel==NEXT_GAME_YES ? 71 : 60));
			break;
		default:
			break;
		}
	}

	// クリア処理
	private void drawGameClear(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:{
			drawGameCommon(g);
			noteKind=IMG_NOTE_WIN;
			drawAnnounceWindow(g);
			g.drawImage(JNineBallRes.img[IMG_GAME_FONT2],67,0,Graphics.LEFT|Graphics.TOP);
			drawFrameInTable(g,4,51,47,32);
			drawTable(g);		// テーブル描画
			copyArea(67,20,47,10,12,27);
			copyArea(82,36,32,8,19,64);
			copyArea(73,44,41,6,15,77);
			drawStep++;
		}
		case 1:
			drawPointSignal(g);
			break;
		default:
			break;
		}
	}

	// ゲームオーバー
	private void drawGameOver(Graphics g){
		if(reDrawFlag){
			reDrawFlag=false;
			drawStep=0;
		}
		switch(drawStep){
		case 0:{
			drawGameCommon(g);
			noteKind=IMG_NOTE_OVER;
			drawAnnounceWindow(g);
			drawStep++;
		}
		case 1:
			drawPointSignal(g);
			break;
		default:
			break;
		}
	}

	// paint関数
	public void paint(Graphics g){
		// The very first paint only clears the screen to black.
		if(firstPaint){
			firstPaint=false;
			fillBG(g,COL_BLACK);
			drawFrameBuffer(0,0);
			return;
		}
		// Returns at once if a paint is already in progress.
		if(nowPainting) return;
		nowPainting=true;

		switch(gameMode){
		case MODE_TITLE:
			drawTitle(g);
			break;
		case MODE_SELECT:
			drawSelect(g);
			break;
		case MODE_OPTION:
			drawOption(g);
			break;
		case MODE_RECORD:
			drawRecord(g);
			break;
		case MODE_SINGLEGAME:
			drawSingleGame(g);
			break;
		case MODE_COUPLEGAME:
			drawCoupleGame(g);
			break;
		case MODE_TRIALGAME:
			drawTrialGame(g);
			break;
		case MODE_STARTGAME:
			drawGameStart(g);
			break;
		case MODE_SETDIR:
			drawSetDirection(g);
			break;
		case MODE_SETPOW:
			drawSetPower(g);
			break;
		case MODE_SETPOINT:
			drawSetPoint(g);
			break;
		case MODE_SETPOS:
			drawSetPosition(g);
			break;
		case MODE_COMTHINK:
			drawThinkComputer(g);
			break;
		case MODE_MOVING:
			drawBallMoving(g);
			break;
		case MODE_YOU_WIN:
			drawYouWin(g);
			break;
		case MODE_YOU_LOSE:
			drawYouLose(g);
			break;
		case MODE_NEXTGAME:
			drawNextGame(g);
			break;
		case MODE_CLEARED:
			drawGameClear(g);
			break;
		case MODE_GAMEOVER:
			drawGameOver(g);
			break;
		default:
			break;
		}
		// The sound and vibration indicators sit on top of whatever screen was drawn.
		if(sndStateDisp>0){	// サウンド設定表示
			copyArea(123,0,13,13,0,0);
			copyArea(123,optSnd?24:30,13,7,12,0);
		}
		if(vibStateDisp>0){	// バイブ設定表示
			copyArea(123,12,13,13,0,14);
			copyArea(123,optVib?24:30,13,7,12,14);
		}
		drawFrameBuffer(0,0);
		nowPainting=false;
	}
	
	/**
	 * Paints right away, so code that runs for a long time inside one frame, such as comThink,
	 * still updates the screen.
	 */
	public void repaintAll(){
		repaint();
		serviceRepaints();
	}

	// サウンドプレイ（上位4ビット:トラック 次の4ビット:リピート 下位8ビット:フレーズ）
	private void playSound(int pha){
		// pha packs the track into bits 12..15, the repeat count into bits 8..11 and the phrase
		// into bits 0..7: 0x1203 means track 1, repeat 2, phrase 3.
		int repeat=(pha&0xf00)>>8;
		int track=(pha&0xf000)>>12;
		int phrase=pha&0xff;
		try{
		// With sound off the track is only muted; errors from the sound calls are ignored.
		if(!optSnd){
			JNineBallRes.setTrackVolume(track,0);
		}else{
			
			JNineBallRes.setTrackVolume(track,127);
			
			JNineBallRes.setTrackPhrase(track,JNineBallRes.ph[phrase]);
			JNineBallRes.playTrack(track,repeat);
		}
		}catch(Exception e){}
	}

	/**
	 * Defaults used when no save exists or reading it fails; play time starts counting now.
	 */
	void initRecords(){
		optSnd=true;
		optVib=false;
		optLight=true;
		startTime=System.currentTimeMillis();
		maxComLv=1;
		for(int i=0;i<TRIAL_LEVEL_KIND;i++){
			trialPlayCnt[i]=0;
			trialWinCnt[i]=0;
		}
	}

	// スコア情報ロード
	private void loadScore(){
		initRecords();

		RecordStore recStore;
		try{
			// Opened without create, so a first run keeps the defaults.
			recStore=RecordStore.openRecordStore(REC_NAME,false);
		}catch(Exception er1){
			return;
		}
		try{
			ByteArrayInputStream byi=new ByteArrayInputStream(recStore.getRecord(1));
			DataInputStream dis=new DataInputStream(byi);
			optSnd=dis.readBoolean();
			optVib=dis.readBoolean();
			optLight=dis.readBoolean();
			// Reads the saved start time and then the time of saving. startTime becomes the saved
			// start plus the time since saving, so the play time picks up exactly where it was
			// saved.
			startTime=dis.readLong()+(System.currentTimeMillis()-dis.readLong());

			// Stored as one byte, which holds the largest value, 100.
			maxComLv=dis.readByte();
			for(int i=0;i<TRIAL_LEVEL_KIND;i++){
				trialPlayCnt[i]=dis.readInt();
				trialWinCnt[i]=dis.readInt();
			}

			recStore.closeRecordStore();
			dis.close();
			byi.close();
		}
		catch(Exception e){
			try{recStore.closeRecordStore();}catch(Exception er2){}
			// A partial read is discarded and every value returns to its default.
			initRecords();
		}
	}

	// スコア情報セーブ
	private void saveScore(){
		RecordStore recStore;
		try{
			// The write order must match the read order in loadScore.
			recStore=RecordStore.openRecordStore(REC_NAME,true);
		}catch(Exception er3){return;}
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(optSnd);
			dos.writeBoolean(optVib);
			dos.writeBoolean(optLight);
			dos.writeLong(startTime);
			dos.writeLong(System.currentTimeMillis());
			dos.writeByte(maxComLv);
			for(int i=0;i<TRIAL_LEVEL_KIND;i++){
				dos.writeInt(trialPlayCnt[i]);
				dos.writeInt(trialWinCnt[i]);
			}
			dos.flush();
			byte[] c=baos.toByteArray();

			// A next record ID of 1 means no record exists yet, so the data is added as record 1;
			// otherwise record 1 is overwritten.
			if( recStore.getNextRecordID() == 1 ){
				recStore.addRecord( c , 0 , c.length );
			}else{
				recStore.setRecord( 1 , c , 0 , c.length );
			}
			recStore.closeRecordStore();
			dos.close();
			baos.close();
		}catch(RecordStoreFullException er1){
			try{recStore.closeRecordStore();}catch(Exception er4){}
		}
		catch(Exception er2){
			try{recStore.closeRecordStore();}catch(Exception er4){}
		}
	}
}
