/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: hands out a DirectGraphics
 * that draws onto a MIDP Graphics, inside its clip.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
				// Only the part inside the clip is drawn: the host's drawRGB does not clip.
				int left = Math.max(x, g.getClipX());
				int top = Math.max(y, g.getClipY());
				int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
				int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
				if (left >= right || top >= bottom) {
					return;
				}
				int[] argb = new int[(right - left) * (bottom - top)];
				int i = 0;
				for (int row = top - y; row < bottom - y; row++) {
					// Only the two flip bits are read, so Nokia's rotations of 90, 180 and 270 are
					// ignored, and any format other than 4444 is read as 444.
					int srcRow = (manipulation & 16384) != 0 ? height - 1 - row : row;
					for (int col = left - x; col < right - x; col++) {
						int srcCol = (manipulation & 8192) != 0 ? width - 1 - col : col;
						int p = pixels[offset + srcRow * scanlength + srcCol];
						int alpha = format == 4444 && transparency ? (p >> 12 & 15) * 17 : 255;
						argb[i++] = alpha << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
					}
				}
				g.drawRGB(argb, 0, right - left, left, top, right - left, bottom - top, true);
			}
		};
	}
}
