/*
 * Stand-in for one track of the handset's sound chip, running in MicroEmulator (not the maker's
 * code). It keeps its state and prints a line when it starts playing; no audio is made.
 */
package com.gcjsp.v10.sound;

public class SoundTrack {

	private static final int READY = 1;
	private static final int PLAYING = 2;

	private final int number;
	private int state = 0;
	private int volume = 127;
	private Sound sound;
	private SoundTrackListener listener;

	SoundTrack(int number) {
		this.number = number;
	}

	public void setEventListener(SoundTrackListener listener) {
		this.listener = listener;
	}

	public int getState() {
		return state;
	}

	public void setSound(Sound sound) {
		this.sound = sound;
		state = READY;
	}

	public void removeSound() {
		sound = null;
		state = 0;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public void play(int times) {
		if (sound == null) {
			return;
		}
		state = PLAYING;
		System.out.println("sound: track " + number + " plays (volume " + volume + ", times " + times + ")");
	}

	public void stop() {
		if (state == PLAYING) {
			state = READY;
		}
	}
}
