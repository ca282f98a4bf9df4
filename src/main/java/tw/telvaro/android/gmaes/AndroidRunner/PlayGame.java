/*
 * Runs one round of a grid game: settings come from the "UserData" preferences, a 16 by 24 level
 * is parsed into the static map array, and every tile bitmap is scaled to one cell of wp by hp
 * pixels. GameView draws map, player and enemies whenever it is invalidated, while TimerTasks on
 * moveTimer and enemyTimer and one thread per dug brick change the map and positions from other
 * threads. Gestures steer the player and dig; the first touch starts the enemies. onDraw detects
 * reaching the top-right cell or being caught and calls stopGame, which stops the timers, saves
 * progress and shows a restart, back or next dialog.
 */
package tw.telvaro.android.gmaes.AndroidRunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that owns the settings, scaled bitmaps, sound pool and level grid read by the inner
 * GameView and its timer tasks.
 */
public class PlayGame extends Activity {
	private static Resources res;
	/**
	 * user_level is the highest unlocked level, read from the "level" preference and raised by
	 * stopGame; play_level indexes leveldata, or is -1 when a user file is played.
	 */
	private static int user_level, play_level;
	private int user_speed, play_mode;
	/**
	 * Stream ID returned when the falling sound starts in goDown, kept so moveDown can stop that
	 * sound on landing.
	 */
	private int sid;
	private static int sw, sh;
	/**
	 * Width and height of one grid cell in pixels, passed in by the launching intent; fitBitmap
	 * scales every tile to this size and all drawing multiplies column and row by them.
	 */
	private static float wp, hp;
	private int[] bmusic = {R.raw.bg00, R.raw.bg01, R.raw.bg02};
	private static SharedPreferences sp;
	private static SharedPreferences.Editor editor;
	private MediaPlayer bgmusic;
	private String play_userfile;
	
	private static boolean isSound;
	/**
	 * One raw resource per built-in level, 160 in all; play_level indexes it directly, so a level
	 * number outside 0 to 159 throws while loading, and the next button is disabled at 159.
	 */
	private static int[] leveldata = { 
		R.raw.level000, R.raw.level001, R.raw.level002, R.raw.level003, R.raw.level004, 
		R.raw.level005, R.raw.level006, R.raw.level007, R.raw.level008, R.raw.level009, 
		R.raw.level010, R.raw.level011, R.raw.level012, R.raw.level013, R.raw.level014, 
		R.raw.level015, R.raw.level016, R.raw.level017, R.raw.level018, R.raw.level019, 
		R.raw.level020, R.raw.level021, R.raw.level022, R.raw.level023, R.raw.level024, 
		R.raw.level025, R.raw.level026, R.raw.level027, R.raw.level028, R.raw.level029, 
		R.raw.level030, R.raw.level031, R.raw.level032, R.raw.level033, R.raw.level034, 
		R.raw.level035, R.raw.level036, R.raw.level037, R.raw.level038, R.raw.level039, 
		R.raw.level040, R.raw.level041, R.raw.level042, R.raw.level043, R.raw.level044, 
		R.raw.level045, R.raw.level046, R.raw.level047, R.raw.level048, R.raw.level049, 
		R.raw.level050, R.raw.level051, R.raw.level052, R.raw.level053, R.raw.level054, 
		R.raw.level055, R.raw.level056, R.raw.level057, R.raw.level058, R.raw.level059, 
		R.raw.level060, R.raw.level061, R.raw.level062, R.raw.level063, R.raw.level064, 
		R.raw.level065, R.raw.level066, R.raw.level067, R.raw.level068, R.raw.level069, 
		R.raw.level070, R.raw.level071, R.raw.level072, R.raw.level073, R.raw.level074, 
		R.raw.level075, R.raw.level076, R.raw.level077, R.raw.level078, R.raw.level079, 
		R.raw.level080, R.raw.level081, R.raw.level082, R.raw.level083, R.raw.level084, 
		R.raw.level085, R.raw.level086, R.raw.level087, R.raw.level088, R.raw.level089, 
		R.raw.level090, R.raw.level091, R.raw.level092, R.raw.level093, R.raw.level094, 
		R.raw.level095, R.raw.level096, R.raw.level097, R.raw.level098, R.raw.level099, 
		R.raw.level100, R.raw.level101, R.raw.level102, R.raw.level103, R.raw.level104, 
		R.raw.level105, R.raw.level106, R.raw.level107, R.raw.level108, R.raw.level109, 
		R.raw.level110, R.raw.level111, R.raw.level112, R.raw.level113, R.raw.level114, 
		R.raw.level115, R.raw.level116, R.raw.level117, R.raw.level118, R.raw.level119, 
		R.raw.level120, R.raw.level121, R.raw.level122, R.raw.level123, R.raw.level124, 
		R.raw.level125, R.raw.level126, R.raw.level127, R.raw.level128, R.raw.level129, 
		R.raw.level130, R.raw.level131, R.raw.level132, R.raw.level133, R.raw.level134, 
		R.raw.level135, R.raw.level136, R.raw.level137, R.raw.level138, R.raw.level139, 
		R.raw.level140, R.raw.level141, R.raw.level142, R.raw.level143, R.raw.level144, 
		R.raw.level145, R.raw.level146, R.raw.level147, R.raw.level148, R.raw.level149, 
		R.raw.level150, R.raw.level151, R.raw.level152, R.raw.level153, R.raw.level154, 
		R.raw.level155, R.raw.level156, R.raw.level157, R.raw.level158, R.raw.level159 };
	
	/**
	 * The view currently on screen; restartGame replaces it, and stopGame and finish reach its
	 * timers through it.
	 */
	private static GameView gview;
	
	/**
	 * Tile and sprite bitmaps, each scaled by fitBitmap to one cell; bmp_b1 to bmp_b4 below are
	 * the four stages of a brick growing back.
	 */
	private Bitmap bmp_b, bmp_bd, bmp_l, bmp_h, bmp_s, bmp_man, bmp_w1, bmp_w2, 
					bmp_c1, bmp_c2, bmp_hang, bmp_fall, bmp_e1, bmp_e2, bmp_next, bmp_a;
	private Bitmap bmp_b1, bmp_b2, bmp_b3, bmp_b4;
	private Matrix matrix;
	/**
	 * Milliseconds between movement ticks for the player and the enemies; crossing one cell takes
	 * three ticks, so 100 gives 300 ms per cell, and fall_speed is the tick period used while
	 * falling.
	 */
	private int speed = 100;
	private int fall_speed = 30;
	
	/*
	 * 音效相關
	 */
	private SoundPool soundp;
	/**
	 * Sample IDs from soundp.load, indexed by the SOUND_ constants below; each play call passes
	 * one of them.
	 */
	private int[] intSound;
	private static final int SOUND_DIG = 0;
	private static final int SOUND_EAT_APPLE = 1;
	private static final int SOUND_FALLDOWN = 2;
	private static final int SOUND_GAMESTART = 3;
	private static final int SOUND_KILL = 4;
	private static final int SOUND_SUCCESS = 5;
	/*
	 * stop game 的方式
	 */
	private static final int STOPGAME_BY_PASS = 0;
	private static final int STOPGAME_BY_ENEMY = 1;
	private static final int STOPGAME_BY_SELFKILL = 2;
	// 遊戲結束對話框
	private static AlertDialog alert;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Keeps the display on while this activity's window is showing.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		res = getResources();
		sp = getSharedPreferences("UserData", MODE_PRIVATE);
		editor = sp.edit();
		
