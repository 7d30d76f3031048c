import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BaseballCanvas extends FullCanvas implements Runnable {
	public static final int VIEW_W = 128;
	public static final int VIEW_H = 128;

	public static GameloftBaseball2006 game;
	public static Image screenImage;
	public static boolean musicEnabled;
	public static Graphics graphics;
	public static short[] tileMap;
	public static boolean ready;
	public static volatile boolean stopRequested;
	public static volatile boolean running = true;
	public static Unit[] sprites;
	public static int bgColor;
	public static int animFrame = 0;
	public static int batterIndex;
	public static int batterTurn;
	public static int phase;
	public static long startTime = 0L;
	public static int volume = 127;
	public static int cameraMode;
	public static int outs;
	public static int inning;
	public static byte[] teamScores;
	public static byte[] inningRuns;
	public static byte[] baseOccupied;
	public static String titleText;
	public static int[] scratchValues;
	public static int batterIndex2;
	public static Image logoImage;
	public static int iterations;
	public static int[] dialogTextIds = new int[3];
	public static int dialogButtonY;
	public static Image ballImage;
	public static int stateTimer;
	public static int state;
	public static int fade;
	public static int crowdLevel;
	public static byte[] dataBytes;
	public static int ballCount;
	public static boolean autoPlay;
	public static boolean ballMarkerVisible;
	public static boolean cleanupDone;
	public static boolean menuDirty;
	public static int animSpeed;
	public static int overlayTimer;
	public static short[][] frameData;
	public static String[] playerNames;
	public static String[] teamNames;
	public static String[] teamAbbreviations;
	public static byte[] teamStyles = new byte[2];
	public static int homeTeam;
	public static int awayTeam;
	public static int ballSpin;
	public static int awayIndex;
	public static byte[] battingOrderStart;
	public static int ballX;
	public static int ballY;
	public static int ballColor;
	public static int ballSize;
	public static boolean dataLoaded;
	public static boolean bonusUnlocked;
	public static int blinkTick = 0;
	public static short[] decodedData;
	public static int animFrame2;
	public static int batterTurn2;
	public static int activeSprite = -1;
	public static int flipped;
	public static int ballTimer;
	public static byte[] resourceBuffer;
	public static Sound[] musicPlayer;
	public static int[] drawArgs = new int[23];
	public static byte fontStyle = 3;
	public static byte fontSpacing = 9;

	public static final void drawPitchingPanel(int x, int y)
	{
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
		drawFramedRect(x, y, 0x3a, 0x13, 0xFFFFFF, 0xC9CBC8, 0xC9CBC8);
		drawText("^PITCHING:", x + 1 + 1, y + 2, 2, 0, graphics);
		drawPitchName(homeTeam, x + 1 + 1, y + 0xb, 0);
	}

	public static final void drawPitchName(int team, int x, int y, int anchor)
	{
		// Names are stored nine per team, so index team*9+8 is that team's last entry.
		drawText(playerNames[team * 9 + 8], x, y, 2, anchor, graphics);
	}

	// Two-tone rounded banner centred around the text width
	public static final void drawTitleBanner(String text, int x, int y)
	{
		y += 3;
		// drawText with a null Graphics is used here only to get the text width.
		int w = 15 + drawText(text, 0, 0, 0, 0, null);
		// Text width tw gives a banner from 56-tw/2 to 71+tw/2, centred near x=64 where the text
		// is drawn. With tw=40 it spans 36..91. The x argument does not affect placement.
		int left = 56 - drawText(text, 0, 0, 0, 0, null) / 2;
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
		graphics.setColor(0xFFFFFF);
		graphics.drawRoundRect(left, y, w, 12, 2, 2);
		graphics.setColor(0xAD4A4A);
		graphics.fillRect(left + 1, y + 1, w - 1, 5);
		graphics.setColor(0xFF844A);
		graphics.fillRect(left + 1, y + 1 + 5, w - 1, 6);
		drawText(text, 64, y + 3, 0, 1, graphics);
	}

	// Four arrows around the zone; the one matching the current direction bobs
	public static final void drawPitchZone(int x, int y)
	{
		int j = 0;
		int k = 0;
		int l = sprites[0].state;
		// Triangle wave for the bobbing arrow: stateTimer 0..4 gives an offset of 0,1,2,1,0, so
		// only values 0..4 keep it inside that range.
		int i1 = stateTimer > 2 ? 4 - stateTimer : stateTimer;
		int j1 = x + 4 - 1;
		int k1 = y - 8 - 3 - 4;
		drawArrow(graphics, j1, l == 1 ? k1 - i1 : k1, 1, 0, 5, 0xFFFFFF, 0);
		k1 += 37;
		drawArrow(graphics, j1, l == 4 ? k1 + i1 : k1, -1, 0, 5, 0xFFFFFF, 0);
		int l1 = x - 12 - 2 - 5;
		int i2 = y + 4;
		drawArrow(graphics, l == 3 ? l1 - i1 : l1, i2, 0, 1, 5, 0xFFFFFF, 0);
		l1 += 45;
		drawArrow(graphics, l == 2 ? l1 + i1 : l1, i2, 0, -1, 5, 0xFFFFFF, 0);
		fontSpacing = 9;
		fontStyle = 0xf;
		drawTextLines(loadString(1795, 0), x + 3 + 1, y - 8, 2, 1, false);
		fontSpacing = 9;
		fontStyle = 3;
		int j2 = x + 2 - 1;
		int k2 = y + 2 - 1;
		graphics.setClip(j2, k2, 6, 6);
		drawSprite(5, 6, j2, k2, 0, graphics);
	}

	public static final void drawPitchTarget(int x, int y, int w, int h, boolean accepted)
	{
		if(sprites[10].side == 0)
			x = 0x7f - x - w;
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
		graphics.setColor(0xFFFFFF);
		drawFramedRect(x, y, w, h, 0xFFFFFF, 0xC9CBC8, 0xC9CBC8);
		fontStyle = 2;
		if(accepted)
		{
			x += 2;
			int i1 = y + 1 + 1;
			drawText(loadString(1807, 0), x, i1, 2, 0, graphics);
			drawText(loadString(1826, 0), x + 7, i1, 2, 0, graphics);
		} else
		{
			fontStyle = 1;
			drawTextLines("SELECT|TARGET|^5 ~: PITCH", x + (w + 1 >> 1), y + 1 + 1, 2, 1, false);
		}
		fontStyle = 3;
	}

	public static final void drawBattingPanel(int x, int y)
	{
		drawFramedRect(x, y, 0x41, 0x12, 0xFFFFFF, 0xC9CBC8, 0xC9CBC8);
		drawText("^BATTING:", x + 1 + 1, y + 2, 2, 0, graphics);
		fontSpacing = 8;
		// Player names are indexed as team*9 plus the batter's slot. The number shown is
		// rowIndex+1.
		int j = awayTeam * 9 + sprites[10].slotIndex;
		drawText(new StringBuffer().append("").append(sprites[10].rowIndex + 1).append(". ").append(playerNames[j]).toString(), x + 1 + 1, y + 0xb - 1, 2, 0, graphics);
		fontSpacing = 9;
	}

	public static final void drawFramedRect(int x, int y, int w, int h, int border, int fill1, int fill2)
	{
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
		graphics.setColor(border);
		graphics.drawRoundRect(x, y, w, h, 2, 2);
		if(fill1 != fill2)
		{
			graphics.setColor(fill1);
			graphics.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 2, 2);
			graphics.setColor(fill2);
			graphics.fillRect(x + 2, y + 2, w - 3, h - 3);
			return;
		}
		graphics.setColor(fill2);
		graphics.fillRect(x + 1, y + 1, w - 1, h - 1);
	}

	public static final void drawCountBoxes(int x, int y)
	{
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
		graphics.setColor(0xFFFFFF);
		for(int i1 = 0; i1 < 4; i1++)
			graphics.drawRect(x + i1 * 12, y, 12, 24);

		graphics.drawLine(x, y + 12, x + 48, y + 12);
		for(int i1 = 0; i1 < 3; i1++)
		{
			// inning counts halves, so (inning-1)>>1 is the zero-based full inning to highlight.
			int k1 = inning - 1 >> 1 == i1 ? 0 : 2;
			// Past the third inning the third label shows the current inning number instead of 3.
			if(i1 == 2 && inning >> 1 > 3)
				drawText(new StringBuffer().append("").append(inning >> 1).toString(), x + i1 * 12 + 6, y - 10, 0, 1, graphics);
			else
				drawText(new StringBuffer().append("").append(i1 + 1).toString(), x + i1 * 12 + 6, y - 10, k1, 1, graphics);
		}

		if(inning > 6)
			drawText(new StringBuffer().append("").append(inning + 1 >> 1).toString(), x + 108 + 6, y - 10, 0, 2, graphics);
		// The fifth cell jumps to the current inning's half
		int l1 = 0;
		int cell = 0;
		while(l1 < inning - 1)
		{
			// Half-innings beyond the stored runs are counted but not drawn.
			if(l1 < inningRuns.length)
			{
				// Only four cells fit before the last column, so the fifth cell jumps to the even
				// index that starts the current inning's pair. With inning=9 it jumps to 7-1 = 6,
				// and the loop then shows 6 and 7.
				if(cell == 4)
					l1 = inning - 2 - (inning - 2 & 1);
				// Cell bit 0 picks the row (top or bottom) and cell>>1 picks the column.
				drawText(new StringBuffer().append("").append(inningRuns[l1]).toString(), x + (cell >> 1) * 12 + 6, y + ((cell & 1) != 0 ? 12 : 0) + 3, 2, 1, graphics);
			}
			l1++;
			cell++;
		}

		// awayIndex is drawn on the top row and ballSpin on the bottom. Index 0 is drawn in style
		// 0, any other index in style 2.
		drawText(teamAbbreviations[awayIndex], x - 2 - 2, y + 2, awayIndex == 0 ? 0 : 2, 2, graphics);
		drawText(teamAbbreviations[ballSpin], x - 2 - 2, y + 14, ballSpin == 0 ? 0 : 2, 2, graphics);
		drawText("T", x + 36 + 6 - 1, y - 10, 2, 1, graphics);
		drawText(new StringBuffer().append("").append(teamScores[awayIndex]).toString(), x + 36 + 6 - 1, y + 3, 2, 1, graphics);
		drawText(new StringBuffer().append("").append(teamScores[ballSpin]).toString(), x + 36 + 6 - 1, y + 15, 2, 1, graphics);
	}

	public static final void drawTopPanel(int mode)
	{
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
		graphics.setColor(0xC9CBC8);
		graphics.fillRect(0, 0, VIEW_W, 63);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(0, 0, 0x7f, 63);
		graphics.drawRect(2, 2, 123, 12);
		graphics.setColor(0xE60000);
		graphics.fillRect(3, 3, 122, 11);
		if(mode == 0)
		{
			drawInning(0x40, 5, false);
			drawPitchList(0x40, 0x10);
		} else
		{
			drawCountBoxes(40, 0x1e);
			drawText(loadString(1866, 0), 0x40, 5, 2, 1, graphics);
		}
		cleanupDone = true;
		menuDirty = true;
	}

	public static final void drawPitchList(int x, int y)
	{
		int j = 3;
		String s = new StringBuffer().append(loadString(1880, 0)).append(teamNames[awayTeam]).toString();
		for(int k = 0; k < j; k++)
		{
			// The batting order wraps within the team's nine slots, e.g. start 8 plus k=2 gives
			// 10, which becomes 1. A negative index clamps to 0.
			int l = battingOrderStart[awayTeam] + k;
			if(l > 8)
				l -= 9;
			else
			if(l < 0)
				l = 0;
			int i1 = awayTeam * 9 + l;
			s = new StringBuffer().append(s).append("|").append(playerNames[i1]).append("  ").toString();
		}

		drawTextLines(s, x, y, 2, 1, false);
	}

  // --------------------------------------------------
  //  STATUS BAR (bottom)
  // --------------------------------------------------

	public static final void drawStatusBar()
	{
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
		graphics.setColor(0xFFFFFF);
		graphics.drawLine(0, 117, VIEW_W, 117);
		graphics.setColor(0x6D0000);
		graphics.drawLine(0, 118, VIEW_W, 118);
		if(logoImage == null)
		{
			logoImage = Image.createImage(VIEW_W, 9);
			iterations = 0;
		}
		// The strip is cached in logoImage and rebuilt only while iterations is 0. Storing a
		// nonzero string id freezes it until iterations is reset. With autoPlay set the id stays
		// 0, so the strip is rebuilt on every call.
		if(iterations == 0)
		{
			Graphics g = logoImage.getGraphics();
			g.setColor(0xC9CBC8);
			g.fillRect(0, 0, VIEW_W, 9);
			Unit sprite = findFlaggedSprite();
			if(!autoPlay)
			{
				if(sprite != null)
				{
					if(sprite.aiPhase == 2)
						iterations = 0x227;
					else
						iterations = 0x20b;
				} else
					iterations = 0x24d;
			}
			// The style is lowered by one for this line only and restored right after.
			fontStyle--;
			drawText(loadString(iterations, 0), 0x40, 1, 0, 1, g);
			fontStyle++;
		}
		graphics.drawImage(logoImage, 0, 119, 20);
	}

	public static final void drawBallMarker()
	{
		if(state != 25 && state != 14)
			return;
		if(ballMarkerVisible)
		{
			graphics.setColor(ballColor);
			graphics.setClip(0, 0, VIEW_W, VIEW_H);
			// Ball coordinates carry 7 fraction bits. Subtracting 384 (3 pixels times 128) centres
			// the 6-pixel disc, e.g. ballX=8192 gives a left edge of 61 and a centre of 64.
			graphics.fillArc(ballX - 384 >> 7, ballY - 384 >> 7, 6, 6, 0, 360);
		}
	}

	public static final void drawMenuBox()
	{
		if(fade == 5)
			drawViewport(graphics);
		else
		{
			graphics.setClip(0, 17, VIEW_W, VIEW_H);
			refreshScreen(false);
		}
		int k1 = countTokens(loadString(dialogTextIds[1], 0));
		// Nine pixels per text line plus three extra lines and a 5-pixel margin. With two lines
		// the box is 50 high and starts at y=34.
		int l = 9 * (k1 + 3) + 5;
		int i1 = 0x40 - (l >> 1) - 5;
		drawFramedRect(2, i1, 124, l, 0xFFFFFF, 0x6D0000, 0xC9CBC8);
		i1 += 6;
		drawTextLines(loadString(dialogTextIds[1], 0), 0x40, i1, 2, 1, false);
		drawText(loadString(1895, 0), 0x40, i1 + (k1 + 1) * 9, 2, 1, graphics);
	}

	// Returns -1 or 1 once the player confirms/cancels a choice, else 0
	public static final int drawSelectDialog(String title, String items, int k, boolean drawButtons, boolean selectItem)
	{
		// The dialog is at least 124 wide, or the title width plus 6, and is centred horizontally.
		int j1 = Math.max(124, drawText(title, 0, 0, 0, 0, null) + 6);
		int l = VIEW_W - j1 >> 1;
		// The frame and text are drawn only once, until menuDirty is cleared. Key handling below
		// runs on every call.
		if(!menuDirty)
		{
			batterIndex2 = 0;
			int j = 9 * (countTokens(items) + 2) + 5;
			if(selectItem)
				j += 33;
			else
				j += 4;
			int i1 = k - (j >> 1);
			dialogButtonY = i1 + j - 0x1f + 6;
			drawFramedRect(l, i1, j1, j, 0xFFFFFF, 0x6D0000, 0xC9CBC8);
			i1 += 6;
			drawText(title, 0x40, i1, 0, 1, graphics);
			drawTextLines(items, 0x40, i1 + 18, 2, 1, false);
			if(selectItem)
				drawSoftKeys(313, 318, true);
			menuDirty = true;
		}
		k = 0;
		if(selectItem)
		{
			// This key mask toggles between the two choices.
			if(hasKey(0x3c02a8))
			{
				if(++batterIndex2 > 1)
					batterIndex2 = 0;
			} else
			if(hasKey(0x408040))
			{
				// On confirm, the first choice returns -1 and the second returns 1. The 0x10000
				// mask always returns -1, and without selectItem the result is always 0.
				if(batterIndex2 == 0)
					k = -1;
				else
					k = 1;
			} else
			if(hasKey(0x10000))
				k = -1;
			for(int k1 = 0; k1 < 2; k1++)
				if(k1 == batterIndex2)
					drawStripes(l + 8, dialogButtonY - 1 + k1 * 9, j1 - 16, 0xb, false);
				else
				{
					graphics.setColor(0xC9CBC8);
					graphics.setClip(0, 0, VIEW_W, VIEW_H);
					graphics.fillRect(l + 2, dialogButtonY - 1 + k1 * 9, j1 - 3, 12);
				}

			items = new StringBuffer().append(loadString(389, 0)).append("|").append(loadString(385, 0)).toString();
			drawTextLines(items, 0x40, dialogButtonY, 2, 1, false);
		}
		return k;
	}

	public static final void refreshScreen(boolean drawBg)
	{
		if(drawBg)
			graphics.setClip(0, 0, VIEW_W, VIEW_H);
		drawBackground(0);
	}

	public static final void drawTeamRow(int team, int y)
	{
		drawText(new StringBuffer().append("").append(teamScores[team]).toString(), 0x7f - 5, y, 0, 2, graphics);
		drawText(teamNames[team], 0x40, y, 0, 2, graphics);
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
	}

	public static final void drawCursor()
	{
		int k = 11;
		int l = 8;
		int i1 = 31;
		int j;
		if(autoPlay)
		{
			k = 10;
			l = 22;
			i1 = 61;
			// On side 0 the cursor offset flips to the other side of the sprite.
			if(sprites[10].side == 0)
				l = -9;
			j = 0;
		} else
		{
			if(cameraMode == 1)
				l = 5;
			j = 4;
		}
		drawSprite(7, j, sprites[k].spriteData[2] - l, sprites[k].spriteData[3] - i1, 0, graphics);
	}

	public static final void fillScreen(int argb)
	{
		graphics.setColor(argb);
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
		graphics.fillRect(0, 0, VIEW_W, VIEW_H);
	}

	public static final void loadResource(int offset, int size)
	{
		// readResource fills resourceBuffer. It is dropped after decoding so the whole file is not
		// kept in memory.
		readResource("/b", 18278);
		loadTileData(resourceBuffer, offset, size);
		resourceBuffer = null;
	}

	// Loading screen: one step per call, advancing stateTimer
	public static final void runStage()
	{
		// Each call does one loading step and then advances stateTimer. Step 0 resets the match
		// and records the start time for the wait in step 9.
		if(stateTimer == 0)
		{
			releaseResources();
			clearLists();
			initMatch();
			playSound(0);
			startTime = System.currentTimeMillis();
			refreshScreen(true);
			tileMap = null;
			drawLetterbox();
		}
		if(stateTimer == 1)
		{
			cleanupDone = false;
			if(phase == 20)
				loadGameState();
			else
				loadPlayerData();
			menuDirty = false;
			String s = null;
			String s1 = null;
			if(dataBytes == null)
			{
				s = loadString(1949, 0);
				s1 = loadString(1965, 0);
			} else
			{
				s = loadString(1974, 0);
				if(ballCount < 2)
					s1 = new StringBuffer().append(loadString(1994, 0)).append(2 << (3 - ballCount)).toString();
				else
				if(ballCount == 2)
					s1 = loadString(2004, 0);
				else
				if(ballCount == 3)
					s1 = loadString(2018, 0);
				else
					s1 = loadString(2029, 0);
			}
			drawText(s, 0x40, 0x1a, 2, 1, graphics);
			drawText(s1, 0x40, 0x25, 2, 1, graphics);
			drawText(teamNames[awayIndex], 0x40, 0x3b, 0, 1, graphics);
			drawText(loadString(1692, 0), 0x40, 0x50, 0, 1, graphics);
			drawText(teamNames[ballSpin], 0x40, 0x65, 0, 1, graphics);
			menuDirty = true;
		}
		drawProgressBar(123, 9);
		switch(stateTimer)
		{
		case 2:
			loadResource(596, 971);
			new Unit(10, 2560, 14336, 0, 0, false, false);
			drawArgs[1] = teamStyles[awayTeam];
			toggleBatter();
			break;

		case 3:
			loadResource(7316, 9473);
			drawArgs[3] = teamStyles[homeTeam];
			break;

		case 4:
			loadResource(16096, 16245);
			drawArgs[0] = teamStyles[homeTeam];
			break;

		case 5:
			decodedData = loadShortTable(9461);
			// Requests a collection after the large table load, before the image is created in
			// step 7.
			System.gc();
			break;

		case 7:
			readResource("/a", 13306);
			ballImage = Image.createImage(resourceBuffer, 1661, 275);
			resourceBuffer = null;
			loadResource(0, 14);
			break;

		case 8:
			new Unit(1, 39424, 59776, 0, 0x880, false, false);
			new Unit(2, 39424, 75008, 0, 0x880, false, false);
			new Unit(3, 50688, 56064, 0, 0x880, false, false);
			new Unit(4, 46080, 49152, 0, 0x880, false, false);
			new Unit(5, 27008, 57600, 0, 0x880, false, false);
			new Unit(6, 32768, 49152, 0, 0x880, false, false);
			new Unit(7, 21760, 31872, 0, 0x880, false, false);
			new Unit(8, 39424, 24576, 0, 0x880, false, false);
			new Unit(9, 56832, 31872, 0, 0x880, false, false);
			new Unit(11, 8448, 11392, 0, 0, false, false);
			bonusUnlocked = true;
			break;

		case 6:
		default:
			break;

		case 9:
			// bonusUnlocked is set in step 8, so runners are restored only once even though step 9
			// repeats. After this loop baseOccupied holds the runner's Unit slot, or 0 for an
			// empty base, instead of a player slot or -1.
			if(phase == 20 && bonusUnlocked)
			{
				bonusUnlocked = false;
				for(int i = 0; i < 3; i++)
				{
					if(baseOccupied[i] != -1)
					{
						Unit runner = new Unit(12, 0, 0, i + 1, 0, true, true);
						runner.slotIndex = baseOccupied[i];
						runner.setRadius(frameData[baseOccupied[i]][13]);
						runner.flags = 4;
						runner.state = 3;
						baseOccupied[i] = (byte)runner.slot;
					} else
					{
						baseOccupied[i] = 0;
					}
				}

			}
			// A restored state with three or more outs goes straight to state 14.
			if(outs > 2)
				setState(14);
			else
			if(autoPlay)
				setState(6);
			else
				setState(0);
			// Clearing startTime lets a key press skip the remaining wait.
			if(hasKey(64))
			{
				startTime = 0L;
			}
			dataLoaded = true;
			menuDirty = false;
			drawLetterbox();
			graphics.setClip(0, 0, VIEW_W, VIEW_H);
			// The prompt blinks on for 8 calls and off for 8.
			if(blinkTick++ % 16 < 8)
			{
				drawText(loadString(1671, 0), 0x40, 0x76, 2, 1, graphics);
			}
			// Step 9 repeats, without advancing, until 5 seconds have passed since step 0.
			if(System.currentTimeMillis() - startTime < 5000L)
				return;
			// The increment below leaves stateTimer at 1, not 0.
			stateTimer = 0;
			phase = 23;
			break;
		}
		stateTimer++;
	}
}
