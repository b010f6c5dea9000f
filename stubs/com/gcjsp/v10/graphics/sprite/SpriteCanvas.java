/*
 * Stand-in for the handset API's sprite canvas, running in MicroEmulator (not the maker's code).
 * The canvas's pixels are read and written in the emulator's display image; the frame buffer is
 * an off-screen array that drawFrameBuffer puts on show.
 */
package com.gcjsp.v10.graphics.sprite;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.microedition.lcdui.Canvas;

import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

public abstract class SpriteCanvas extends Canvas {

	// Marks the display pixels that show the frame buffer. The display image ignores the top
	// byte, and drawing on the canvas overwrites it, so it tells what paint() drew since.
	private static final int SHOWN = 0x01000000;

	private int[] frame;
	private int frameW;
	private int frameH;
	// What paint() had drawn on the canvas when the frame buffer was put over it.
	private int[] drawn;
	private boolean covered;

	private int[] pixels;
	private int stride;
	private int left;
	private int top;
	private int width;
	private int height;

	// The two values are not used by the stand-in.
	protected SpriteCanvas(int a, int b) {
	}

	public void createFrameBuffer(int w, int h) {
		frame = new int[w * h];
		frameW = w;
		frameH = h;
	}

	public void copyArea(int sx, int sy, int w, int h, int dx, int dy) {
		if (!display()) {
			return;
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (onCanvas(sx + x, sy + y) && dx + x >= 0 && dy + y >= 0 && dx + x < frameW && dy + y < frameH) {
					frame[(dy + y) * frameW + dx + x] = pixels[(top + sy + y) * stride + left + sx + x] & 0xffffff;
				}
			}
		}
	}

	public void drawFrameBuffer(int fx, int fy) {
		if (!display()) {
			return;
		}
		if (drawn == null) {
			drawn = new int[width * height];
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = (top + y) * stride + left + x;
				drawn[y * width + x] = pixels[i];
				if (x >= fx && y >= fy && x - fx < frameW && y - fy < frameH) {
					pixels[i] = frame[(y - fy) * frameW + x - fx] | SHOWN;
				}
			}
		}
		covered = true;
	}

	private boolean onCanvas(int x, int y) {
		return x >= 0 && y >= 0 && x < width && y < height;
	}

	// Finds the canvas in the display image, and brings back what paint() had drawn wherever the
	// shown frame has not been drawn over since.
	private boolean display() {
		J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		J2SEMutableImage image = (J2SEMutableImage) device.getDisplayImage();
		if (image == null) {
			return false;
		}
		BufferedImage b = (BufferedImage) image.getImage();
		pixels = ((DataBufferInt) b.getRaster().getDataBuffer()).getData();
		stride = b.getWidth();
		Rectangle r = device.getDisplayPaintable();
		left = r.x;
		top = r.y;
		width = getWidth();
		height = getHeight();
		if (covered) {
			covered = false;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int i = (top + y) * stride + left + x;
					if ((pixels[i] & 0xff000000) == SHOWN) {
						pixels[i] = drawn[y * width + x];
					}
				}
			}
		}
		return true;
	}
}