		// 讀取使用者進度、速度等級與音效設定
		user_level = sp.getInt("level", 0);
		user_speed = sp.getInt("speed", 2);
		isSound = sp.getBoolean("sound", true);
		// Maps the stored speed setting to tick periods: 1 slows both, 3 speeds both, and any
		// value other than 1 to 3 keeps the normal move period with the slower 40 ms fall period.
		switch (user_speed) {
			case 1:					// 太慢
				speed = 140;
				fall_speed = 40;
				break;
			case 2:					// 普通
				speed = 100;
				fall_speed = 30;
				break;
			case 3:					// 太快
				speed = 60;
				fall_speed = 20;
				break;
			default:				// 正常
				speed = 100;
				fall_speed = 40;
		}
		/*
		 * play_mode = 0 -> level-paased
		 * play_mode = 1 -> user-playfile (自定義關卡)
		 */
		Intent intent = this.getIntent();
		play_mode = intent.getIntExtra("mode", 0);
		if (play_mode == 0) {
			play_level = intent.getIntExtra("level", 0);
		} else if (play_mode == 1) {
			play_level = -1;
			play_userfile = intent.getStringExtra("level");
		}
		
		// 取得視窗解析度，用來縮放 Bitmap
		sw = intent.getIntExtra("sw", 0);
		sh = intent.getIntExtra("sh", 0);
		wp = intent.getFloatExtra("wp", 0);
		hp = intent.getFloatExtra("hp", 0);
		
		
		// 縮放圖形
		matrix = new Matrix();
		bmp_b = fitBitmap(R.drawable.bricks);
		bmp_bd = fitBitmap(R.drawable.brick_dig);
		bmp_l = fitBitmap(R.drawable.ladder);
		bmp_h = fitBitmap(R.drawable.hbar);
		bmp_s = fitBitmap(R.drawable.steel);
		// 隨機決定哪種水果的圖形
		if (((int)(2*Math.random())) == 0) {
			bmp_a = fitBitmap(R.drawable.apple);
		} else {
			bmp_a = fitBitmap(R.drawable.mango);
		}
		bmp_next = fitBitmap(R.drawable.next);
		bmp_man = fitBitmap(R.drawable.android);
		bmp_w1 = fitBitmap(R.drawable.android_walk1);
		bmp_w2 = fitBitmap(R.drawable.android_walk2);
		bmp_c1 = fitBitmap(R.drawable.android_clim1);
		bmp_c2 = fitBitmap(R.drawable.android_clim2);
		bmp_fall = fitBitmap(R.drawable.android_fall);
		bmp_hang = fitBitmap(R.drawable.android_hang);
		bmp_e1 = fitBitmap(R.drawable.enemy1);
		bmp_e2 = fitBitmap(R.drawable.enemy2);
		bmp_b1 = fitBitmap(R.drawable.bricks1);
		bmp_b2 = fitBitmap(R.drawable.bricks2);
		bmp_b3 = fitBitmap(R.drawable.bricks3);
		bmp_b4 = fitBitmap(R.drawable.bricks4);
		matrix = null;
		
		// 背景音樂
		if (isSound) {
			try {
				// Picks one of the three background tracks; create returns a prepared player, so
				// prepare throws and restartGame sets looping and starts it. If create fails,
				// bgmusic stays null and play just goes on without music.
				bgmusic = MediaPlayer.create(this, bmusic[((int)(Math.random() * 3))]);
				bgmusic.prepare();
				bgmusic.setLooping(true);
			} catch (Exception e) {}
		}
		
		// 音效
		soundp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		intSound = new int[6];
		intSound[SOUND_DIG] = soundp.load(this, R.raw.dig, 0);
		intSound[SOUND_EAT_APPLE] = soundp.load(this, R.raw.eat_apple, 0);
		intSound[SOUND_FALLDOWN] = soundp.load(this, R.raw.falldown, 0);
		intSound[SOUND_GAMESTART] = soundp.load(this, R.raw.gamestart, 0);
		intSound[SOUND_KILL] = soundp.load(this, R.raw.kill, 0);
		intSound[SOUND_SUCCESS] = soundp.load(this, R.raw.success, 0);
		
