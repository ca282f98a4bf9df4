package tw.telvaro.android.gmaes.AndroidRunner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;

/** Opens the screens the way the app joins them: Welcome, skip, the main menu, and on from there. */
final class Start {
	private Start() {}

	static MainMenu mainMenu() throws Exception {
		Activity welcome = WelcomeTest.launch();
		welcome.findViewById(R.id.welcome_skip).performClick();
		return next(welcome, MainMenu.class);
	}

	/** Builds the activity that {@code from} started last, with the intent it was given. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Checks the started class, so a wrong screen fails here and not later as a cast error.
		if (!cls.getName().equals(intent.getComponent().getClassName())) throw new AssertionError(intent);
		// setup takes the activity through create, start and resume, as a real launch would.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
