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
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++) {
					int srcRow = (manipulation & 16384) != 0 ? height - 1 - row : row;
					for (int col = 0; col < width; col++) {
						int srcCol = (manipulation & 8192) != 0 ? width - 1 - col : col;
						int p = pixels[offset + srcRow * scanlength + srcCol];
						int alpha = format == 4444 ? (p >> 12 & 15) * 17 : 255;
						if (!transparency) {
							alpha = 255;
						}
						argb[row * width + col] = alpha << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
					}
				}
				// The emulator's drawRGB neither clips nor accepts points off its image, so only the
				// part inside the clip is handed over.
				int cx = Math.max(x, g.getClipX());
				int cy = Math.max(y, g.getClipY());
				int cw = Math.min(x + width, g.getClipX() + g.getClipWidth()) - cx;
				int ch = Math.min(y + height, g.getClipY() + g.getClipHeight()) - cy;
				if (cw > 0 && ch > 0) {
					g.drawRGB(argb, (cy - y) * width + cx - x, width, cx, cy, cw, ch, true);
				}
			}
		};
	}
}
