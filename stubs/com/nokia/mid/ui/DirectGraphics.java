/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: the pixel-drawing interface
 * the game draws its sprites, tiles and backdrop through.
 */
package com.nokia.mid.ui;

/**
 * Only drawPixels here; Nokia's interface also draws images and polygons.
 */
public interface DirectGraphics {

	/**
	 * Draws width x height pixels from pixels[offset], rows scanlength apart. Format 4444 is 4 bits
	 * each of alpha, red, green and blue, 444 the same without alpha. Manipulation 8192 mirrors
	 * horizontally and 16384 vertically.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
