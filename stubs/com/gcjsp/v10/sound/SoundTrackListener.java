/*
 * Stand-in for the handset API's track listener, running in MicroEmulator (not the maker's code).
 */
package com.gcjsp.v10.sound;

public interface SoundTrackListener {

	void eventOccurred(int eventType);
}
