/*
 * Checks the launcher screen. launch starts whichever activity the manifest marks as launcher. The
 * tests check that both the skip button and a tap past the last of the four story pictures start
 * the main menu and finish the welcome screen.
 */
package tw.telvaro.android.gmaes.AndroidRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	/** Starts the activity that the manifest names as the launcher, as the home screen would. */
	static Activity launch() throws Exception {
		// The launch intent is resolved by the package manager from the manifest, so the test
		// follows whatever activity is declared there.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("tw.telvaro.android.gmaes.AndroidRunner");
		// The class is loaded by name because the launcher is known only from the intent.
		Class<?> cls = Class.forName(launcher.getComponent().getClassName());
		return (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), launcher).setup().get();
	}

	@Test
	public void skipOpensMainMenuAndClosesWelcome() throws Exception {
		Activity welcome = launch();
		assertTrue(welcome instanceof Welcome);
		welcome.findViewById(R.id.welcome_skip).performClick();
		assertEquals(MainMenu.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void tapsShowTheStoryThenOpenMainMenu() throws Exception {
		Activity welcome = launch();
		ImageView img = welcome.findViewById(R.id.welcome_img);
		int[] story = {R.drawable.story1, R.drawable.story2, R.drawable.story3, R.drawable.story4};
		for (int page : story) {
			img.performClick();
			assertEquals(page, shadowOf(img.getDrawable()).getCreatedFromResId());
			// No page before the last may start the menu.
			assertEquals(null, shadowOf(welcome).getNextStartedActivity());
		}
		// A fifth tap, past story4, leaves for the main menu.
		img.performClick();
		assertEquals(MainMenu.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}
}