		// 開始遊戲
		restartGame(play_level);
		
	}

	/**
	 * Decodes a drawable and scales it to exactly one cell: a 32 by 32 image with wp 40 and hp 30
	 * gets factors 1.25 and 0.9 and comes out 40 by 30. It needs matrix to be set, which holds
	 * only during onCreate.
	 */
	private Bitmap fitBitmap(int id) {
		Bitmap b = BitmapFactory.decodeResource(res, id);
		int bmp_bw = b.getWidth();
		int bmp_bh = b.getHeight();
		matrix.reset();
		matrix.postScale(wp / bmp_bw, hp / bmp_bh);
		b = Bitmap.createBitmap(b, 0, 0, bmp_bw, bmp_bh, matrix, true);
		return b;
	}
	
	/**
	 * The level grid shared by the view, its timer tasks and the brick threads, indexed
	 * [row][column] with rows 0 to 15 and columns 0 to 23; its codes are rewritten during play, so
	 * each restart loads it again.
	 */
	private static int[][] map;
	/**
	 * Starts or restarts a level: resumes the music, loads the grid and swaps in a fresh GameView;
	 * it runs from onCreate and from the dialog's restart and next buttons.
	 */
	private void restartGame(int level) {
		if (isSound) {	
			Music.stop(this);
			if (bgmusic != null) {
				bgmusic.setLooping(true);
				bgmusic.setScreenOnWhilePlaying(false);
				bgmusic.setVolume(0.5f, 0.5f);
				bgmusic.start();
			}
		}
		System.gc();
		try {
			int enemyTotal = loadGameData(level);
			// A new GameView each time drops all movement and enemy state from the last attempt;
			// a load error is told in a toast and leaves the previous view on screen.
			gview = new GameView(this, null, enemyTotal);
			gview.setBackgroundResource(R.drawable.bg);
			// 把 GameView 指定為要顯示的 View
			setContentView(gview);
		} catch (Exception e) {
			Toast.makeText(this, res.getString(R.string.datanotfound), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Fills map from the level source and returns how many cells hold 7, the enemy start code;
	 * GameView sizes its enemy arrays from that count. Cells the file doesn't reach stay 0. For
	 * example a row "1,1,7,0" puts an enemy start in column 2 and raises the count by one.
	 */
	private int loadGameData(int level) throws Exception {
		int enemyTotal = 0;
		BufferedReader br = null;
		InputStream is = null;
		if (level == -1) {
			// user playfile mode
			br = new BufferedReader(new FileReader(play_userfile));
		} else {
			// level-passed mode
			is = res.openRawResource(leveldata[level]);
			br = new BufferedReader(new InputStreamReader(is));
		}
		String line;
		// The grid is always 16 rows by 24 columns; the level file gives one comma-separated row
		// per line, and more than 16 rows or 24 values per row throws out of bounds, which
		// restartGame tells in a toast.
		map = new int[16][24];
		String[] data;
		int temp;
		int r = 0, c = 0;
		try {
			while ((line = br.readLine()) != null) {
				// A blank line or a non-integer token makes parseInt throw, and the whole level
				// then fails to load; the file is closed all the same.
				data = line.split(",");
				for (String stemp : data) {
					temp = Integer.parseInt(stemp);
					map[r][c++] = temp;
					if (temp == 7) enemyTotal++;
				}
				c = 0;
				r++;
			}
		} finally {
			br.close();
		}
		return enemyTotal;
	}
	
	
	/**
	 * Draws the level and applies its rules. Timer tasks and brick threads change positions and
	 * the map, then call postInvalidate, so onDraw is where eaten fruit, the goal and collisions
	 * are checked.
	 */
	private class GameView extends View {
		Context context;
		private GestureDetector gestures;
		private boolean willFinish;
		/**
		 * step_h and step_v are the player's offset inside a cell in thirds, kept between -1 and
		 * 1; drawing adds step times wp/3 to the cell position.
		 */
		private int eCount, step_h = 0, step_v = 0;
		/**
		 * Player cell; the constructor's row 14, column 0 holds only until the first onDraw finds
		 * an 8 in the map.
		 */
		int now_r, now_c;
		/**
		 * Per-enemy current cell, step offsets in thirds, start cell and image toggle, indexed in
		 * the order the first onDraw scan meets the 7s, row by row.
		 */
		int[] enemy_r, step_eh, enemy_init_r;
		int[] enemy_c, step_ev, enemy_init_c;
		boolean[] enemy_ise1;
		private Paint info_txt;
		private Timer moveTimer, enemyTimer, initTimer;
		private TimerTask leftTask, rightTask, upTask, downTask;
		private TimerTask[] enemyTask;
		private TimerTask initTask;
		/**
		 * Brick-restoring threads started by digging; they are interrupted together when the game
		 * stops.
		 */
		private LinkedList<recoverBrick> recoverList;
		private boolean isAppleExist;
		/**
		 * isStop is true while the player stands still; it drives the dig highlight, the standing
		 * sprite and whether onDown digs or halts.
		 */
		private boolean isDig, isW1, isC1, isLight, isE1, isRight;		// Image Flag
		/**
		 * isFallDown selects the faster fall period and blocks steering; isLastDown records that a
		 * downward tick has run, so a fall ends on a bar only after moving onto it.
		 */
		private boolean isLeft, isUp, isDown, isFallDown, isLastDown;	// Action Flag
		/**
		 * isGameStart turns on enemy movement and ends the blinking; isGameStop makes sure only
		 * one end of game is handled.
		 */
		private boolean isStop, isGameStart, isGameStop;				// Game Flag
		/**
		 * Set when an enemy touches the player or a restored brick closes over them; onDraw turns
		 * each into a stopGame call.
		 */
		private boolean isKillEnemy, isKillSelf;						// Loss Flag				
		/**
		 * Raised every 200 ms by initTask; its parity makes the sprites blink before the first
		 * touch.
		 */
		private int initCounter;
		private StringBuffer gamedata;
		
		
		/**
		 * Builds empty per-enemy arrays sized to enemyTotal, filled by the first onDraw. initTask
		 * starts at once and gives a redraw every 200 ms for the whole game, which also drives the
		 * blinking.
		 */
		public GameView(Context context, AttributeSet attrs, int enemyTotal) {
			super(context, attrs);
			this.context = context;
			eCount = enemyTotal;
			now_r = 14;
			now_c = 0;
			step_h = 0;
			step_v = 0;
			enemy_r = new int[eCount];
			step_eh = new int[eCount];
			enemy_init_r = new int[eCount];
			enemy_c = new int[eCount];
			step_ev = new int[eCount];
			enemy_init_c = new int[eCount];
			enemy_ise1 = new boolean[eCount];
			moveTimer = new Timer();
			enemyTimer = new Timer();
			initTimer = new Timer();
			initCounter = 0;
			initTask = new initTask();
			initTimer.schedule(initTask, 0, 200);
			
			isStop = true;
			isGameStart = false;
			isKillSelf = false;
			isKillEnemy = false;
			willFinish = false;
			isGameStop = false;
			
			info_txt = new Paint();
			info_txt.setColor(Color.WHITE);
			info_txt.setTextSize(wp);
			info_txt.setStyle(Style.FILL_AND_STROKE);
			info_txt.setStrokeWidth(2);
			
			if (recoverList != null && recoverList.size() > 0) {
				for (recoverBrick rb : recoverList) rb.interrupt(); 
			}
			recoverList = new LinkedList<recoverBrick>();
			
			gestures = new GestureDetector(context, new MyGestureListener());
		}
		
		/**
		 * Periodic redraw; since initCounter alternates between even and odd, sprites before the
		 * start are drawn on every other tick, showing for 200 ms and hiding for 200 ms.
		 */
		private class initTask extends TimerTask {
			
			@Override
			public void run() {
				postInvalidate();
				initCounter++;
			}
			
		}
		
		@Override
		protected synchronized void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// User-file mode shows the file name after the last slash instead of a number, so
			// "/x/y/castle.txt" shows "castle.txt".
			if (play_mode == 0) {
				canvas.drawText(String.format(res.getString(R.string.now_level), play_level), 0, hp, info_txt);
			} else {
				canvas.drawText("Level: " + play_userfile.substring(play_userfile.lastIndexOf("/") + 1, play_userfile.length()), 0, hp, info_txt);				
			}
			int temp_enemy_index = 0;
			isAppleExist = false;
			for (int i=0; i<map.length; i++) {
				for (int j=0; j<map[i].length; j++) {
					if (map[i][j] == 1) {                              						// solid brick
						// A brick diagonally below-left or below-right of a standing player is
						// drawn as diggable when the cell above it is not a brick, matching the
						// tests in digLeft and digRight; i is at least 1 here, so i-1 is in range.
						if ((isStop && (i == now_r+1) && (j == now_c-1) && (map[i-1][j] != 1))||
							(isStop && (i == now_r+1) && (j == now_c+1) && (map[i-1][j] != 1))) {
							canvas.drawBitmap(bmp_bd, j * wp, i * hp, null);	// drawBitmap brick-dig-ing
						} else {
							canvas.drawBitmap(bmp_b, j *wp, i * hp, null);		// stand-by brick
						}
					} else if (map[i][j] == 11) {              					// recovering brick, last stage
						canvas.drawBitmap(bmp_b1, j * wp, i * hp, null);
					} else if (map[i][j] == 12) {             					// recovering brick, third stage
						canvas.drawBitmap(bmp_b2, j * wp, i * hp, null);
					} else if (map[i][j] == 13) {              					// recovering brick, second stage
						canvas.drawBitmap(bmp_b3, j * wp, i * hp, null);
					}  else if (map[i][j] == 14) {              				// recovering brick, first stage
						canvas.drawBitmap(bmp_b4, j * wp, i * hp, null);
					} else if (map[i][j] == 2) {              					// ladder
						canvas.drawBitmap(bmp_l, j * wp, i * hp, null);
					} else if (map[i][j] == 3) {              					// hbar
						canvas.drawBitmap(bmp_h, j * wp, i * hp, null);
					} else if (map[i][j] == 4) {              					// steel
						canvas.drawBitmap(bmp_s, j * wp, i * hp, null);
					} else if (map[i][j] == 7) {              					// enemy init pos
						map[i][j] = 0;
						enemy_r[temp_enemy_index] = i;
						enemy_c[temp_enemy_index] = j;
						enemy_init_r[temp_enemy_index] = i;
						enemy_init_c[temp_enemy_index] = j;
						temp_enemy_index++;
					} else if (map[i][j] == 8) {              					// android init pos
						map[i][j] = 0;
						now_r = i;
						now_c = j;
					} else if (map[i][j] == 9) {              					// apple init pos
						if (isGameStart || (!isGameStart && initCounter%2 == 0))
							canvas.drawBitmap(bmp_a, j * wp, i * hp, null);
						isAppleExist = true;
					} else if (map[i][j] == -9) {              					// next marker
						// The marker is drawn half a cell to the left: at column 5 with wp 40 its
						// x is 4*40 + 20 = 180.
						canvas.drawBitmap(bmp_next, (j-1) * wp + 0.5f * wp, i * hp, null);
					}
				}
			}
			// Once no 9 is left on the map, every hidden ladder (-1) becomes a ladder (2);
			// willFinish makes this happen only once.
			if (!isAppleExist && !willFinish) {
				// reveal hidden ladders
				for (int i = 0; i < map.length; i++)
					for (int j = 0; j < map[i].length; j++)
						if (map[i][j] == -1) map[i][j] = 2;
				willFinish = true;
			}
			// The sprite follows the state: hanging on a bar, standing when stopped, falling, then
			// walk or climb frames. The walk frame flips each time step_h returns to 0, once per
			// cell, while the climb frame flips on every frame.
			if (isGameStart || (!isGameStart && initCounter%2 == 0)) {
				if (map[now_r][now_c] == 3) {
					// Position is the cell plus the offset in thirds: column 5 with step_h -1 and
					// wp 30 gives x = 150 - 10 = 140.
					canvas.drawBitmap(bmp_hang, (now_c * wp) + (int)(step_h * wp / 3f), 
							(now_r * hp) + (int)(step_v * wp / 3f), null);
				} else if (isStop) {
					canvas.drawBitmap(bmp_man, (now_c * wp) + (int)(step_h * wp / 3f), 
							(now_r * hp) + (int)(step_v * wp / 3f), null);
				} else if (isFallDown) {
					canvas.drawBitmap(bmp_fall, (now_c * wp) + (int)(step_h * wp / 3f), 
							(now_r * hp) + (int)(step_v * wp / 3f), null);
				} else {
					if (isLeft || isRight) {
						if (step_h == 0) isW1 = !isW1;
						canvas.drawBitmap(isW1 ? bmp_w1 : bmp_w2, 
								(now_c * wp) + (int)(step_h * wp / 3f), 
								(now_r * hp) + (int)(step_v * wp / 3f), null);
					} else if (isUp || isDown) {
						isC1 = !isC1;
						canvas.drawBitmap(isC1 ? bmp_c1 : bmp_c2, 
								(now_c * wp) + (int)(step_h * wp / 3f), 
								(now_r * hp) + (int)(step_v * wp / 3f), null);					
					} else {
						canvas.drawBitmap(bmp_man, 
								(now_c * wp) + (int)(step_h * wp / 3f), 
								(now_r * hp) + (int)(step_v * wp / 3f), null);
					}
				}
			}
			// 去除被吃掉的水果	
			if (map[now_r][now_c] == 9) {
				map[now_r][now_c] = 0;
				if (isSound)
					soundp.play(intSound[SOUND_EAT_APPLE], 1, 1, 0, 0, 1);
			}
			// 終點偵測
			if (now_r == 0 && now_c == 23 && !isGameStop) {
				isGameStop = true;
				if (isSound)
					soundp.play(intSound[SOUND_SUCCESS], 1, 1, 0, 0, 1);
				stopGame(STOPGAME_BY_PASS);
				return;
			}
			// 敵人绘制与與使用者碰撞偵測
			for (int i=0; i<enemy_r.length; i++) {
				// The enemy image flips on every frame in which that enemy is at a cell boundary,
				// not once per step.
				if (step_eh[i] == 0 && step_ev[i] == 0) {
					enemy_ise1[i] = !enemy_ise1[i];		// 每到一格切換一次圖形
				}
				if (isGameStart || (!isGameStart && initCounter%2 == 0)) {
					// blink until the game starts
					canvas.drawBitmap(enemy_ise1[i]? bmp_e1 : bmp_e2, 
						enemy_c[i] * wp + (int)(step_eh[i] * wp / 3f), 
						enemy_r[i] * hp + (int)(step_ev[i] * wp / 3f), null);
				}
				// 碰撞偵測
				if ((enemy_r[i] == now_r) && (enemy_c[i]== now_c + 1) && (step_h == 1) && (step_eh[i] <= 0)
					 || (enemy_r[i] == now_r) && (enemy_c[i]== now_c + 1) && (step_h == 0) && (step_eh[i] == -1)
					 || (enemy_r[i] == now_r) && (enemy_c[i]== now_c)
					 || (enemy_r[i] == now_r) && (enemy_c[i]== now_c - 1) && (step_h == -1) && (step_eh[i] >= 0)
					 || (enemy_r[i] == now_r) && (enemy_c[i]== now_c - 1) && (step_h == 0) && (step_eh[i] == 1)
					 || (enemy_c[i] == now_c) && (enemy_r[i]== now_r + 1) && (step_v == 1) && (step_ev[i] <= 0)
					 || (enemy_c[i] == now_c) && (enemy_r[i]== now_r + 1) && (step_v == 0) && (step_ev[i] == -1)
					 || (enemy_c[i] == now_c) && (enemy_r[i]== now_r)
					 || (enemy_c[i] == now_c) && (enemy_r[i]== now_r - 1) && (step_v == -1) && (step_ev[i] >= 0)
					 || (enemy_c[i] == now_c) && (enemy_r[i]== now_r - 1) && (step_v == 0) && (step_ev[i] == 1)
				) {
					isKillEnemy = true;
					break;
				}
			}
			// A catch by an enemy is handled before one by a brick, and setting isGameStop first
			// keeps later frames from calling stopGame again.
			if (isKillEnemy && !isGameStop) {
				isGameStop = true;
				if (isSound)
					soundp.play(intSound[SOUND_KILL], 1, 1, 0, 0, 1);
				stopGame(STOPGAME_BY_ENEMY);
				return;
			}
			if (isKillSelf && !isGameStop) {
				isGameStop = true;
				if (isSound)
					soundp.play(intSound[SOUND_KILL], 1, 1, 0, 0, 1);
				stopGame(STOPGAME_BY_SELFKILL);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return gestures.onTouchEvent(event);
		}
		
		/**
		 * Turns gestures into actions: a touch digs or halts, a drag or fling picks a direction.
		 * Moves are refused while falling, and sideways or upward moves are also refused while a
		 * down move runs over an empty cell.
		 */
		private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {		
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// 未在下落時，點擊即停止移動
				if (!isFallDown) {
					// The tap halts only when no down move is running, or the player is on the
					// bottom row, or something is below; a descent over an empty cell keeps going.
					if (downTask == null || now_r >= 15 || map[now_r+1][now_c] != 0)
						stopGo();
				}
				return true;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float x_detect, float y_detect) {
				// The distances are the previous point minus the current one, so a positive x
				// means the finger went left and a positive y means it went up. The leading axis
				// must win by 40 pixels for left and 24 for the others; the matching task being
				// null keeps a continuing drag from restarting a move already running.
				if (x_detect > 0 && Math.abs(x_detect) - Math.abs(y_detect) > 40 && !isFallDown
						&& leftTask == null && (downTask == null || now_r >= 15 || map[now_r+1][now_c] != 0)) {
					isLeft = true; isRight = false;
					isUp = false; isDown = false;
					goLeft();
				} else if (x_detect < 0 && Math.abs(x_detect) - Math.abs(y_detect) > 24 && !isFallDown
						&& rightTask == null && (downTask == null || now_r >= 15 || map[now_r+1][now_c] != 0)) {
					isLeft = false; isRight = true;
					isUp = false; isDown = false;
					goRight();
				} else if (y_detect > 0 && Math.abs(y_detect) - Math.abs(x_detect) > 24 && !isFallDown
						&& upTask == null && (downTask == null || now_r >= 15 || map[now_r+1][now_c] != 0)) {
					isLeft = false; isRight = false;
					isUp = true; isDown = false;
					goUp();
				} else if (y_detect < 0 && Math.abs(y_detect) - Math.abs(x_detect) > 24 && !isFallDown
						&& downTask == null) {
					isFallDown = false;
					isLeft = false; isRight = false;
					isUp = false; isDown = true;
					goDown();
				}
				return false;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float x_detect, float y_detect) {
				// Velocities are in pixels per second with the screen's signs, so negative x is
				// left and negative y is up, the reverse of onScroll; the leading axis must be
				// faster by 140.
				if (x_detect < 0 && Math.abs(x_detect) - Math.abs(y_detect) > 140 && !isFallDown
						&& leftTask == null && (downTask == null || now_r >= 15 || map[now_r+1][now_c] != 0)) {
					isLeft = true; isRight = false;
					isUp = false; isDown = false;
					goLeft();
				} else if (x_detect > 0 && Math.abs(x_detect) - Math.abs(y_detect) > 140 && !isFallDown
						&& rightTask == null && (downTask == null || now_r >= 15 || map[now_r+1][now_c] != 0)) {
					isLeft = false; isRight = true;
					isUp = false; isDown = false;
					goRight();
				} else if (y_detect < 0 && Math.abs(y_detect) - Math.abs(x_detect) > 140 &&  !isFallDown
						&& upTask == null && (downTask == null || now_r >= 15 || map[now_r+1][now_c] != 0)) {
					isLeft = false; isRight = false;
					isUp = true; isDown = false;
					goUp();
				} else if (y_detect > 0 && Math.abs(y_detect) - Math.abs(x_detect) > 140 && !isFallDown
						&& downTask == null) {
					isFallDown = false;
					isLeft = false; isRight = false;
					isUp = false; isDown = true;
					goDown();
				} 
				return false;
			}
			
			@Override
			public void onShowPress(MotionEvent e) { }
			
			/**
			 * Every gesture begins here, and the first one starts the enemy tasks. The touch is
			 * turned into a cell: x 130, y 95 with wp 40 and hp 30 gives column 3, row 3. A
			 * standing player digs when the touch is beside them or one row below, up to two
			 * columns out; a moving player is halted unless falling.
			 */
			@Override
			public boolean onDown(MotionEvent e) {
				boolean ret = true;
				int click_r, click_c;
				if (!isGameStart) {
					EnemyStartMove();
					isGameStart = true;
				}
				click_r = (int)(e.getY() / hp);
				click_c = (int)(e.getX() / wp);
				isDig = false;
				if (isStop) {
					// 左邊挖土
					if (now_r + 1 <= 15 && now_c - 1 >= 0 
							&& map[now_r+1][now_c-1] == 1 && map[now_r][now_c-1] != 1
							&& click_r == now_r+1 && (click_c == now_c-1 || click_c == now_c-2) ||
							click_r == now_r && (click_c == now_c-1 || click_c == now_c-2)) {
						digLeft();
						isDig = true;
						// A false result makes this view decline the touch, so the rest of that
						// gesture brings no scroll, fling or tap.
						ret = false;
					}
					// 右邊挖土
					if (now_r + 1 <= 15 && now_c + 1 <= 23 
							&& map[now_r+1][now_c+1] == 1 && map[now_r][now_c+1] != 1
							&& click_r == now_r+1 && (click_c == now_c+1 || click_c == now_c+2) ||
							click_r == now_r && (click_c == now_c+1 || click_c == now_c+2)) {
						digRight();
						isDig = true;
						ret = false;
					}					
				} else {
					if (!isFallDown) {
						stopGo();
						ret = true;
					} else {
						ret = false;
					}
				}
				return ret;
			}
		}

		/**
		 * Cancels whichever move task is running and marks the player standing; each go method
		 * calls it before scheduling, so only one of the four tasks runs at a time. Offsets are
		 * left as they are.
		 */
		private void stopGo() {
			if (upTask != null) {
				upTask.cancel();
				upTask = null;
			}
			if (downTask != null) {
				downTask.cancel();
				downTask = null;
			}
			if (leftTask != null) {
				leftTask.cancel();
				leftTask = null;
			}
			if (rightTask != null) {
				rightTask.cancel();
				rightTask = null;
			}
			isStop = true;
			isLastDown = false;
			postInvalidate();
		}

		/**
		 * Opens the brick below and to the left when there is one and the cell beside the player
		 * is not a brick; a recoverBrick thread fills the hole back in after about 11 seconds.
		 */
		private void digLeft() {
			if (now_c > 0) {
				if ((now_r < 15) && map[now_r+1][now_c-1] == 1 && map[now_r][now_c-1] != 1) {
					map[now_r+1][now_c-1] = 0;
					recoverBrick rb = new recoverBrick(now_r+1, now_c-1);
					recoverList.add(rb);
					rb.start();
					if (isSound)
						soundp.play(intSound[SOUND_DIG], 1, 1, 0, 0, 1);
					postInvalidate();
				}
			}
		}

		private void digRight() {
			if (now_c < 23) {
				if (now_r < 15 && map[now_r+1][now_c+1] == 1 && map[now_r][now_c+1] != 1) {
					map[now_r+1][now_c+1] = 0;
					recoverBrick rb = new recoverBrick(now_r+1, now_c+1);
					recoverList.add(rb);
					rb.start();
					if (isSound)
						soundp.play(intSound[SOUND_DIG], 1, 1, 0, 0, 1);
					postInvalidate();
				}
			}
		}

		/**
		 * Replaces any running move with a left move ticking every speed ms, the first tick at
		 * once; purge drops cancelled tasks from the timer's queue. After stopGame moveTimer is
		 * null and nothing is scheduled.
		 */
		private void goLeft() {
			if (moveTimer != null) {
				step_v = 0; 
				moveTimer.purge();
				stopGo();
				leftTask = new moveLeft();
				moveTimer.schedule(leftTask, 0, speed);
			}
		}
		
		private void goRight() {
			if (moveTimer != null) {
				step_v = 0; 
				moveTimer.purge();
				stopGo();
				rightTask = new moveRight();
				moveTimer.schedule(rightTask, 0, speed);				
			}
		}

		private void goUp() {
			if (moveTimer != null) {
				// Vertical moves reset step_h, while sideways moves reset step_v.
				step_h = 0; 
				moveTimer.purge();
				stopGo();
				upTask = new moveUp();
				moveTimer.schedule(upTask, 0, speed);			
			}
		}

		private void goDown() {
			if (moveTimer != null) {
				step_h = 0; 
				moveTimer.purge();
				stopGo();
				downTask = new moveDown();
				// A down move over an empty cell is a fall: faster ticks and the fall sound, whose
				// stream ID goes to sid so moveDown can stop it.
				if (now_r < 15) {
					if (map[now_r + 1][now_c] == 0) {
						isFallDown = true;
					}
				}
				moveTimer.schedule(downTask, 0, isFallDown ? fall_speed : speed);
				if (isFallDown) {
					if (isSound)
						sid = soundp.play(intSound[SOUND_FALLDOWN], 1, 1, 0, 0, 1);		
				}
			}
		}
		
		/**
		 * One EnemyMove per enemy on the shared enemyTimer, all ticking every speed ms; each picks
		 * its first direction from where the player is at that moment.
		 */
		private void EnemyStartMove() {
			enemyTask = new EnemyMove[enemy_r.length];
			for (int i=0; i<enemy_r.length; i++) {
				enemyTask[i] = new EnemyMove(i);
				enemyTimer.schedule(enemyTask[i], 0, speed);
			}
		}
		
		/**
		 * Callers set isGameStop first, and nothing happens otherwise. It stops both movement
		 * timers and the blink timer, interrupts brick threads so holes stay at their current
		 * stage, and builds a dialog the back key can't dismiss. It is reached from onDraw, on the
		 * thread that draws the view.
		 */
		private synchronized void stopGame(int STOPBY) {
			if (isGameStop) {
				isFallDown = false;
				// 先停止所有 Timer
				if (gview.moveTimer != null) {
					gview.moveTimer.cancel(); 
					gview.moveTimer.purge(); 
					gview.moveTimer = null;
				}
				if (gview.enemyTimer != null) {
					gview.enemyTimer.cancel(); 
					gview.enemyTimer.purge(); 
					gview.enemyTimer = null;
				}			
				initTimer.cancel();
				// Kill all Threads
				if (recoverList != null && recoverList.size() > 0) {
					for (recoverBrick rb : recoverList) rb.interrupt(); 
				}
				// 記錄進度
				if (STOPBY == STOPGAME_BY_PASS && play_level == user_level  && play_mode == 0) {		// level-passed mode
					editor.putInt("level", ++user_level);
					editor.commit();
				}	
				// 遊戲結束對話框
				View dialogView = LayoutInflater.from(context).inflate(R.layout.stop_dialog, null);
				String dialog_title;
				if (STOPBY == STOPGAME_BY_SELFKILL) {
					dialog_title = res.getString(R.string.stop_by_self);
				} else if (STOPBY == STOPGAME_BY_ENEMY){
					dialog_title = res.getString(R.string.stop_by_bbbird);
				} else {
					dialog_title = res.getString(R.string.stop_option);
				}
							
				AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			 	dlg.setView(dialogView);
			 	dlg.setCancelable(false);
			 	dlg.setTitle(dialog_title);
				alert = dlg.create();
				
				ImageView stop_restart = dialogView.findViewById(R.id.stop_restart);
				stop_restart.setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View v) {
						alert.cancel();
						// restartGame loads a new map and builds a new GameView, so the stopped
						// view is dropped.
						restartGame(play_level); 
					}
				});
				
				ImageView stop_back = dialogView.findViewById(R.id.stop_back);
				stop_back.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.cancel();
						finish();
					}
				});
				
				ImageView stop_next = dialogView.findViewById(R.id.stop_next);
				// Next is active only after a pass in level-list mode below the last level; a
				// user file has no following level.
				if ((STOPGAME_BY_PASS == STOPBY) && (play_mode == 0) && (play_level < leveldata.length - 1)) {
					stop_next.setEnabled(true);
					stop_next.setAlpha(0xff);
				} else {
					stop_next.setEnabled(false);
					stop_next.setAlpha(0x40);
				}
				stop_next.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.cancel();
						// play_level moves forward for this activity only; the saved level was
						// already raised above when it applied.
						play_level = play_level + 1;
						restartGame(play_level);
					}
				});
	
				alert.show();
			}
		}
		
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			if (recoverList != null && recoverList.size() > 0) {
				for (recoverBrick rb : recoverList) rb.interrupt();
			}
		}
		
		/**
		 * One tick of a left move. At a cell boundary it stops at the grid edge, a brick or steel.
		 * Otherwise it moves a third: offset 0 to -1, then into the next cell at +1, then to 0, so
		 * a cell takes three ticks. At offset -1, if the next cell and the one under it are both
		 * open (0, -1 or 9), the player drops into the next column and falls, unless an enemy
		 * stands in that lower cell and serves as a floor.
		 */
		private class moveLeft extends TimerTask {
			@Override
			public void run() {
				if (step_h == 0 && (now_c == 0 || map[now_r][now_c-1] == 1 || map[now_r][now_c-1] == 4)) {
					isStop = true;
					cancel();
				} else {
					if (now_c > 0 && (map[now_r][now_c-1] == 0 || map[now_r][now_c-1] == -1 || map[now_r][now_c-1] == 9)
						&& now_r < 15 && (map[now_r+1][now_c-1] == 0 || map[now_r+1][now_c-1] == -1 || map[now_r+1][now_c-1] == 9)
						&& step_h == -1) {
						boolean isedown = false;
						for (int i=0; i<eCount; i++) {
							if (enemy_r[i] == now_r+1 && enemy_c[i] == now_c-1) {
								isedown = true;
								break;
							}
						}
						if (isedown) {
							if (step_h == -1) {
								step_h = 1;
								now_c -= 1;
							} else {
								step_h--;
							}
						} else {
							now_c -= 1;
							isLastDown = false;
							isFallDown = true;
							// goDown runs stopGo, which cancels this task, zeroes step_h and
							// schedules a down move in the new column.
							goDown();
						}
					} else {
						if (step_h == -1)  {
							step_h = 1;
							now_c -= 1;
						} else {
							step_h--;
						}
					}
					isStop = false;
				}
				postInvalidate();
			}
		}
		
		/**
		 * Mirror of moveLeft: offsets run 0, 1, then -1 in the next column, then 0.
		 */
		private class moveRight extends TimerTask {
			@Override
			public void run() {
				if (step_h == 0 && (now_c == 23 || map[now_r][now_c+1] == 1 || map[now_r][now_c+1] == 4)) {
					isStop = true;
					cancel();
				} else {
					if (now_c < 23 && (map[now_r][now_c+1] == 0 || map[now_r][now_c+1] == -1 || map[now_r][now_c+1] == 9)
						&& now_r < 15 && (map[now_r+1][now_c+1] == 0 || map[now_r+1][now_c+1] == -1 || map[now_r+1][now_c+1] == 9)
						&& step_h == 1) {
						boolean isedown = false;
						for (int i=0; i<eCount; i++) {
							if (enemy_r[i] == now_r+1 && enemy_c[i] == now_c+1) {
								isedown = true;
								break;
							}
						}
						if (isedown) {
							if (step_h == 1) {
								step_h = -1;
								now_c += 1;
							} else {
								step_h++;
							}
						} else {
							now_c += 1;
							isLastDown = false;
							isFallDown = true;
							goDown();
						}
					} else {
						if (step_h == 1)  {
							step_h = -1;
							now_c += 1;
						} else {
							step_h++;
						}
					}
					isStop = false;
				}
				postInvalidate();
			}
		}
		
		/**
		 * Climbs in thirds like the sideways moves, one row every three ticks. At a boundary it
		 * stops at the top row, under brick or steel, while hanging on a bar, or when standing in
		 * an empty or hidden-ladder cell whose upper neighbour is a bar, empty, a hidden ladder or
		 * fruit.
		 */
		private class moveUp extends TimerTask {
			@Override
			public void run() {
				if (step_v == 0 && (now_r == 0 || map[now_r-1][now_c] == 1 || map[now_r-1][now_c] == 4 ||
					(now_r > 0 && map[now_r][now_c] == 0  && map[now_r-1][now_c] == 3)	||
					(now_r > 0 && map[now_r][now_c] == 0  && map[now_r-1][now_c] == 0) ||
					(now_r > 0 && map[now_r][now_c] == 0  && map[now_r-1][now_c] == -1) ||
					(now_r > 0 && map[now_r][now_c] == 0  && map[now_r-1][now_c] == 9) ||
					(now_r > 0 && map[now_r][now_c] == -1 && map[now_r-1][now_c] == 3)	||
					(now_r > 0 && map[now_r][now_c] == -1 && map[now_r-1][now_c] == 0) ||
					(now_r > 0 && map[now_r][now_c] == -1 && map[now_r-1][now_c] == -1) ||
					(now_r > 0 && map[now_r][now_c] == -1 && map[now_r-1][now_c] == 9) ||
					map[now_r][now_c] == 3)) {
					isStop = true;
					cancel();
				} else {
					if (step_v == -1) {
						step_v = 1;
						now_r -= 1;
					} else {
						step_v--;
					}
					isLastDown = false;
					isStop = false;
				}
				postInvalidate();
			}
		}
		
		/**
		 * Descends in thirds: offset 0, 1, then -1 in the next row, then 0. At a boundary it stops
		 * on the bottom row, above brick or steel, above a ladder while falling, or on a bar after
		 * a downward tick; stopping also ends the fall sound and marks the player standing.
		 */
		private class moveDown extends TimerTask {
			@Override
			public void run() {
				if (step_v == 0 && (now_r == 15 || (now_r < 15 && (map[now_r+1][now_c] == 1 || map[now_r+1][now_c] == 4)) ||
					(isFallDown && now_r < 15 && map[now_r+1][now_c] == 2)	||
					(isFallDown && isLastDown && map[now_r][now_c] == 3))) {
					if (isSound)
						soundp.stop(sid);
					isFallDown = false;
					isLastDown = false;
					isStop = true;
					cancel();
					stopGo();
				} else {
					if (step_v == 1) {
						step_v = -1;
						now_r += 1;
					} else {
						step_v++;
					}
					isLastDown = true;
					isStop = false;
				}
				postInvalidate();
			}
		}

		/**
		 * Moves one enemy by thirds like the player, with direction 0 left, 1 right, 2 up and 3
		 * down. The first direction points at the player when the task is made; later turns are
		 * random and happen at walls, ladder ends, ledges or the bottom row.
		 */
		private class EnemyMove extends TimerTask {
			private int direction;
			private int lastDir;
			private int ei;  
			
			EnemyMove(int index) {
				ei = index;
				// choose direction based on the player's position
				if (now_r == enemy_r[ei]) {
					if (now_c < enemy_c[ei]) {	// 敵人在使用者右邊
						direction = 0;
					} else {							// 敵人在使用者左邊
						direction = 1;
					}
				} else {
					if (now_r < enemy_r[ei]) {	// 敵人在使用者下方
						direction = 2;
					} else {							// 敵人在使用者上方
						direction = 3;
					}
				}
				// lastDir -1 counts as sideways in the lastDir <= 1 tests, so a new sideways mover
				// may turn at its first ladder.
				lastDir = -1;
			}

			@Override
			public void run() {
				switch (direction) {
					case 0: 															// go left
						// Blocked on the left at a boundary: (int)(random*3)+1 is 1, 2 or 3, so
						// the enemy turns right, up or down.
						if (step_eh[ei] == 0 && (enemy_c[ei] == 0 || 
													map[enemy_r[ei]][enemy_c[ei]-1] == 1 || 
													map[enemy_r[ei]][enemy_c[ei]-1] == 4)) {
							lastDir = direction;
							direction = (int)(Math.random() * 3) + 1;		// down, right, up
						} else if (lastDir <= 1 && step_eh[ei] == 0 && 
									map[enemy_r[ei]][enemy_c[ei]] == 0 && 
									enemy_r[ei] < 15 && map[enemy_r[ei]+1][enemy_c[ei]] == 2 ) {
							// After a sideways step, standing in an empty cell over a ladder leads
							// to a random pick among right, up and down.
							lastDir = direction;
							direction = (int)(Math.random() * 3) + 1;		// down, right, up
						} else if (lastDir <= 1 && step_eh[ei] == 0 && 
									map[enemy_r[ei]][enemy_c[ei]] == 2 &&
									(map[enemy_r[ei]+1][enemy_c[ei]] == 2 ||
									map[enemy_r[ei]-1][enemy_c[ei]] == 2)) {
							// Standing on a ladder cell with more ladder above or below also leads
							// to a random pick after a sideways step.
							lastDir = direction;
							direction = (int)(Math.random() * 3) + 1;		// down, right, up
						} else if (step_eh[ei] == 1 &&
									map[enemy_r[ei]][enemy_c[ei]] == 0 && 
									enemy_r[ei] < 15 && map[enemy_r[ei]+1][enemy_c[ei]] == 0 ) {
							// An enemy midway over a gap with nothing under it is forced into
							// direction 3 and falls; the bottom row has no row under it.
							lastDir = direction;
							step_eh[ei] = 0;
							direction = 3; 	// must fall down
						} else {
							lastDir = direction;
							if (step_eh[ei] == -1) {
								step_eh[ei] = 1;
								enemy_c[ei]--;
							} else {
								step_eh[ei]--;
							}
						}
						break;
					case 1: 															// go right
						if (step_eh[ei] == 0 && (enemy_c[ei] == 23 ||
													map[enemy_r[ei]][enemy_c[ei]+1] == 1 || 
													map[enemy_r[ei]][enemy_c[ei]+1] == 4)) {
							lastDir = direction;
							direction = (int)(Math.random() * 3) + 1;		// down, left, up
							// Random 1, 2 or 3 with 1 replaced by 0 leaves left, up or down.
							direction = (direction == 1) ? 0 : direction;
						} else if (lastDir <= 1 && step_eh[ei] == 0 && 
									map[enemy_r[ei]][enemy_c[ei]] == 0 && 
									enemy_r[ei] < 15 && map[enemy_r[ei]+1][enemy_c[ei]] == 2 ) {
							lastDir = direction;
							direction = (int)(Math.random() * 3) + 1;		// right, up, down
						} else if (lastDir <= 1 && step_eh[ei] == 0 &&
									map[enemy_r[ei]][enemy_c[ei]] == 2 && 
									(map[enemy_r[ei]+1][enemy_c[ei]] == 2 ||
										map[enemy_r[ei]-1][enemy_c[ei]] == 2)) {
							lastDir = direction;
							direction = (int)(Math.random() * 3) + 1;		// right, up, down
						} else if (step_eh[ei] == -1 &&
									map[enemy_r[ei]][enemy_c[ei]] == 0 && 
									enemy_r[ei] < 15 && map[enemy_r[ei]+1][enemy_c[ei]] == 0 ) {
							lastDir = direction;
							step_eh[ei] = 0;
							direction = 3; 	// must fall down
						} else {
							lastDir = direction;
							if (step_eh[ei] == 1) {
								step_eh[ei] = -1;
								enemy_c[ei]++;
							} else {
								step_eh[ei]++;
							}
						}
						break;
					case 2: 															// go up
						if (step_ev[ei] == 0 && (enemy_r[ei] == 0 || 
													map[enemy_r[ei]-1][enemy_c[ei]] == 1 || 
													map[enemy_r[ei]-1][enemy_c[ei]] == 4 ||
													map[enemy_r[ei]-1][enemy_c[ei]] == -1)) {
							lastDir = direction;
							// Random 0, 1 or 2 with 2 replaced by 3 leaves left, right or down; a
							// hidden ladder above blocks an enemy's climb.
							direction = (int)(Math.random() * 3);			// right, down, left
							direction = (direction == 2) ? 3 : direction;
						} else if (step_ev[ei] == 0 && 
										map[enemy_r[ei]][enemy_c[ei]] == 0) {
							// Climbing into an empty cell or onto a bar ends the climb with a
							// random left or right.
							lastDir = direction;
							direction = (int)(Math.random() * 2);			// right, left
						} else if (step_ev[ei] == 0 && 
									map[enemy_r[ei]][enemy_c[ei]] == 3) {
							lastDir = direction;
							direction = (int)(Math.random() * 2);			// right, left
						} else {
							lastDir = direction;
							if (step_ev[ei] == -1) {
								step_ev[ei] = 1;
								enemy_r[ei]--;
							} else {
								step_ev[ei]--;
							}
						}
						break;
					case 3: 															// go down
						// In the bottom row an enemy goes no lower and picks left, right or up
						// instead; a step left at -1 is kept so the next tick can finish it.
						if (enemy_r[ei] > 15 || (enemy_r[ei] == 15 && step_ev[ei] != -1)) {
							lastDir = direction;
							direction = (int)(Math.random() * 3);			// left, right, up
							break;
						} else if (step_ev[ei] == 0 && (map[enemy_r[ei]+1][enemy_c[ei]] == 1 || 
													map[enemy_r[ei]+1][enemy_c[ei]] == 4)) {
							// Landing on brick or steel at a boundary picks left, right or up at
							// random.
							lastDir = direction;
							direction = (int)(Math.random() * 3);			// left, right, up
						}  else {
							lastDir = direction;
							if (step_ev[ei] == 1) {
								step_ev[ei] = -1;
								enemy_r[ei]++;
							} else {
								step_ev[ei]++;
							}
						}
						break;
				}
				postInvalidate();
			}
		}

		/**
		 * Fills a dug cell back in over about 11 seconds: 7 s empty, then codes 14, 13, 12 and 11
		 * one second apart, then brick 1 after one more second. An interrupt during any sleep
		 * stops it and leaves the cell at its current stage.
		 */
		class recoverBrick extends Thread {
			private int rr, cc;
			boolean isFinish;

			recoverBrick(int r, int c) {
				rr = r; cc = c;
				isFinish = false;
			}

			@Override
			public void run() {
				try {
					sleep(7000);
					map[rr][cc] = 14;				// [11, 12, 13, 14]
					postInvalidate();
				} catch (InterruptedException e) {
					isFinish = true;
				}					
				if (!isFinish) {
					try {
						sleep(1000);
						map[rr][cc] = 13;
						postInvalidate();
					} catch (InterruptedException e) { isFinish = true; }
				}
				if (!isFinish) {
					try {
						sleep(1000);
						map[rr][cc] = 12;
						postInvalidate();
					} catch (InterruptedException e) { isFinish = true; }
				}
				if (!isFinish) {
					try {
						sleep(1000);
						map[rr][cc] = 11;
						postInvalidate();
					} catch (InterruptedException e) { isFinish = true; }
				}
				if (!isFinish) {
					try { sleep(1000); } catch (InterruptedException e) { isFinish = true; }
				}
				if (!isFinish) {
					// A player in the cell as it closes is flagged and the next frame ends the
					// game; the first enemy found there moves up a row, or back to its start if
					// the row above is brick. rr is at least 1, since holes are dug a row below
					// the player, so the row above exists.
					map[rr][cc] = 1;		//  recover
					// 回復磚塊時，壓到的使用者死亡，敵人回到起點或往上移一格
					if ((rr == now_r) && (cc == now_c)) {
						isKillSelf = true;
					}
					for (int i=0; i<enemy_r.length; i++) {
						if ((enemy_r[i] == rr) && (enemy_c[i] == cc)) {
							if (map[enemy_r[i]-1][enemy_c[i]] == 1) {
								enemy_r[i] = enemy_init_r[i];
								enemy_c[i] = enemy_init_c[i];
							} else {
   								enemy_r[i]--;
							}
							break;
						}
					}					
					postInvalidate();
				}
				try { finalize(); } catch (Throwable e) {}
			}
		}
	}

	// Stop Thread Timer
	@Override
	public void finish() {
		// Timers are cancelled before the activity ends so their tasks stop posting redraws to a
		// view that is going away; there is no view when the first level failed to load.
		if (gview != null) {
			if (gview.moveTimer != null) {
				gview.moveTimer.cancel(); 
				gview.moveTimer.purge(); 
				gview.moveTimer = null;
			}
			if (gview.enemyTimer != null) {
				gview.enemyTimer.cancel(); 
				gview.enemyTimer.purge(); 
				gview.enemyTimer = null;
			}
			gview.initTimer.cancel();
		}
		// Releasing the media player and the pool frees their native resources; neither can play
		// after this.
		if (bgmusic != null)
			bgmusic.release();
		soundp.release();
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	enum Side {
		TOP,
		BOTTOM,
		LEFT,
		RIGHT
	}
}
