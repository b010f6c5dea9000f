/*
 * Loads every image and sound from one packed resource stream, then plays sounds through a fixed
 * set of tracks held in static fields. loadResources sets up the player and tracks first, then
 * reads IMG_MAXNUM images followed by SND_MAXNUM sounds, repainting after each item so paint can
 * draw progress. The static track methods rely on initPhrase having filled pTrack and MAX_TRACK.
 * I/O failures are rethrown unchecked.
 */
import com.gcjsp.v10.sound.Sound;
import com.gcjsp.v10.sound.SoundPlayer;
import com.gcjsp.v10.sound.SoundTrack;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JNineBallRes extends Canvas implements JNineBallDefine {

	public static Image[] img = new Image[IMG_MAXNUM];
	public static Sound[] ph = new Sound[SND_MAXNUM];

	/**
	 * Count of items read so far, from 0 to IMG_MAXNUM + SND_MAXNUM; drawLoading shows it as
	 * progress.
	 */
	private int loadStep = 0;

	public static int MAX_TRACK;
	public static SoundPlayer pPlayer;
	public static SoundTrack[] pTrack;
	public static PhraseEventListener[] pListener;

	public JNineBallRes() {
		PlatformJ.getPlatformID();
	}

	protected void loadResources() {
		byte[] bin = new byte[LOAD_BUFF_SIZE];
		InputStream ips = null;
		int retry;

		initPhrase();

		do {
			retry = 0;
			loadStep = 0;

			ips = this.getClass().getResourceAsStream(JAH_NAME);

			// Entries are read back to back from one stream, so all images must precede the sounds
			// and both counts must match the file.
			for(int i = 0; i < IMG_MAXNUM; i++) {
				img[i] = readImgGjamh(ips, bin);
				loadStep++;
				repaint();
				// serviceRepaints waits for the pending paint, so each step is drawn before the
				// next read.
				serviceRepaints();
				System.gc();
			}

			for(int i = 0; i < SND_MAXNUM; i++) {
				ph[i] = getPhraseGjamh(ips, bin);
				loadStep++;
				repaint();
				serviceRepaints();
				System.gc();
			}

			if (ips != null) {
				try {
					ips.close();
				} catch (Exception e) {
					throw rethrow(e);
				}
			}
			ips = null;
			bin = null;

			System.gc();
		} while(retry != 0);
	}

	protected void paint(Graphics g) {
		drawLoading(g);

	}
	
	private void drawLoading(Graphics g) {
		GmodeLogo2.draw(g, loadStep, IMG_MAXNUM + SND_MAXNUM);
	}

	public byte[] readResource(String resPath) {
		InputStream ips = null;
		ByteArrayOutputStream bos = null;
		byte[] buf = null;
		int i = 0;

		try {
			ips = this.getClass().getResourceAsStream(resPath);
			bos = new ByteArrayOutputStream();

			// Copies one byte at a time until read returns -1; a missing resource leaves ips null.
			i = ips.read();
			while(i >= 0) {
				bos.write(i);
				i = ips.read();
			}
			buf = bos.toByteArray();
			ips.close();
		} catch (IOException e) {
			throw rethrow(e);
		}

		return buf;
	}

	private Image readImgGjamh(InputStream ips, byte[] bin) {
		int hdLen, dataLen;
		try {
			// Each entry begins with two big-endian 16-bit lengths; bytes 0x01 0x02 give (1 << 8)
			// + 2 = 258.
			hdLen = ((ips.read() << 8) + ips.read());
			dataLen = ((ips.read() << 8) + ips.read());
			// Only data bytes come from the stream, landing at offset hdLen; bin[0..hdLen) keeps
			// whatever the buffer already held, and the image uses the first hdLen + dataLen
			// bytes.
			new DataInputStream(ips).readFully(bin, hdLen, dataLen);
		} catch (IOException e) {
			throw rethrow(e);
		}
		return Image.createImage(bin, 0, (hdLen + dataLen));
	}

	private byte[] readBinGjamh(InputStream ips, byte[] bin) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int hdLen, dataLen;

		try {
			hdLen = ((ips.read() << 8) + ips.read());
			dataLen = ((ips.read() << 8) + ips.read());

			new DataInputStream(ips).readFully(bin, hdLen, dataLen);
		} catch (IOException e) {
			throw rethrow(e);
		}
		// Copies the span out so the returned array does not share the reused buffer.
		bos.write(bin, 0, (hdLen + dataLen));
		return bos.toByteArray();
	}

	private void initPhrase() {
		pPlayer = SoundPlayer.getPlayer();

		MAX_TRACK = pPlayer.getTrackCount();
		pTrack = new SoundTrack[MAX_TRACK];
		pListener = new PhraseEventListener[MAX_TRACK];

		for (int i = 0; i < MAX_TRACK; i++) {
			pTrack[i] = pPlayer.getTrack();
			pListener[i] = new PhraseEventListener();
			pTrack[i].setEventListener(pListener[i]);
		}
	}

	public Sound getPhraseGjamh(InputStream ips, byte[] bin) {
		return new Sound(readBinGjamh(ips, bin));
	}

	public Sound getPhrase(String resPath) {
		return new Sound(this.readResource(resPath));
	}

	public static void setTrackPhrase(int track, Sound ph) {
	

		int trackNum;
		if(track < 0) {
			trackNum = 0;
		} else {
			// Negative tracks map to 0 and others wrap, so track 5 with MAX_TRACK 4 uses track 1.
			trackNum = (track % MAX_TRACK);
		}

		// A track in state 2 is stopped before its sound is replaced.
		if(pTrack[trackNum].getState() == 2)
			pTrack[trackNum].stop();
		pTrack[trackNum].removeSound();
		pTrack[trackNum].setSound(ph);
	}

	public static void setTrackVolume(int track, int volume) {
		// This index is used as given, so it must lie in 0..MAX_TRACK-1.
		pTrack[track].setVolume(volume);
	}

	public static void playTrack(int track, int times) {
		int trackNum;
		if(track < 0) {
   			trackNum = 0;
		} else {
			trackNum = (track % MAX_TRACK);
		}

		if(pTrack[trackNum].getState() == 2)
			pTrack[trackNum].stop();
		pTrack[trackNum].play(times);
	}

	public static void stopTrack(int track) {
		int trackNum;
		if(track < 0) {
			trackNum = 0;
		} else {
			trackNum = (track % MAX_TRACK);
		}

		if(pTrack[trackNum].getState() == 2)
			pTrack[trackNum].stop();
	}

	public static void stopTrackAll() {
		for(int i=0; i<MAX_TRACK; i++){
			if(pTrack[i].getState() == 2)
				pTrack[i].stop();
		}
	}

	public static void pausePhrasePlayer() {
		pPlayer.pause();
	}

	public static void resumePhrasePlayer() {
		pPlayer.resume();
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
