import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BaseballCanvas extends FullCanvas implements Runnable {

	public static GameloftBaseball2006 game;

	public static Graphics tempGraphics;

	public static Image screenImage;

	public static boolean soundEnabled;

	public static Graphics graphics;

	public static short[] tileMap;

	public static Unit[] sprites;

	public static int heldKeys = 0;

	public static int awayScore;

	public static int ballCount2;

	public static int flagCount = 0;

	public static int menuIndex;

	public static int ballCount3;

	public static int outs;

	public static int inning;

	public static int halfCount;

	public static byte[] teamScores;

	public static byte[] byteTableF;

	public static byte[] baseOccupied;

	public static String[] menuItems;

	public static String[][] labelTable;

	public static String titleText;

	public static int[] dataBuffer;

	public static int[] palette = {
		-32961,
		-32191,
		-31166,
		-29372,
		-27321,
		-26039,
		-23733,
		-22194,
		-20400
	};

	public static int[] frameCounts = {
		5,
		3,
		3,
		2,
		2,
		2,
		3,
		3,
		5
	};

	public static byte byteA;

	public static int timer;

	public static boolean musicOn = true;

	public static int stateTimer;

	public static byte[] dataBytes;

	public static int ballCount;

	public static boolean autoPlay;

	public static boolean cleanupDone;

	public static byte[] byteBufN = new byte[2];

	public static int homeTeam;

	public static int awayTeam;

	public static int ballSpin;

	public static int awayIndex;

	public static byte[] byteO;

	public static byte[] byteP = { 4, 24 };

	public static int ballSize;

	public static short[] decodedData;

	public static int animStep;

	public static int batterIndex;

	public static int crowdLevel;

	public static int lastBottomEdge;

	public static int cameraX;

	public static int cameraY;

	public static DirectGraphics directGraphics;

	public static boolean exitOnly = false;

	public static boolean cpuMode = false;

	public static int activeSprite = -1;

	public static short scrollOffset;

	public static short menuCount;

	public static String lastLabel;

	public static int batterTurn;

	public static int flipped;

	public static int hitZ2;

	public static boolean flagD2;

	public static byte[] dataBuffer3;

	public static int animTick = 0;

	public static Sound[] sounds;

	public static short[] shortsC = new short[23];

	public static short[] shortsD = new short[23];

	public static short[] shortsE = new short[23];

	public static byte[][] byteRows23 = new byte[23][];

	public static byte[][] animSequences = new byte[23][];

	public static byte[][][] animPartData = new byte[23][][];

	public static byte[][][] byteCube17 = new byte[23][][];

	public static byte[][] byteRowsC10 = new byte[23][];

	public static short[][][] shortCube25 = new short[23][][];

	public static short[][] shortRowsC11 = new short[23][];

	public static int[] drawArgs = new int[23];

	public static short[] pixelBuffer;

	public static boolean ballTrailOn = true;

	// Draws the 128x128 view from the 136x136 wrap-around tile buffer, redrawing only newly exposed tiles.
	public static final void drawViewport(Graphics g) {
		ensureBuffer();
		// Snap to the 8-pixel tile grid. The buffer holds 17 tiles per side, one more than the 16
		// the view needs, so a partly scrolled tile still fits.
		int left = cameraX & -8;
		int top = cameraY & -8;
		int right = left + 136 - 8;
		int bottom = top + 136 - 8;
		if (right >= 616) {
			right -= 8;
		}

		if (bottom >= 680) {
			bottom -= 8;
		}

		// animStep, batterIndex, crowdLevel and lastBottomEdge hold the left, top, right and
		// bottom of the region already in the buffer. If the new region is within 136 pixels of
		// it, only the newly exposed tile columns and rows are drawn. Otherwise, or after
		// ensureBuffer sets them to -1, the whole region is redrawn.
		if (animStep >= 0 && Math.abs(left - animStep) <= 136 && Math.abs(top - batterIndex) <= 136) {
			if (animStep != left) {
				int from;
				int to;
				if (animStep < left) {
					from = crowdLevel + 8;
					to = right;
				} else {
					from = left;
					to = animStep - 8;
				}

				drawTileRegion(from, top, to, bottom);
				animStep = left;
				crowdLevel = right;
			}

			if (batterIndex != top) {
				int from;
				int to;
				if (batterIndex < top) {
					from = lastBottomEdge + 8;
					to = bottom;
				} else {
					from = top;
					to = batterIndex - 8;
				}

				drawTileRegion(left, from, right, to);
				batterIndex = top;
				lastBottomEdge = bottom;
			}
		} else {
			drawTileRegion(left, top, right, bottom);
			animStep = left;
			batterIndex = top;
			crowdLevel = right;
			lastBottomEdge = bottom;
		}

		// Each visible span is 128 pixels wide, so it crosses the buffer's 136-pixel edge exactly
		// when wrapX is not greater than srcX. Then it is drawn in two pieces per axis. With
		// cameraX 50: srcX 50, wrapX 42, so buffer columns 50..135 go to screen 0..85 and columns
		// 0..41 go to screen 86..127.
		int srcX = cameraX % 136;
		int srcY = cameraY % 136;
		int wrapX = (cameraX + 128) % 136;
		int wrapY = (cameraY + 128) % 136;
		if (wrapX > srcX) {
			if (wrapY > srcY) {
				drawImageClipped(g, srcX, srcY, 128, 128, 0, 0);
			} else {
				drawImageClipped(g, srcX, srcY, 128, 128 - wrapY, 0, 0);
				drawImageClipped(g, srcX, 0, 128, wrapY, 0, 128 - wrapY);
			}
		} else if (wrapY > srcY) {
			drawImageClipped(g, srcX, srcY, 128 - wrapX, 128, 0, 0);
			drawImageClipped(g, 0, srcY, wrapX, 128, 128 - wrapX, 0);
		} else {
			drawImageClipped(g, srcX, srcY, 128 - wrapX, 128 - wrapY, 0, 0);
			drawImageClipped(g, srcX, 0, 128 - wrapX, wrapY, 0, 128 - wrapY);
			drawImageClipped(g, 0, srcY, wrapX, 128 - wrapY, 128 - wrapX, 0);
			drawImageClipped(g, 0, 0, wrapX, wrapY, 128 - wrapX, 128 - wrapY);
		}
	}

	public static final void drawImageClipped(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
		g.setClip(destX, destY, width, height);
		// While cleanupDone is set, drawing is limited to the lower half, y 64..127.
		if (cleanupDone) {
			g.clipRect(0, 64, 128, 64);
		}

		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		g.drawImage(screenImage, destX - srcX, destY - srcY, 20);
	}

	public static final void drawTileRegion(int left, int top, int right, int bottom) {
		int bufY = top % 136;
		int startBufX = left % 136;
		int tileRow = top >> 3;
		// drawTile draws through this field, so it is valid only inside this method.
		directGraphics = DirectUtils.getDirectGraphics(tempGraphics);

		int y;
		for (y = top; y <= bottom; y += 8) {
			int bufX = startBufX;
			int tileCol = left >> 3;

			for (int x = left; x <= right; x += 8) {
				drawTile(tileCol++, tileRow, tempGraphics, bufX, bufY);
				bufX += 8;
				if (bufX >= 136) {
					bufX = 0;
				}
			}

			++tileRow;
			bufY += 8;
			if (bufY >= 136) {
				bufY = 0;
			}
		}

		directGraphics = null;
	}

	public static final void drawTile(int tileCol, int tileRow, Graphics g, int x, int y) {
		byte tile = (byte) getTileAt(0, tileCol, tileRow);
		int tileIndex = tile & 127;
		// the high bit of a tile marks it as mirrored
		int transform;
		if (((tile & 128) >> 7 == 0 ? 0 : 1) != 0) {
			transform = 8192;
		} else {
			transform = 0;
		}

		g.setClip(x, y, 8, 8);
		// Tiles sit side by side, 8 values apart, in rows 472 values long.
		directGraphics.drawPixels(decodedData, false, tileIndex << 3, 472, x, y, 8, 8, transform, 444);
	}

	public static final boolean isRecordFlagSet(int recordId) {
		byte[] flags = readRecord(1);
		boolean set = false;
		// Also false when the flag table cannot be read.
		if (flags != null && flags[recordId - 1] != 0) {
			set = true;
		}

		return set;
	}

	public static final boolean hasRecordStore() {
		try {
			RecordStore store;
			(store = RecordStore.openRecordStore(loadString(2093, 0), false)).closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static final void clearRecordFlags(int first, int last) {
		byte[] flags = readRecord(1);

		for (int i = first; i <= last; ++i) {
			flags[i - 1] = 0;
		}

		saveRecord(1, flags, flags.length);
	}

	public static final boolean saveRecord(int recordId, byte[] data, int length) {
		byte[] flags;
		(flags = readRecord(1))[recordId - 1] = 1;

		try {
			RecordStore store;
			(store = RecordStore.openRecordStore(loadString(2093, 0), false)).setRecord(1, flags, 0, flags.length);
			store.setRecord(recordId, data, 0, length);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static final byte[] readRecord(int recordId) {
		byte[] data = null;

		try {
			RecordStore store;
			// Returns null when the store is missing, when recordId is beyond the record count, or
			// on any failure.
			if (recordId <= (store = RecordStore.openRecordStore(loadString(2093, 0), false)).getNumRecords()) {
				data = store.getRecord(recordId);
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}

		return data;
	}

	public static final void saveGameState() {
		if (exitOnly) {
			return;
		}

		int pos = 0;
		byte[] data;
		(data = new byte[130])[pos++] = byteP[0];
		data[pos++] = byteP[1];
		data[pos++] = (byte) inning;
		data[pos++] = (byte) halfCount;
		data[pos++] = (byte) ballCount3;
		data[pos++] = (byte) menuIndex;
		data[pos++] = (byte) outs;
		data[pos++] = byteO[0];
		data[pos++] = byteO[1];
		data[pos++] = (byte) (autoPlay ? 1 : 0);
		data[pos++] = (byte) awayTeam;
		data[pos++] = (byte) homeTeam;
		data[pos++] = (byte) ballSpin;
		data[pos++] = (byte) awayIndex;
		data[pos++] = byteBufN[0];
		data[pos++] = byteBufN[1];
		data[pos++] = (byte) ballCount;
		if (dataBytes != null) {
			System.arraycopy(dataBytes, 0, data, pos, 5);
		}

		pos += 5;
		System.arraycopy(byteTableF, 0, data, pos, byteTableF.length);
		pos += byteTableF.length;
		data[pos++] = teamScores[0];
		data[pos++] = teamScores[1];
		updateLineup();

		for (int i = 0; i < 3; ++i) {
			if (baseOccupied[i] == 0) {
				// An empty base is stored as -1; otherwise the runner's slot index is stored.
				data[pos++] = -1;
			} else {
				data[pos++] = (byte) sprites[baseOccupied[i]].slotIndex;
			}
		}

		// Each mode keeps its own saved game.
		if (cpuMode) {
			saveRecord(4, data, data.length);
		} else {
			saveRecord(3, data, data.length);
		}

		System.gc();
	}

	public static final void loadGameState() {
		byte[] data;
		if (cpuMode) {
			data = readRecord(4);
		} else {
			data = readRecord(3);
		}

		if (data != null) {
			int pos = 0;
			byteP[0] = data[pos++];
			byteP[1] = data[pos++];
			// loadPlayerData runs after the two byteP bytes are restored and before the rest is
			// read.
			loadPlayerData();
			inning = data[pos++];
			halfCount = data[pos++];
			ballCount3 = data[pos++];
			menuIndex = data[pos++];
			outs = data[pos++];
			byteO[0] = data[pos++];
			byteO[1] = data[pos++];
			autoPlay = data[pos++] == 1;
			awayTeam = data[pos++];
			homeTeam = data[pos++];
			ballSpin = data[pos++];
			awayIndex = data[pos++];
			byteBufN[0] = data[pos++];
			byteBufN[1] = data[pos++];
			ballCount = data[pos++];
			if (dataBytes != null) {
				System.arraycopy(data, pos, dataBytes, 0, 5);
			}

			pos += 5;
			System.arraycopy(data, pos, byteTableF, 0, byteTableF.length);
			pos += byteTableF.length;
			teamScores[0] = data[pos++];
			teamScores[1] = data[pos++];

			for (int i = 0; i < 3; ++i) {
				baseOccupied[i] = data[pos++];
			}

			System.gc();
		}
	}

	public static final void saveSettings() {
		byte[] settings;
		(settings = new byte[6])[0] = (byte) (musicOn && (!musicOn || timer <= 0) ? 1 : 0);
		settings[1] = (byte) (ballTrailOn ? 1 : 0);
		saveRecord(2, settings, settings.length);
	}

	public static final void drawScrollArrows(int x, int topY, int bottomY, int visibleCount, boolean always) {
		graphics.setClip(0, 0, 128, 128);
		if (always || scrollOffset > 0) {
			// The up arrow appears only when items are scrolled off the top, and the down arrow
			// only when more remain below.
			drawLineFan(graphics, x, topY - 6, 1, 0, 4, 16645888, 13176576);
		}

		if (always || scrollOffset < menuCount - visibleCount) {
			drawLineFan(graphics, x, bottomY + 6, -1, 0, 4, 16645888, 13176576);
		}
	}

	public static final void showMessage(String text, int x, int y, int duration, boolean blink) {
		lastLabel = text;
		flipped = x;
		hitZ2 = y;
		batterTurn = duration;
		flagD2 = blink;
	}

	public static final void drawMessage(Graphics g) {
		if (batterTurn != 0) {
			// A blinking message shows during 5 of every 10 frames. A negative duration never
			// counts down to 0, so the message stays up.
			if (!flagD2 || flagD2 && batterTurn % 10 < 5) {
				drawLabelBox(lastLabel, flipped, hitZ2);
			}

			--batterTurn;
			if (batterTurn == 0) {
				stateTimer = 0;
			}
		}
	}

	// Draws a triangle of widening lines; a non-negative outline color draws an outer layer first.
	public static final void drawLineFan(Graphics g, int x, int y, int stepY, int stepX, int count, int color, int outlineColor) {
		int i;
		if (outlineColor >= 0) {
			g.setColor(outlineColor);

			for (i = 0; i < count; ++i) {
				// With stepY 1 and stepX 0, line i spans x-i..x+i at y+i, giving widths 1, 3, 5, 7
				// for count 4, an apex pointing up. A negative stepY points it down.
				g.drawLine(x + stepX * i + stepY * i, y + stepY * i + stepX * i, x + stepX * i - stepY * i, y + stepY * i - stepX * i);
			}

			// The inner fill starts one step further in and is two lines shorter, leaving a
			// one-pixel outline.
			x += stepX;
			y += stepY;
			count -= 2;
		}

		g.setColor(color);

		for (i = 0; i < count; ++i) {
			g.drawLine(x + stepX * i + stepY * i, y + stepY * i + stepX * i, x + stepX * i - stepY * i, y + stepY * i - stepX * i);
		}

	}

	public static final void ensureBuffer() {
		if (screenImage == null) {
			// tileMap is released before the 136x136 buffer is allocated, to free memory first.
			tileMap = null;
			System.gc();
			screenImage = Image.createImage(136, 136);
			tempGraphics = screenImage.getGraphics();
			animStep = -1;
			batterIndex = -1;
		}

	}

	public static final void loadResource(String path, int size) {
		dataBuffer3 = null;
		System.gc();
		dataBuffer3 = new byte[size];

		try {
			InputStream stream = path.getClass().getResourceAsStream(path);
			// The first animTick bytes of the resource are skipped. On any failure the buffer
			// stays allocated and zero-filled.
			if (animTick != 0) {
				stream.skip((long) animTick);
			}

			stream.read(dataBuffer3);
			stream.close();
			System.gc();
		} catch (Exception e) {
			return;
		}
	}

	// Reads a palette followed by a width x height table of palette indices.
	public static final short[] loadShortTable(int offset) {
		// Layout: a count byte, that many palette shorts, then width, height and one index byte
		// per pixel. With offset 10 and 3 colors, the palette is at 11..16, width at 17, height at
		// 19 and indices from 21.
		loadResource("/a", 13306);
		byte paletteSize = dataBuffer3[offset++];
		int paletteStart = offset;
		int pos = offset + paletteSize * 2;
		short width = readShort(pos);
		pos += 2;
		short height = readShort(pos);
		pos += 2;
		short[] table = new short[width * height];

		for (int i = 0; i < table.length; ++i) {
			table[i] = readShort(paletteStart + dataBuffer3[pos + i] * 2);
		}

		dataBuffer3 = null;
		return table;
	}

	public static final void loadSounds() {
		loadResource("/c", 10183);
		sounds = new Sound[5];
		// Five sounds, each a short length followed by that many bytes. Format 1 is
		// Sound.FORMAT_TONE, and gain 255 is the maximum.
		int pos = 9820;

		for (int i = 0; i < 5; ++i) {
			short length = readShort(pos);
			pos += 2;
			byte[] soundData = new byte[length];
			System.arraycopy(dataBuffer3, pos, soundData, 0, length);
			sounds[i] = new Sound(soundData, 1);
			sounds[i].setGain(255);
			pos += length;
		}

		dataBuffer3 = null;
	}

	public static final void playSound(int index) {
		// Every sound is stopped first, so at most one plays, and sounds stop even while sound is
		// off.
		for (int i = 0; i < 5; ++i) {
			sounds[i].stop();
		}

		if (soundEnabled) {
			sounds[index].play(1);
		}
	}

	public static final void loadTileData(byte[] data, int pos, int palettePos) {
		byte setId = data[pos];
		// A set whose frame count is nonzero counts as already loaded and is skipped. clearTileSet
		// zeroes that count so the set can be loaded again.
		if (shortsC[setId] != 0) {
			return;
		}

		++pos;
		shortsC[setId] = (short) (data[pos++] & 255);
		shortsD[setId] = (short) (data[pos++] & 255);
		shortsE[setId] = (short) (data[pos++] & 255);
		byteRows23[setId] = new byte[shortsC[setId] * 2];

		int i;
		for (i = 0; i < shortsC[setId]; ++i) {
			byteRows23[setId][i * 2 + 0] = data[pos++];
			byteRows23[setId][i * 2 + 1] = data[pos++];
		}

		animPartData[setId] = new byte[shortsD[setId]][];
		animSequences[setId] = new byte[shortsD[setId] << 1];

		int j;
		for (i = 0; i < shortsD[setId]; ++i) {
			animSequences[setId][i << 1] = data[pos++];
			animSequences[setId][(i << 1) + 1] = data[pos++];
			animPartData[setId][i] = new byte[(animSequences[setId][(i << 1) + 1] & 255) * 4];

			for (j = 0; j < animSequences[setId][(i << 1) + 1]; ++j) {
				System.arraycopy(data, pos, animPartData[setId][i], j * 4, 4);
				pos += 4;
			}
		}

		byteCube17[setId] = new byte[shortsE[setId]][];

		for (i = 0; i < shortsE[setId]; ++i) {
			// Each entry keeps its leading length byte. getAnimFrame returns that byte and
			// getAnimValue skips past it.
			j = data[pos] & 255;
			byteCube17[setId][i] = new byte[j + 1];
			System.arraycopy(data, pos, byteCube17[setId][i], 0, byteCube17[setId][i].length);
			pos += byteCube17[setId][i].length;
		}

		byte paletteCount = data[palettePos++];
		byte paletteSize = data[palettePos++];
		shortCube25[setId] = new short[paletteCount][paletteSize];

		int k;
		for (i = 0; i < paletteCount; ++i) {
			for (k = 0; k < paletteSize; ++k) {
				shortCube25[setId][i][k] = readShort(palettePos);
				palettePos += 2;
			}
		}

		int frameCount = data[palettePos++] & 255;
		// Frame start offsets into the pixel bytes, beginning at 0. The last entry is the total
		// pixel byte count, which sizes byteRowsC10.
		shortRowsC11[setId] = new short[frameCount + 1];
		shortRowsC11[setId][0] = 0;

		for (k = 0; k < frameCount; ++k) {
			shortRowsC11[setId][k + 1] = readShort(palettePos);
			palettePos += 2;
		}

		byteRowsC10[setId] = new byte[shortRowsC11[setId][frameCount]];
		System.arraycopy(data, palettePos, byteRowsC10[setId], 0, byteRowsC10[setId].length);
	}

	// Expands 4-bit palette indices into pixels; flag bit 1 mirrors horizontally, bit 2 vertically.
	public static final void drawSprite(int setId, int frame, int x, int y, int flags, Graphics g) {
		int width = getTileWidth(setId, frame);
		int height = getTileHeight(setId, frame);
		if (width > 0 && height > 0) {
			int transform = 0;
			if ((flags & 1) != 0) {
				transform = 8192;
			}

			if ((flags & 2) != 0) {
				transform |= 16384;
			}

			// The loop below writes pixels in pairs, so an odd pixel count writes one slot past
			// width*height. For example, a 3x3 frame writes 10 values, hence the spare slot. The
			// buffer is reused across calls and only ever grows.
			if (pixelBuffer == null || pixelBuffer.length < width * height + 1) {
				pixelBuffer = new short[width * height + 1];
			}

			int src = shortRowsC11[setId][frame];
			int dest = 0;
			short[] colors = shortCube25[setId][drawArgs[setId]];
			int pixelCount = width * height;

			// Each byte holds two palette indices, high nibble first. The row of colors comes from
			// drawArgs[setId].
			while (dest < pixelCount) {
				byte packed;
				pixelBuffer[dest++] = colors[(packed = byteRowsC10[setId][src++]) >> 4 & 15];
				pixelBuffer[dest++] = colors[packed & 15];
			}

			DirectGraphics spriteGraphics;
			(spriteGraphics = DirectUtils.getDirectGraphics(g)).drawPixels(pixelBuffer, true, 0, width, x, y, width, height, transform, 4444);
		}
	}

	public static final int getTileWidth(int setId, int frame) {
		return byteRows23[setId][frame * 2 + 0] & 255;
	}

	public static final int getTileHeight(int setId, int frame) {
		return byteRows23[setId][frame * 2 + 1] & 255;
	}

	public static final int getAnimFrame(int setId, int anim) {
		return byteCube17[setId][anim][0] & 255;
	}

	public static final int getAnimValue(int setId, int anim, int index) {
		return byteCube17[setId][anim][1 + index] & 255;
	}

	public static final void clearTileSet(int setId) {
		shortsC[setId] = 0;
		shortsD[setId] = 0;
		shortsE[setId] = 0;
		byteRows23[setId] = null;
		animSequences[setId] = null;
		animPartData[setId] = (byte[][]) null;
		byteCube17[setId] = (byte[][]) null;
		byteRowsC10[setId] = null;
		shortRowsC11[setId] = null;
		shortCube25[setId] = (short[][]) null;
		drawArgs[setId] = 0;
	}

	public static final void setFrameIndex(int setId, int value) {
		for (int i = 0; i < shortsD[setId]; ++i) {
			// Overwrites the first byte of every pair for this set.
			animSequences[setId][i << 1] = (byte) value;
		}

	}
}
