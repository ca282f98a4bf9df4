package tw.telvaro.android.gmaes.AndroidRunner;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Holds the music that is playing, if any, so that a new game can stop it first.
 */
public class Music {
	private static MediaPlayer mp = null;

	/** Stops and releases the music, if any. */
	public static void stop(Context context) {
		if (mp != null) {
			mp.stop();
			mp.release();
			// Clearing the reference makes a second stop do nothing instead of touching a released
			// player.
			mp = null;
		}
	}
}
