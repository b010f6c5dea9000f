/*
 * Stand-in for the handset's sound chip, running in MicroEmulator (not the maker's code): a
 * fixed set of tracks that keep their state and print what they do; no audio is made.
 */
package com.gcjsp.v10.sound;

public class SoundPlayer {

	private static final int TRACK_COUNT = 4;
	private static SoundPlayer player;

	private int tracksGiven = 0;

	private SoundPlayer() {
	}

	public static SoundPlayer getPlayer() {
		if (player == null) {
			player = new SoundPlayer();
		}
		return player;
	}

	public int getTrackCount() {
		return TRACK_COUNT;
	}

	// Hands out the next of its tracks.
	public SoundTrack getTrack() {
		return new SoundTrack(tracksGiven++ % TRACK_COUNT);
	}

	public void pause() {
		System.out.println("sound: player paused");
	}

	public void resume() {
		System.out.println("sound: player resumed");
	}
}
