/*
 * Checks the main menu under Robolectric. Each test reaches the menu through Start.mainMenu, acts
 * on its views, and reads the outcome from the started intent, the UserData preferences, the
 * latest toast or dialog, or the drawable a view was built from. The level tests store the saved
 * level first with PlayGameTest.setting, because the grid reads that value when it fills its
 * cells.
 */
package tw.telvaro.android.gmaes.AndroidRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	/**
	 * Builds the cell's view fresh from the adapter and asks the shadow which drawable resource
	 * its picture came from, so open and locked cells can be told apart.
	 */
	static int picture(GridView gv, int cell) {
		ImageView img = (ImageView) gv.getAdapter().getView(cell, null, gv).findViewById(R.id.level_img);
		return shadowOf(img.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void levelGridUnlocksUpToTheSavedLevelAndStartsOnlyThose() throws Exception {
		// With 3 saved, cells 0 to 3 are open and cell 4 is the first locked one.
		PlayGameTest.setting("level", 3);
		MainMenu menu = Start.mainMenu();
		GridView gv = menu.findViewById(R.id.gv);
		assertEquals(160, gv.getAdapter().getCount());
		assertEquals(R.drawable.android, picture(gv, 3));
		assertEquals(R.drawable.enemy_yet, picture(gv, 4));
		// A cell's label is its index, so the last of the 160 cells reads 159.
		TextView txt = (TextView) gv.getAdapter().getView(159, null, gv).findViewById(R.id.level_txt);
		assertEquals("159", txt.getText().toString());

		// A click on a locked cell must start nothing.
		gv.performItemClick(null, 4, 4);
		assertNull(shadowOf(menu).getNextStartedActivity());
		gv.performItemClick(null, 2, 2);
		Intent play = shadowOf(menu).getNextStartedActivity();
		assertEquals(PlayGame.class.getName(), play.getComponent().getClassName());
		assertEquals(0, play.getIntExtra("mode", -1));
		assertEquals(2, play.getIntExtra("level", -1));
		// The game is given the screen width and one sixteenth of the screen height as its row
		// height.
		assertEquals(menu.getResources().getDisplayMetrics().widthPixels, play.getIntExtra("sw", 0));
		assertEquals(menu.getResources().getDisplayMetrics().heightPixels / 16f, play.getFloatExtra("hp", 0), 0.001);
	}

	@Test
	public void speedCyclesAndIsSaved() throws Exception {
		MainMenu menu = Start.mainMenu();
		TextView txt = menu.findViewById(R.id.txt_speed);
		// With nothing saved the speed shows 2. The clicks cycle 2, 3, 1, 2, naming each speed in
		// a toast and saving it.
		assertEquals("2", txt.getText().toString());
		String[] labels = {"Fast", "Slow", "Normal"};
		int[] speeds = {3, 1, 2};
		for (int i = 0; i < 3; i++) {
			menu.findViewById(R.id.set_speed).performClick();
			assertEquals(speeds[i] + "", txt.getText().toString());
			assertEquals(speeds[i], menu.getSharedPreferences("UserData", Context.MODE_PRIVATE).getInt("speed", 0));
			assertEquals(labels[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void soundTogglesPictureAndSetting() throws Exception {
		MainMenu menu = Start.mainMenu();
		ImageView sound = menu.findViewById(R.id.set_sound);
		assertEquals(R.drawable.sound_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
		sound.performClick();
		assertEquals(R.drawable.sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
		// The default passed to getBoolean is the opposite of the expected value, so the assertion
		// fails unless the key was really written.
		assertEquals(false, menu.getSharedPreferences("UserData", Context.MODE_PRIVATE).getBoolean("sound", true));
		sound.performClick();
		assertEquals(R.drawable.sound_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
		assertEquals(true, menu.getSharedPreferences("UserData", Context.MODE_PRIVATE).getBoolean("sound", false));
	}

	@Test
	public void helpShowsTheHowToDialog() throws Exception {
		MainMenu menu = Start.mainMenu();
		menu.findViewById(R.id.get_help).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.howto), shadowOf(dialog).getTitle().toString());
		assertEquals(menu.getString(R.string.info), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void editOpensTheMapEditor() throws Exception {
		MainMenu menu = Start.mainMenu();
		menu.findViewById(R.id.edit).performClick();
		assertEquals(MapEditor.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The folder the menu lists as the user's maps. The tests write map files straight into it.
	 */
	static File userMaps() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/tw.telvaro.android.gmaes.AndroidRunner/UserMap");
	}

	@Test
	public void myMapsListsTheUserMapFolderAndPlaysThePick() throws Exception {
		MainMenu menu = Start.mainMenu();
		menu.findViewById(R.id.mymap).performClick();
		ListAdapter empty = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		// With no maps the list may have no adapter at all, and that counts as empty.
		assertEquals(0, empty == null ? 0 : empty.getCount());
		assertNull(shadowOf(menu).getNextStartedActivity());

		// The file is written only after the first click has shown the empty list.
		new FileWriter(new File(userMaps(), "castle")).append("8\n").close();
		menu.findViewById(R.id.mymap).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, dialog.getListView().getAdapter().getCount());
		assertEquals("castle", dialog.getListView().getAdapter().getItem(0));
		shadowOf(dialog).clickOnItem(0);
		Intent play = shadowOf(menu).getNextStartedActivity();
		assertEquals(PlayGame.class.getName(), play.getComponent().getClassName());
		// Mode 1 plays a user map, and the level extra then carries the file's absolute path
		// instead of a number.
		assertEquals(1, play.getIntExtra("mode", -1));
		assertEquals(new File(userMaps(), "castle").getAbsolutePath(), play.getStringExtra("level"));
	}

	@Test
	public void backFromAGameRereadsProgress() throws Exception {
		MainMenu menu = Start.mainMenu();
		GridView gv = menu.findViewById(R.id.gv);
		gv.performItemClick(null, 0, 0);
		Intent play = shadowOf(menu).getNextStartedActivity();
		assertEquals(R.drawable.enemy_yet, picture(gv, 1));
		PlayGameTest.setting("level", 1);
		// Even a cancelled result makes the menu read the saved level again and redraw the grid,
		// so cell 1 turns from locked to open.
		shadowOf(menu).receiveResult(play, Activity.RESULT_CANCELED, null);
		assertEquals(R.drawable.android, picture(gv, 1));
	}
}
