/*
 * Drives the map editor with synthetic touches on its drawing view. The screen is a 24 by 15 grid
 * of cells, row 0 is the toolbar, and tap(r, c) hits the centre of a cell. Toolbar columns pick a
 * tile or run a command, and grid taps and drags paint the picked tile into the view's private
 * map. Results are read back by reflection, from the saved files, or from dialogs and toasts. Each
 * touch sequence ends with frame(), so the checked state matches what the display would show.
 */
package tw.telvaro.android.gmaes.AndroidRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes drawing produce real pixels, which the toolbar test compares.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapEditorTest {
	private MapEditor activity;
	private View view;
	private float wp, hp;

	/** Reads a private field; a class stands for its static fields. */
	static Object field(Object o, String name) {
		try {
			Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o instanceof Class ? null : o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		// For a static field, Field.set ignores the object argument, so passing the Class itself
		// works.
		f.set(o, value);
	}

	@Before
	public void openEditor() throws Exception {
		MainMenu menu = Start.mainMenu();
		menu.findViewById(R.id.edit).performClick();
		activity = Start.next(menu, MapEditor.class);
		// The first child of the content view is the editor view, which holds the map and receives
		// the touches.
		view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		wp = view.getResources().getDisplayMetrics().widthPixels / 24f;
		hp = view.getResources().getDisplayMetrics().heightPixels / 15f;
		frame();
	}

	int[][] map() {
		return (int[][]) field(view, "map");
	}

	/** Draws one frame, as the display would after each change. */
	Bitmap frame() {
		ShadowLooper.idleMainLooper();
		Bitmap b = Bitmap.createBitmap((int) (24 * wp), (int) (15 * hp), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	void touch(int action, long down, int r, float c) {
		// Adding half a cell puts the point in the middle of cell (r, c). A fractional c lets a
		// drag move by part of a cell.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, (c + 0.5f) * wp, (r + 0.5f) * hp, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	void tap(int r, int c) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, r, c);
		touch(MotionEvent.ACTION_UP, down, r, c);
		frame();
	}

	void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Running the looper lets the dialog's click handler finish before the test checks
		// anything.
		ShadowLooper.idleMainLooper();
	}

	AlertDialog dialog() {
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	File saveAs(String name) {
		// Toolbar column 22 opens the save dialog.
		tap(0, 22);
		return nameAndSave(name);
	}

	/** Types the name into the save dialog and presses save. */
	File nameAndSave(String name) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.savename)).setText(name);
		press(d, DialogInterface.BUTTON_POSITIVE);
		return new File(MainMenuTest.userMaps(), name);
	}

	@Test
	public void toolbarPicksTheTileAndMovesTheMarker() throws Exception {
		// Toolbar buttons are two cells wide, so columns 0 and 1 pick the same tile, 2 and 3 the
		// next, and so on up to 12 and 13.
		int[] tiles = {1, 1, 2, 2, 3, 3, 7, 7, 8, 8, 9, 9, -1, -1};
		for (int c = 0; c < 14; c++) {
			tap(0, c);
			tap(2, 3);
			assertEquals(tiles[c], map()[2][3]);
		}
		// This is the pixel under the button of columns 12 and 13. After columns 14 and 15 are
		// picked, the same colour must appear in column 14, meaning the marker has moved.
		int point = frame().getPixel((int) (12 * wp + wp / 2), (int) (hp / 2));
		tap(0, 15);
		Bitmap b = frame();
		assertEquals(point, b.getPixel((int) (14 * wp + wp / 2), (int) (hp / 2)));
		tap(2, 3);
		// Columns 14 and 15 pick 0, which erases.
		assertEquals(0, map()[2][3]);
	}

	@Test
	public void tapsAndDragsPaintAndKeepOneMan() throws Exception {
		tap(0, 4);
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, 5, 2);
		for (float c = 2.5f; c <= 8; c += 0.5f) touch(MotionEvent.ACTION_MOVE, down, 5, c);
		touch(MotionEvent.ACTION_UP, down, 5, 8);
		frame();
		// the first cell of the drag lies within the touch slop, where no scroll is reported
		for (int c = 2; c <= 8; c++) assertEquals(c == 3 ? 0 : 3, map()[5][c]);
		// Tile 8 is kept unique. Placing it at (7, 9) clears the one at (3, 3), and moving it to
		// (14, 23) clears (7, 9).
		tap(0, 8);
		tap(3, 3);
		tap(7, 9);
		assertEquals(0, map()[3][3]);
		assertEquals(8, map()[7][9]);
		tap(14, 23);
		assertEquals(8, map()[14][23]);
		assertEquals(0, map()[7][9]);
		assertEquals(1, map()[15][23]);
		tap(0, 0);
		down = SystemClock.uptimeMillis();
		// The drag starts at row 3 and moves up through rows 2, 1 and 0.
		for (int r = 3; r >= 0; r--) touch(r == 3 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, down, r, 20);
		touch(MotionEvent.ACTION_UP, down, 0, 20);
		frame();
		assertEquals("a drag into the toolbar paints the top row of the grid", 1, map()[1][20]);
		assertEquals(0, map()[0][20]);
	}

	@Test
	public void newEmptiesTheMap() throws Exception {
		tap(0, 0);
		tap(4, 4);
		// Column 19 empties the map: every cell becomes zero except the bricks of row 15 and the
		// -9 at (0, 23).
		tap(0, 19);
		int[][] map = map();
		for (int r = 0; r < 16; r++)
			for (int c = 0; c < 24; c++)
				assertEquals(r == 15 ? 1 : (r == 0 && c == 23 ? -9 : 0), map[r][c]);
	}

	@Test
	public void saveWritesSixteenRowsOrNothingWithoutAName() throws Exception {
		tap(0, 0);
		tap(14, 2);
		tap(0, 8);
		tap(14, 0);
		File file = saveAs("castle");
		assertEquals(activity.getString(R.string.saveok), ShadowToast.getTextOfLatestToast());
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(16, lines.size());
		// Each map row is saved as one line of 24 comma-separated values, giving 16 lines.
		assertEquals("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,-9", lines.get(0));
		assertEquals("8,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0", lines.get(14));
		assertEquals("1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1", lines.get(15));

		String[] before = MainMenuTest.userMaps().list();
		// An empty name must write nothing, so the folder listing stays the same.
		saveAs("");
		assertArrayEquals(before, MainMenuTest.userMaps().list());
	}

	@Test
	public void openLoadsAPickedMap() throws Exception {
		tap(0, 12);
		tap(6, 6);
		saveAs("tower");
		// Column 18 clears the grid, so only the load below can bring back the -1 at (6, 6).
		tap(0, 18);
		assertEquals(0, map()[6][6]);
		tap(0, 20);
		AlertDialog list = dialog();
		assertEquals("tower", list.getListView().getAdapter().getItem(0));
		shadowOf(list).clickOnItem(0);
		assertEquals(-1, map()[6][6]);
		assertEquals(-9, map()[0][23]);
	}

	@Test
	public void deleteOnlyAfterOpenAndOnlyOnYes() throws Exception {
		File file = saveAs("cave");
		AlertDialog saved = dialog();
		// Before any map has been opened, column 16 does nothing, and the latest dialog is still
		// the one from saving.
		tap(0, 16);
		assertTrue(saved == dialog());
		tap(0, 20);
		shadowOf(dialog()).clickOnItem(0);
		tap(0, 16);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(file.exists());
		tap(4, 4);
		tap(0, 17);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(file.exists());
		// Deleting also empties the grid, so the cell painted at (4, 4) is gone.
		assertEquals(0, map()[4][4]);
		assertEquals(activity.getString(R.string.delok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAsksToSaveOrQuit() throws Exception {
		activity.finish();
		// Closing first asks what to do. The negative button quits without saving.
		assertFalse(activity.isFinishing());
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());

		openEditor();
		tap(0, 6);
		tap(9, 9);
		activity.finish();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Choosing save opens the name dialog, and the editor finishes only once the file is
		// written.
		assertFalse(activity.isFinishing());
		File file = nameAndSave("last");
		assertTrue(activity.isFinishing());
		// Row 9 begins with nine zeros and then the 7 painted at (9, 9).
		assertEquals("0,0,0,0,0,0,0,0,0,7", Files.readAllLines(file.toPath()).get(9).substring(0, 19));
	}
}
