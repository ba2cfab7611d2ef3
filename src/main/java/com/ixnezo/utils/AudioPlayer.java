package com.ixnezo.utils;

/**
 * Plays the sound of a camera's playback. The library offers no call that hands the sound data
 * to the app, so this stand-in only keeps which camera is playing and plays nothing.
 */
public class AudioPlayer {
	private static AudioPlayer instance;

	/** handle of the camera whose sound is playing, 0 when none */
	private int playingHandle = 0;

	private AudioPlayer() {
	}

	public static synchronized AudioPlayer getInstance() {
		if (instance == null) {
			instance = new AudioPlayer();
		}
		return instance;
	}

	public synchronized void startPlaying(int handle) {
		playingHandle = handle;
	}

	public synchronized void stopPlaying() {
		playingHandle = 0;
	}
}
