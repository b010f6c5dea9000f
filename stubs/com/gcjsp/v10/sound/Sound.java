/*
 * Stand-in for the handset API's sound data, running in MicroEmulator (not the maker's code).
 * It only holds the bytes; the stand-in sound player plays nothing.
 */
package com.gcjsp.v10.sound;

public class Sound {

	private final byte[] data;

	public Sound(byte[] data) {
		this.data = data;
	}
}
