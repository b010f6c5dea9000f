/*
 * Stand-in for the handset's device control, running in MicroEmulator (not the maker's code).
 * The vibrator and the backlight keep their state and print each change; the key state comes
 * from the keyboard events of the emulator's window, and is 0 where there is no window.
 */
package com.gcjsp.v10.system.device;

import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

public class DeviceControl implements KeyEventDispatcher {

	private static final int KEYS = 3;
	private static final String[] NAMES = { "", "", "", "", "vibrator", "backlight" };

	private static DeviceControl control;

	private final boolean[] active = new boolean[NAMES.length];
	private final Map<Integer, Integer> held = new HashMap<Integer, Integer>();
	private int keyState = 0;

	private DeviceControl() {
		if (!GraphicsEnvironment.isHeadless()) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
		}
	}

	public static synchronized DeviceControl getDefaultDeviceControl() {
		if (control == null) {
			control = new DeviceControl();
		}
		return control;
	}

	public synchronized void setDeviceActive(int device, boolean on) {
		if (active[device] != on) {
			active[device] = on;
			System.out.println("device: " + NAMES[device] + (on ? " on" : " off"));
		}
	}

	public synchronized int getDeviceState(int device) {
		if (device == KEYS) {
			return keyState;
		}
		return active[device] ? 1 : 0;
	}

	// Keeps the bits of the keys held down, as the game's JKEY_ constants.
	public synchronized boolean dispatchKeyEvent(KeyEvent e) {
		if (e.getID() == KeyEvent.KEY_PRESSED && !held.containsKey(e.getKeyCode())) {
			held.put(e.getKeyCode(), keyBit(e));
		} else if (e.getID() == KeyEvent.KEY_RELEASED) {
			held.remove(e.getKeyCode());
		}
		keyState = 0;
		for (int bit : held.values()) {
			keyState |= bit;
		}
		return false;
	}

	private static int keyBit(KeyEvent e) {
		int code = e.getKeyCode();
		if (e.getKeyChar() == '*') {
			return 0x400;
		}
		if (e.getKeyChar() == '#') {
			return 0x800;
		}
		if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
			return 1 << (code - KeyEvent.VK_0);
		}
		if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9) {
			return 1 << (code - KeyEvent.VK_NUMPAD0);
		}
		switch (code) {
		case KeyEvent.VK_UP:
			return 0x1000;
		case KeyEvent.VK_LEFT:
			return 0x2000;
		case KeyEvent.VK_RIGHT:
			return 0x4000;
		case KeyEvent.VK_DOWN:
			return 0x8000;
		case KeyEvent.VK_ENTER:
			return 0x10000;
		default:
			return 0;
		}
	}
}
