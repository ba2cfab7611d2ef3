package com.ixnezo.utils;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays a short prompt sound from res/raw.
 */
public class PlayVoiceUtil {

	/**
	 * Plays the raw sound rawRes at volume percent (0-100). The player releases itself when the
	 * sound ends. A sound that cannot be opened is skipped.
	 */
	public static void PlayVoice(Context context, int volume, int rawRes) {
		MediaPlayer player = MediaPlayer.create(context, rawRes);
		if (player == null) {
			return;
		}
		float v = volume / 100f;
		player.setVolume(v, v);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
}
