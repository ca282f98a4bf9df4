/*
 * Plays maps in the PlayGame activity, reached through the main menu's level grid or its user-map
 * list, and checks the game's private state through reflection. The game moves on timers of its
 * own, so tests wait in real time. run and until call frame() every 10 ms; frame idles the main
 * looper and draws the view into a canvas that records text and counts bitmaps instead of painting
 * them. Maps are files of 16 comma-separated rows, built with rows() over EMPTY. Swipes, flings
 * and taps steer the player, and stopTimers finishes any game left open.
 */
package tw.telvaro.android.gmaes.AndroidRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayGameTest {
	private PlayGame game;
	private float wp, hp;
	private Bitmap screen;
	/**
	 * The text and bitmap count recorded by the most recent frame().
	 */
	private final List<String> texts = new ArrayList<String>();
	private int sprites;

	@After
	public void stopTimers() {
		if (game != null && !game.isFinishing()) game.finish();
	}

	static void setting(String key, Object value) {
		android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
				.getSharedPreferences("UserData", Context.MODE_PRIVATE).edit();
		// Only Boolean and Integer values are handled. Anything else fails the Integer cast.
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else e.putInt(key, (Integer) value);
		// commit writes before it returns, so the activity opened next reads the new value.
		e.commit();
	}

	PlayGame level(int level) throws Exception {
		MainMenu menu = Start.mainMenu();
		((GridView) menu.findViewById(R.id.gv)).performItemClick(null, level, level);
		return open(menu);
	}

	/** Writes a user map and picks it by name in the main menu's list. */
	MainMenu picked(String name, String... rows) throws Exception {
		MainMenu menu = Start.mainMenu();
		Files.write(new File(MainMenuTest.userMaps(), name).toPath(), Arrays.asList(rows));
		menu.findViewById(R.id.mymap).performClick();
		// The list order comes from the menu's private openlist array, so the index is looked up
		// there rather than assumed.
		int index = Arrays.asList((String[]) MapEditorTest.field(menu, "openlist")).indexOf(name);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		return menu;
	}

	PlayGame userMap(String name, String... rows) throws Exception {
		return open(picked(name, rows));
	}

	PlayGame open(Activity menu) {
		game = Start.next(menu, PlayGame.class);
		wp = game.getIntent().getFloatExtra("wp", 0);
		hp = game.getIntent().getFloatExtra("hp", 0);
		// 16 rows here, one per map row, one more than the editor shows.
		screen = Bitmap.createBitmap((int) (24 * wp), (int) (16 * hp), Bitmap.Config.ARGB_8888);
		frame();
		return game;
	}

	View view() {
		return ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Lets the main looper run and draws one frame, as the display would. */
	void frame() {
		ShadowLooper.idleMainLooper();
		texts.clear();
		sprites = 0;
		// The overrides record instead of painting, so the tests can check the level caption and
		// whether sprites were drawn.
		view().draw(new Canvas(screen) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				sprites++;
			}
		});
	}

	void run(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Wall-clock time is used because the game moves on Timer threads, not on the looper.
		while (System.currentTimeMillis() < end) {
			frame();
			Thread.sleep(10);
		}
	}

	void until(BooleanSupplier done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			frame();
			Thread.sleep(10);
		}
	}

	static Object gview() {
		return MapEditorTest.field(PlayGame.class, "gview");
	}

	static Object get(String name) {
		return MapEditorTest.field(gview(), name);
	}

	static int[][] map() {
		return (int[][]) MapEditorTest.field(PlayGame.class, "map");
	}

	int row() {
		return (Integer) get("now_r");
	}

	int col() {
		return (Integer) get("now_c");
	}

	BooleanSupplier at(final int r, final int c) {
		// The player must stand on the cell and be stopped there, so merely passing through does
		// not count.
		return () -> row() == r && col() == c && (Boolean) get("isStop");
	}

	void touch(int action, long down, long time, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
		view().dispatchTouchEvent(e);
		e.recycle();
		ShadowLooper.idleMainLooper();
	}

	void tap(int r, int c) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, t, (c + 0.5f) * wp, (r + 0.5f) * hp);
		touch(MotionEvent.ACTION_UP, t, t + 50, (c + 0.5f) * wp, (r + 0.5f) * hp);
	}

	/** A slow swipe from the middle of the screen, seen as a scroll. */
	void swipe(float dx, float dy) {
		float x = 12 * wp, y = 7.5f * hp;
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, t, x, y);
		// Each step takes 400 ms, too slow for a fling, so the view sees only a scroll.
		touch(MotionEvent.ACTION_MOVE, t, t + 400, x + dx, y + dy);
		touch(MotionEvent.ACTION_UP, t, t + 800, x + dx, y + dy);
	}

	/** A quick flick in small steps: each step stays under the scroll margins, the speed makes a fling. */
	void fling(float dx, float dy) {
		float x = 12 * wp, y = 7.5f * hp;
		int slop = ViewConfiguration.get(game).getScaledTouchSlop();
		int steps = 20;
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, t, x, y);
		for (int i = 1; i <= steps; i++)
			touch(MotionEvent.ACTION_MOVE, t, t + 2 * i, x + dx * i / steps, y + dy * i / steps);
		touch(MotionEvent.ACTION_UP, t, t + 2 * steps, x + dx, y + dy);
		// The touch slop plus one step must stay under the margin of 24 that the message names.
		assertTrue("steps stay within the scroll margin", slop + Math.max(Math.abs(dx), Math.abs(dy)) / steps < 24);
	}

	/** Waits for the end dialog and checks its title and whether next is offered. */
	AlertDialog ended(int title, boolean next) throws Exception {
		until(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing(), 15000);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(game.getString(title), shadowOf(d).getTitle().toString());
		// Next is enabled only when the end offers another level.
		assertEquals(next, d.findViewById(R.id.stop_next).isEnabled());
		return d;
	}

	void press(AlertDialog d, int id) {
		d.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		// Resetting makes the next ended() wait for a new dialog instead of finding this one.
		ShadowAlertDialog.reset();
	}

	int saved(String key) {
		// Returns -1 when the key was never saved.
		return game.getSharedPreferences("UserData", Context.MODE_PRIVATE).getInt(key, -1);
	}

	@Test
	public void bundledLevelLoadsAndBlinksUntilTheFirstTouch() throws Exception {
		// 159 unlocks every level, so 0, 1 and 159 can all be opened.
		setting("level", 159);
		for (int level : new int[] {0, 1, 159}) {
			level(level);
			assertTrue(texts.contains("Level " + level));
			int[][] map = map();
			assertEquals(-9, map[0][23]);
			assertEquals(14, row());
			assertEquals(2, col());
			assertTrue(Arrays.deepToString(map).contains("9"));
			game.finish();
			// finish() must cancel the blink timer, which afterwards refuses new tasks.
			assertTrue("leaving stops the blink timer", cancelled(get("initTimer")));
		}
		level(1);
		List<Integer> counts = new ArrayList<Integer>();
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			frame();
			if (!counts.contains(sprites)) counts.add(sprites);
			Thread.sleep(20);
		}
		assertEquals("sprites are drawn on every other blink", 2, counts.size());
		// Before the first touch nothing moves: the enemy stays in column 4 and the player in
		// column 2.
		assertEquals(4, ((int[]) get("enemy_c"))[0]);
		assertEquals(2, col());
	}

	/**
	 * Rows 0 to 14 hold a single 0 each, and row 15 is a full row of 24 bricks.
	 */
	static final String[] EMPTY = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0",
			"1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1"};

	static String[] rows(String... set) {
		String[] rows = EMPTY.clone();
		// Arguments come in pairs of row index and row text. For example, rows("14", "1,0,8")
		// replaces only row 14.
		for (int i = 0; i < set.length; i += 2) rows[Integer.parseInt(set[i])] = set[i + 1];
		return rows;
	}

	@Test
	public void swipesAndFlingsMoveClimbHangAndFallAndATapStops() throws Exception {
		// Row 14 has a brick at column 0, the player at 2, a ladder at 5 and steel at 6. The
		// ladder rises through rows 11 to 13 to a bar of 3s in row 10 over columns 5 to 7.
		userMap("moves", rows("10", "0,0,0,0,0,3,3,3", "11", "0,0,0,0,0,2", "12", "0,0,0,0,0,2",
				"13", "0,0,0,0,0,2", "14", "1,0,8,0,0,2,4"));
		swipe(-100, 0);
		until(at(14, 1), 3000);             // the brick in column 0 blocks
		fling(100, 0);
		until(at(14, 5), 5000);             // the steel in column 6 blocks
		swipe(0, -100);
		until(at(10, 5), 5000);             // up the ladder onto the bar, hanging
		fling(0, 100);
		until(at(14, 5), 5000);             // down the ladder again
		fling(0, -100);
		until(at(10, 5), 5000);
		swipe(100, 0);
		until(at(14, 8), 5000);             // along the bar, then a fall off its end
		swipe(100, 0);
		// A tap while the player walks stops him, and his column must then hold still for 600 ms.
		run(400);
		tap(7, 12);
		int stoppedAt = col();
		run(600);
		assertEquals(stoppedAt, col());
		assertTrue(stoppedAt > 8 && stoppedAt < 23);
		assertTrue((Boolean) get("isStop"));
	}

	@Test
	public void digOpensABrickThatClosesOnWhoeverIsInside() throws Exception {
		userMap("dig", rows("14", "0,0,0,0,0,8,0,0,0,0,7"));
		// The player stands at (14, 5). Taps on the floor row dig column 6, then, 150 ms later,
		// column 4.
		tap(15, 6);
		assertEquals(0, map()[15][6]);
		run(150);
		tap(15, 4);
		assertEquals(0, map()[15][4]);
		swipe(-100, 0);
		until(at(15, 4), 3000);             // the player drops into his own hole
		// The enemy walks from column 10 into the hole at column 6.
		until(() -> ((int[]) get("enemy_r"))[0] == 15, 5000);
		assertEquals(6, ((int[]) get("enemy_c"))[0]);
		ended(R.string.stop_by_self, false);
		// Both holes close, which ends the game with the player inside, and the enemy is pushed
		// out to row 14.
		assertEquals(1, map()[15][4]);
		assertEquals(1, map()[15][6]);
		assertEquals("the enemy is pushed up", 14, ((int[]) get("enemy_r"))[0]);
	}

	@Test
	public void eatingTheLastFruitRevealsTheHiddenLadder() throws Exception {
		// The player at column 2 walks right over fruit at columns 4 and 6, toward hidden -1 cells
		// in column 9 at rows 13 and 14, and is stopped by steel at column 10.
		userMap("fruit", rows("13", "0,0,0,0,0,0,0,0,0,-1", "14", "0,0,8,0,9,0,9,0,0,-1,4"));
		swipe(100, 0);
		until(() -> map()[14][4] == 0, 3000);
		// One eaten fruit is not enough. The ladder stays hidden until the last fruit goes, and
		// then both cells become 2.
		assertEquals(9, map()[14][6]);
		assertEquals(-1, map()[13][9]);
		until(at(14, 9), 5000);
		assertEquals(0, map()[14][6]);
		assertEquals(2, map()[13][9]);
		assertEquals(2, map()[14][9]);
	}

	/** Plays bundled level 0 through: the fruit, back to the hidden ladder, up, along the top to the exit. */
	void passLevelZero() throws Exception {
		swipe(100, 0);
		until(at(14, 5), 5000);
		swipe(-100, 0);
		until(at(14, 0), 5000);
		swipe(0, -100);
		until(at(0, 0), 8000);
		swipe(100, 0);
	}

	@Test
	public void reachingTheExitPassesAndUnlocksOnlyFromTheHighestLevel() throws Exception {
		setting("speed", 3);
		level(0);
		passLevelZero();
		AlertDialog d = ended(R.string.stop_option, true);
		// Passing level 0 while 1 is not yet unlocked raises the saved level to 1.
		assertEquals(1, saved("level"));
		press(d, R.id.stop_restart);
		frame();
		// Restart reloads the map: the fruit at (14, 4) is back and the player is at (14, 2).
		assertEquals(9, map()[14][4]);
		assertTrue(at(14, 2).getAsBoolean());
		passLevelZero();
		ended(R.string.stop_option, true);
		assertEquals("level 0 is below the highest unlocked level", 1, saved("level"));
	}

	/** Puts the player on the exit, as if he had walked there. */
	void toExit() throws Exception {
		// Writes the player's cell fields directly. The game then finds him on (0, 23) and ends
		// the level.
		MapEditorTest.set(gview(), "now_r", 0);
		MapEditorTest.set(gview(), "now_c", 23);
	}

	/** A cancelled timer refuses new tasks. */
	static boolean cancelled(Object timer) {
		try {
			((Timer) timer).schedule(new TimerTask() {
				@Override
				public void run() {}
			}, 0);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	@Test
	public void endDialogNextRestartAndBack() throws Exception {
		setting("level", 5);
		level(3);
		toExit();
		// Kept to check the old view after next has replaced the static gview.
		Object passed = gview();
		press(ended(R.string.stop_option, true), R.id.stop_next);
		assertTrue("the blink timer of the passed level stops", cancelled(MapEditorTest.field(passed, "initTimer")));
		frame();
		assertTrue(texts.contains("Level 4"));
		// Level 4 is below the saved 5, so the saved level stays at 5.
		assertEquals(5, saved("level"));
		toExit();
		press(ended(R.string.stop_option, true), R.id.stop_restart);
		frame();
		assertTrue(texts.contains("Level 4"));
		assertTrue(at(14, 2).getAsBoolean());
		toExit();
		press(ended(R.string.stop_option, true), R.id.stop_back);
		assertTrue(game.isFinishing());
	}

	@Test
	public void enemiesStartOnTheFirstTouchAndCatchThePlayer() throws Exception {
		userMap("chase", rows("14", "0,0,8,0,0,0,7"));
		// For half a second before any touch, the enemy holds column 6.
		run(500);
		assertEquals(6, ((int[]) get("enemy_c"))[0]);
		tap(7, 12);
		ended(R.string.stop_by_bbbird, false);
		// The enemy has moved left toward the player.
		assertTrue(((int[]) get("enemy_c"))[0] < 6);
		game.finish();
		userMap("floorless", rows("15", "0,0,8,0,0,0,7"));   // an enemy walking an empty bottom row
		tap(7, 12);
		ended(R.string.stop_by_bbbird, false);
		game.finish();
		// The enemy at (13, 22) has nothing beneath it down to row 15, where the player stands at
		// column 18.
		userMap("drop", rows("13", "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,7", "15", "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,8"));
		tap(7, 12);
		ended(R.string.stop_by_bbbird, false);            // an enemy that falls to the bottom row walks on
	}

	@Test
	public void aMapSavedInTheEditorPlaysAndLeavesTheLevelAlone() throws Exception {
		MapEditorTest editor = new MapEditorTest();
		editor.openEditor();
		editor.tap(0, 0);
		// Tile 1 goes along row 2, columns 20 to 23. Then a ladder (tool column 2) goes at (1, 23)
		// and the player (tool column 8) at (1, 20).
		for (int c = 20; c < 24; c++) editor.tap(2, c);
		editor.tap(0, 2);
		editor.tap(1, 23);
		editor.tap(0, 8);
		editor.tap(1, 20);
		editor.saveAs("summit");
		setting("level", 2);
		MainMenu menu = Start.mainMenu();
		menu.findViewById(R.id.mymap).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		open(menu);
		// A user map is captioned with its file name.
		assertTrue(texts.contains("Level: summit"));
		swipe(100, 0);
		until(at(1, 23), 5000);
		swipe(0, -100);
		// Next stays disabled for a user map, and the saved level 2 is left untouched.
		ended(R.string.stop_option, false);
		assertEquals(2, saved("level"));
		game.finish();
		// "0,x" cannot be read as a row of numbers.
		MainMenu broken = picked("broken", "0,x");
		MapEditorTest.set(PlayGame.class, "gview", null);   // no game has been shown since the app started
		Start.next(broken, PlayGame.class).finish();      // leaving a map that fails to load
	}

	@Test
	public void speedSetsTheTimersAndSoundSwitchesMusicAndEffects() throws Exception {
		// For speeds 1 to 3, the expected speed and fall_speed values of the game.
		int[][] periods = {{140, 40}, {100, 30}, {60, 20}};
		for (int speed = 1; speed <= 3; speed++) {
			setting("speed", speed);
			level(0);
			assertEquals(periods[speed - 1][0], MapEditorTest.field(game, "speed"));
			assertEquals(periods[speed - 1][1], MapEditorTest.field(game, "fall_speed"));
			game.finish();
		}
		// Lets ShadowMediaPlayer accept any data source, so the music can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		for (boolean sound : new boolean[] {false, true}) {
			setting("sound", sound);
			userMap("sound", rows("14", "0,0,8,9,4"));
			swipe(100, 0);
			// Walking right over the fruit at (14, 3) should play the eating effect only when
			// sound is on.
			until(() -> map()[14][3] == 0, 3000);
			SoundPool effects = (SoundPool) MapEditorTest.field(game, "soundp");
			assertEquals(sound, shadowOf(effects).wasResourcePlayed(R.raw.eat_apple));
			MediaPlayer music = (MediaPlayer) MapEditorTest.field(game, "bgmusic");
			// With sound off, the music is either absent or not playing.
			assertEquals(sound, music != null && music.isPlaying());
			game.finish();
		}
	}
}
