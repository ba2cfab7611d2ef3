package com.ixnezo.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ixnezo.clib.CLib;

/**
 * Plays the sound of a camera's playback through Android's audio output: a thread fetches the
 * camera's sound from the library (16-bit mono PCM) and writes it to an AudioTrack until
 * stopPlaying.
 */
public class AudioPlayer {
	private static AudioPlayer instance;

	/** handle of the camera whose sound is playing, 0 when none */
	private int playingHandle = 0;
	private AudioTrack track;

	private AudioPlayer() {
	}

	public static synchronized AudioPlayer getInstance() {
		if (instance == null) {
			instance = new AudioPlayer();
		}
		return instance;
	}

	public synchronized void startPlaying(final int handle) {
		stopPlaying();
		final int rate = CLib.SOUND_RATE;
		final AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioTrack.getMinBufferSize(rate,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), rate), AudioTrack.MODE_STREAM);
		t.play();
		track = t;
		playingHandle = handle;
		Thread feeder = new Thread("AudioPlayer") {
			public void run() {
				while (isPlaying(t)) {
					byte[] pcm = CLib.ClVtapGetSound(handle);
					if (pcm != null && pcm.length > 0) {
						t.write(pcm, 0, pcm.length);
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		};
		feeder.setDaemon(true);
		feeder.start();
	}

	private synchronized boolean isPlaying(AudioTrack t) {
		return track == t;
	}

	public synchronized void stopPlaying() {
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
		playingHandle = 0;
	}
}
