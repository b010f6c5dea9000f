/*
 * Measures the screen through a throwaway Canvas and stores offsets centering a 120 by 130 area,
 * plus a soft-key count chosen from the Platform property.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PlatformJ {
	static int vScreenW;
	static int vScreenH;
	static int vOffsetW;
	static int vOffsetH;
	static int softKeyNum;

	static String machineName;
	private static final String exceptPlatform[] = {
		"X68000CompactXVI",
	};

	private static final int DEF_SCRN_W = 120;
	private static final int DEF_SCRN_H = 130;
	private static final int DEF_SCRN_H_MAX = 130;

	PlatformJ() {
		getPlatformID();
	}

	static void getPlatformID() {

		Canvas dummyCanvas = new Canvas() {
			protected void paint(Graphics g) {
			}
		};

		vScreenW = dummyCanvas.getWidth();
		vScreenH = dummyCanvas.getHeight();
		dummyCanvas = null;
		System.gc();

		// Width 176 gives (176 - 120) / 2 = 28; narrower screens give a negative offset.
		vOffsetW = (vScreenW - DEF_SCRN_W) / 2;

		if (vScreenH > DEF_SCRN_H) {
			vOffsetH = (vScreenH - DEF_SCRN_H) / 2;
		} else {
			vOffsetH = 0;
		}

		softKeyNum = 2;
		machineName = System.getProperty("Platform");

		for (int i = 0; i < exceptPlatform.length; i++) {
			// Any exceptPlatform match lowers softKeyNum to 1; a missing property keeps 2.
			if (machineName != null && machineName.indexOf(exceptPlatform[i]) >= 0) {
				softKeyNum = 1;
				break;
			}
		}

	}

}
