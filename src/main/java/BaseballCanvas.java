import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class BaseballCanvas extends FullCanvas implements Runnable
{
    public static GameloftBaseball2006 game;
	public static Graphics tempGraphics;
    public static Image screenImage;
    public static boolean running = true;
    public static boolean repaintRequested;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static Graphics graphics;
    public static short[] tileMap;
    public static boolean ready;
    public static volatile boolean stopRequested;
    public static volatile boolean running2 = true;
    public static long frameStartTime;
    public static long elapsedMillis;
    public static int frameCount;
    public static Unit[] sprites;
    public static Random random;
    public static int cursor;
    public static int selectedIndex = -1;
    public static int bgColor;
    public static byte[] saveData;
    public static int heldKeys = 0;//holds value for previous frame
    public static int keyState = 0;
    public static int pressedKeys = 0;//holds key input from current frame
    public static int homeScore = 0;
    public static int awayScore;
    public static int ballCount2;
    public static int phase;
    public static long startTime = 0L;
    public static int volume = 127;
    public static int flagCount = 0;
    public static byte[] lookupTable;
	public static boolean dataLoaded;
	public static byte[] buffer = new byte[4];
	public static byte[] intTable = new byte[4];
	public static int cameraMode;
	public static boolean animating;
    public static int menuIndex;
    public static int ballCount3;
    public static int outs;
    public static int inning;
    public static int halfCount;
    public static byte[] teamScores;
	public static byte[] byteTable;
	public static byte[] baseOccupied;
	public static byte[] baseRunner;
	public static Unit ball;
	public static int messageTimer;
    public static String[] menuItems;
    public static String[][] labelTable;
	public static String titleText;
    public static byte[] indexTable;
    public static int[] dataBuffer;
    public static byte[] dataBuffer2 = null;
	public static Image backgroundImage;
	public static byte[] savedSelection = new byte[4];
    public static int[] palette = new int[]{
            -32961, -32191, -31166,
            -29372, -27321, -26039,
            -23733, -22194, -20400
    };
    public static int[] frameCounts = new int[]{5, 3, 3, 2, 2, 2, 3, 3, 5};
    public static int cursorStep = 3;
    public static int fontSize = 64;
    public static int ballCount4;
    public static int batterIndex2;
    public static byte[] extraBuffer = null;
    public static Image logoImage;
    public static int iterations;
    public static int[] animState;
    public static int[] batterPos;
    public static int[] valueTable;
    public static boolean dataLoaded2;
    public static byte firstByte;
    public static byte secondByte;
    public static int frameCounter;
    public static int lastInput = -1;
    public static boolean fieldReady;
    public static int[] slotValues = new int[3];
    public static int timer;
    public static boolean musicOn = true;
    public static int total;
    public static Image ballImage;
    public static int stateTimer;
    public static int state;
    public static int fade;
    public static int animFrame;
    public static byte[] dataBytes;
    public static int ballCount;
    public static boolean autoPlay;
    public static boolean pendingFlag;
    public static boolean cleanupDone;
    public static boolean menuDirty;
    public static boolean fielding;
	public static boolean canSwing;
	public static boolean stageFlag;
	public static boolean extraInnings;
    public static Unit activeActor;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int cameraSteps;
    public static int cursorY;
    public static int pitchTimer;
    public static short[][] frameData;
    public static short[][] bonusStats;
    public static String[] labels;
    public static String[] teamNames;
    public static String[] extraLabels;
    public static byte[] pairBuffer = new byte[2];
    public static int homeTeam;
    public static int awayTeam;
    public static int ballSpin;
    public static int awayIndex;
    public static byte[] byteBuffer;
    public static byte[] sizePair = new byte[]{4, 24};
    public static int pitchSpeed;
	public static int ballY;
	public static int fielderX;
	public static int fieldMode;
    public static int hitZ;
	public static int ballX;
	public static int ballY2;
	public static int ballColor;
	public static boolean batterReady;
	public static int ballSize;
	public static int ballY3;
	public static int bonusTimer;
    public static boolean dataLoaded3;
    public static int[][] fieldLayers;
    public static boolean bonusUnlocked;
    public static int blinkTick = 0;
    public static boolean toggleFlag = false;
    public static boolean animating2 = false;
    public static boolean blinkOn = true;
    public static byte[] bigData;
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
    public static boolean confirmExit;
	public static int activeSprite = -1;
	public static byte menuRow;
	public static short scrollOffset;
	public static short menuCount;
	public static String lastLabel;
	public static int batterTurn;
	public static int flipped;
	public static int hitZ2;
	public static boolean doneFlag;
    public static byte[] dataBuffer3;
    public static int animTick = 0;
	public static Sound[] sounds;
    public static short[] animIds = new short[23];
    public static short[] animLengths = new short[23];
    public static short[] animCounts = new short[23];
    public static byte[][] byteRows23 = new byte[23][];
    public static byte[][] animSequences = new byte[23][];
    public static byte[][][] animPartData = new byte[23][][];
    public static byte[][][] animFrameData = new byte[23][][];
    public static byte[][] animFlags = new byte[23][];
    public static short[][][] animPartCoords = new short[23][][];
    public static short[][] animShortRows = new short[23][];
    public static int[] drawArgs = new int[23];
    public static short[] fieldLayersUnused;
    public static int[][] activeSprites = new int[15][];
    public static int activeCount;
    public static int[] activeFlags = new int[15];
    public static byte[] layoutTable;
    public static byte markByte = -1;
    public static byte stepByte = 3;
    public static byte maxByte = 9;
    public static int tickCount;
    public static int stepCount;
    public static int roundCount;
    public static boolean ballTrailOn = true;
    public static boolean optionFlag = false;

	/**
	 * Skips count zero-terminated strings starting at index and returns the next one, so count 0
	 * yields the string at index itself. Each byte becomes one char of the same value, 0 to 255. A
	 * negative count leaves temp null and the call throws, and a missing terminator runs past the
	 * array end.
	 */
	public static final String readString(byte [] bytes, int index, int count)
	{
		StringBuffer temp = null;
		while (count >= 0)
		{
			temp = new StringBuffer("");
			while (bytes[index] != 0)
			{
				temp.append((char)(bytes[index] & 0xff));
				index++;
			}
			index++;
			count--;
		}

		return temp.toString();
	}

	public static final String loadString(int index, int count)
	{
		return readString(BaseballCanvas.saveData, index, count);
	}

    /**
     * The paint thread starts before the tables below are loaded, but run() only repaints after
     * show() clears running2.
     */
    public BaseballCanvas(GameloftBaseball2006 midlet)
    {
		game = midlet;
        random = new Random(System.currentTimeMillis());
        setState(1, 0);
        Display.getDisplay(game).setCurrent(this);
        (new Thread(this)).start();
        lookupTable = loadData(18278, 58);
        layoutTable = loadData(18336, 124);
		dataBuffer2 = loadData(18460, 30);
		extraBuffer = loadData(18790, 30);
		// animTick keeps this value for the duration of the loadResource call and goes back to 0
		// once the table is unpacked, the same way loadData handles it.
		animTick = 18530;
		loadResource("/b", 260);
		int offset = 0;

		// pack the loaded bytes into little-endian ints
        while(offset < 260) {
			// Java evaluates operands left to right, so the four offset++ reads take consecutive
			// bytes, lowest first. Bytes 01 02 03 04 give 0x04030201, and the 260 bytes fill 65
			// ints.
			Unit.sineTable[offset / 4] = dataBuffer3[offset++] & 255 | (dataBuffer3[offset++] & 255) << 8 | (dataBuffer3[offset++] & 255) << 16 | (dataBuffer3[offset++] & 255) << 24;
		}
		
		animTick = 0;
    }

	/**
	 * Returns dataBuffer3 as loadResource left it. animTick equals tick only while that call runs.
	 */
	public final byte[] loadData(int tick, int length)
	{
		animTick = tick;
		loadResource("/b", length);
		animTick = 0;
		return dataBuffer3;
    }

    /**
     * Clearing running2 is what lets run() start its frame loop. setCurrent is skipped once
     * running2 is already false.
     */
    public final void show()
    {
        if(running2) {
            Display.getDisplay(game).setCurrent(this);
        }

        running2 = false;
        repaintRequested = true;
		this.repaint();
    }

    public final void run()
    {
        while(running) {
            if(!running2 && !stopRequested) {
				long frameStart = System.currentTimeMillis();
				this.repaint();
				this.serviceRepaints();

				// Yields in a loop so each frame takes at least 76 ms, which is about 13 frames
				// per second.
				while (System.currentTimeMillis() - frameStart < 76L) {
					Thread.yield();
				}
            }

            Thread.yield();
        }

        // Reached once running is cleared, for example by confirming the quit dialog.
        game.destroyApp(true);
    }

    public final void paint(Graphics g)
    {
		System.gc();
        // Called every frame so the display backlight stays at full level.
        DeviceControl.setLights(0, 100);
        // Marks keys that are down now but were not down last frame. With held 0110 and pressed
        // 0111, keyState is 0001.
        keyState = ~heldKeys & pressedKeys;
        heldKeys = pressedKeys;
		graphics = g;
        // stopRequested blocks a nested frame update while this one runs. run() also skips
        // repainting while it is set.
        if(!stopRequested && !running2) {
            stopRequested = true;

            try {
                elapsedMillis = frameStartTime;
                frameStartTime = System.currentTimeMillis();
                // Milliseconds since the previous frame. On the first frame frameStartTime was 0,
                // so this is the whole clock value cast to int.
                frameCount = (int)(frameStartTime - elapsedMillis);
                activeCount = 0;
                // ballCount2 picks the screen group and phase picks the step within it. setState
                // sets both together.
                if(ballCount2 == 3) {
                    switch(phase) {
                    case 14:
                        initMenu();
                        break;
                    case 15:
                        initBatting();
                        break;
                    case 16:
                        initFielding();
                        break;
                    case 17:
                        handleTeamSelect();
                        break;
                    case 19:
                    case 20:
                        runStage();
                        break;
                    case 23:
                        updateFrame();
                        break;
                    case 71:
                        loadPlayerData();
                        menuDirty = false;
                        phase = 72;
                        break;
                    case 72:
                        handleScoreScreen();
                        break;
                    case 75:
                        handlePlayerSelect();
                        break;
                    default:
                        break;
                    }
                } else if(ballCount2 == 1) {
                    updateIntro();
                } else if(ballCount2 == 2) {
                    updateMenu();
                } else if(ballCount2 == 6)
				{
                    if(hasKey(4259904))
                    {
                        setState(2, 1);
                    }

					if(!menuDirty) {
						drawHeader(-1, -1);
						drawSoftKeys(313, -1, false);
						drawTextLines(new StringBuffer().append(loadString(215, 0)).append(((MIDlet)game).getAppProperty("MIDlet-Version")).toString(), 64, 65, 2, 1, true);
						menuDirty = true;
					}
				} else if(ballCount2 == 7) {
                    updateMenu2();
                }
            } catch (Exception err) 
			{
				// Any exception from a frame handler is swallowed here. The resource range and the
				// player unit are rebuilt so the next frame can carry on.
				loadResourceRange(273, 399);
				Unit.player = new Unit(0, 8192, 12032, 512, 512, true, true);
				System.gc();
            }
            // awayScore keeps this frame's held-key snapshot.
            awayScore = heldKeys;
            // A nonzero homeScore discards pending input and is then cleared, so it affects only a
            // single frame.
            if(homeScore != 0) {
                pressedKeys = 0;
            }

            homeScore = 0;
            stopRequested = false;
        }
    }

    public static final void setState(int _ballCount2, int _phase)
    {
		ballCount2 = _ballCount2;
		phase = _phase;
    }

    public static final void updateIntro()
    {
		System.gc();
        switch (phase) 
		{
			case 0:
			{
				loadResource("/a", 13306);
				// The first 326 bytes of "/a" are one image. The background takes the 1335 bytes
				// starting at offset 326.
				Image image = Image.createImage(dataBuffer3, 0, 326);
				// Dropping the reference lets the buffer be collected before the next load.
				dataBuffer3 = null;
				fillScreen(0);
				graphics.drawImage(image, 64, 64, 3);

				phase = 1;
				// Starts the 3-second wait that phase 9 checks.
				startTime = System.currentTimeMillis();
				if (backgroundImage == null)
				{
					loadResource("/a", 13306);
					backgroundImage = Image.createImage(dataBuffer3, 326, 1335);
				}
				dataBuffer3 = null;
	
				if (tileMap == null) {
					screenImage = null;
					tempGraphics = null;
					tileMap = loadShortTable(1936);
				}
				break;
			}
		case 1 :
			loadResource("/9", 2527);
			saveData = dataBuffer3;
			dataBuffer3 = null;
			sprites = new Unit[16];
			loadResourceRange(273, 399);
			Unit.player = new Unit(0, 8192, 12032, 512, 512, true, true);
			loadResourceRange(15804, 15868);
			loadResourceRange(14409, 14529);
			animState = newAnimState(8);
			// If the record store already exists, the game goes straight to the prompt. Otherwise
			// phase 79 creates its records first.
			if (hasRecordStore())
			{
				phase = 9;
				clearKeys();
			} else {
				stateTimer = 0;
				phase = 79;
			}
			break;
		case 9 :
		{
			// Holds the splash until 3000 ms after phase 0 drew it.
			if (System.currentTimeMillis() - startTime < 3000)
				return;
			
			fillScreen(0);
			drawStripes(32, 41 + (animFrame + 1) * 18, 64, 10, false);

			drawTextLines("^" + loadString(201, 0) + "||" + '~' + loadString(385, 0) + "||" + loadString(389, 0), 64, 64, 2, 1, true);
			drawSoftKeys(-1, 318, false);
			if (hasKey(2359816))
			{
				// With two choices, stepping back from 0 wraps to 1 and from 1 goes to 0, so this
				// key toggles between them.
				animFrame--;
				if (animFrame < 0)
					animFrame = 1;
			}
			else if (hasKey(4227136))
			{
				// Choice 0 turns sound on and any other choice turns it off.
				BaseballCanvas.soundEnabled = animFrame == 0;
				animFrame = 0;
				pressedKeys = 0;
				phase = 12;
			}
			break;
		}
		case 12:
			stateTimer = 0;
			setState(2, 0);
			loadResourceRange(273, 399);
			Unit.player = new Unit(0, 8192, 12032, 512, 512, true, true);
			break;
		case 79:
			stateTimer++;
			if (stateTimer <= 4)
			{
				// create the record store's records one per frame
				int size = 130;
				try
				{
					RecordStore rs = RecordStore.openRecordStore(loadString(2093, 0), true);
					// Frames 1 to 4 add records of 4, 2, 130 and 130 bytes, in that order. A
					// failed open or add is ignored and that record is skipped. Phase 9 follows on
					// the fifth frame regardless.
					switch (stateTimer)
					{
						case 1:
							size = 4;
							break;

						case 2:
							size = 2;
							break;
					}
					rs.addRecord(new byte[size], 0, size);
					rs.closeRecordStore();
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				phase = 9;
				clearKeys();
				animFrame = 0;
			}
			break;
        }
    }

	public static final void updateMenu()
	{
		int rowCount = 2;
        int choice = 0;
        if(phase == 70) //Quit dialog
		{
            if(!menuDirty)
			{
                refreshScreen(true);
            }
            // A result of -1 returns to the main menu and 1 stops the run loop, which ends the
            // MIDlet. A result of 0 leaves the dialog up.
            choice = drawSelectDialog(loadString(371, 0), loadString(325, 0) + loadString(371, 0) + '?', 64, false, true);
            if(choice == -1)	
			{
                menuDirty = false;
                phase = 2;
            } else if(choice == 1) 
			{
                running = false;
            }
            return;
        }
        if(phase == 0) //Loading screen
		{ 
			if(!menuDirty)
			{
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 128, 128);
                drawBackground(0);
				graphics.drawImage(backgroundImage, 64, 1, 17);
				drawText(loadString(1655, 0), 64, 118, 2, 1, graphics);
            }
			System.gc();
            // The switch sees the value before the increment, so the default branch runs with
            // stateTimer at 3 or above.
            switch(stateTimer++)
			{
			case 0 :

				loadResource("/c", 10183);
				bigData = new byte[9818];
				System.arraycopy(dataBuffer3, 2, bigData, 0, 9818);
				dataBuffer3 = null;
				loadSounds();
				playSound(0 + flagCount);
				break;

            case 1 :
                loadResourceRange(7316, 9473);
                byte[] sndCfg;
                // Record 2 is read as two bytes, matching the 2-byte record created second. Byte 0
                // is music and byte 1 is the ball trail, and each is on only when it equals 1.
                if(isRecordFlagSet(2) && (sndCfg = readRecord(2)) != null)
				{
                    musicOn = sndCfg[0] == 1;
                    ballTrailOn = sndCfg[1] == 1;
                }
					break;

                default:
                if(stateTimer >= 3 && stateTimer <= 13)
				{
					// Here volume is the banner's y position. From its initial 127, frames 3 to 13
					// lift it 22 px to 105, and frames 56 to 69 lower it 28 px to 133, below the
					// 128-pixel screen.
					volume -= 2;
                }

                if(stateTimer >= 56 && stateTimer <= 69) {
                    volume += 2;
                    menuDirty = false;
                }

				if (soundEnabled && stateTimer <= 69)
				{
					// With a null Graphics only the returned width is used, to size the box drawn
					// next.
					int iconWidth = drawText(loadString(2109, flagCount), 3, volume + 3, 2, 0, null) + 2;
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(0, 0, 200);
					graphics.fillRect(0, volume, iconWidth + 4, 21);
					drawText(loadString(2096, flagCount), 3, volume + 3, 2, 0, graphics);
					drawText(loadString(2109, flagCount), 2 + iconWidth / 2, volume + 11, 2, 1, graphics);
					graphics.setColor(0xffffff);
					graphics.drawRect(1, volume + 1, iconWidth + 1, 18);
				}
				
				// The prompt shows for 8 frames out of every 16.
				if (stateTimer % 16 < 8)
				{
					drawText(loadString(1671, 0), 64, 84, 2, 1, graphics);
				}
				if (hasKey(4194368))
				{
					stateTimer = 0;
					phase = 1;
					System.gc();
				}
				break;
            }
            return;
        }
        if(phase == 1) //Main Menu
		{  
			if (backgroundImage == null)
			{
				loadResource("/a", 13306);
				backgroundImage = Image.createImage(dataBuffer3, 326, 1335);
				dataBuffer3 = null;
			}
			menuItems = new String[7];
			for (int j = 0; j < 7; j++)
				menuItems[j] = BaseballCanvas.loadString(36, j);
			// Restores the item, scroll offset and visible row saved when an entry was last
			// chosen.
			animFrame = savedSelection[0];
			menuCount = (short)menuItems.length;
			scrollOffset = savedSelection[1];
			menuRow = savedSelection[2];
			menuDirty = false;
			phase = 2;
			return;
        }
		else if ((phase == 8 || phase == 10 || phase == 2))
		{
			if (phase == 2)
				rowCount = cursorStep == 1 ? 3 : cursorStep;

			if (!menuDirty)
			{
                refreshScreen(true);
                if (phase == 2)
				{
					drawSoftKeys(-1, 318, false);
                } else {
					drawSoftKeys(313, 318, false);
                }

				graphics.setClip(0, 0, 128, 128);
				graphics.drawImage(backgroundImage, 64, 1, Graphics.HCENTER | Graphics.TOP);

				cursorStep = 3;
				fontSize = 64;
				drawList(null);
            }

			if (menuDirty)
			{
				stateTimer++;
				// Yields 0,0,1,1,2,2, and on alternate 6-frame blocks the mirror 3,3,2,2,1,1, so
				// the arrows bob by up to 3 px.
				int boxIndex = stateTimer % 6 >> 1;
				if ((stateTimer / 6 & 1) != 0)
				{
					boxIndex = 3 - boxIndex;
				}
				// Repaints the strips above and below the list so the arrows drawn at new offsets
				// leave no trail.
				graphics.setClip(0, 54, 128, 8);
				refreshScreen(false);
				graphics.setClip(0, 65 + (rowCount * 14) + 2 + 2, 128, 8);
				refreshScreen(false);

				if (phase != 10)
				{
					drawScrollArrows(64, 63 - boxIndex, 65 + (rowCount * 14) + 2 + boxIndex, rowCount, true);
				}

				if (hasKey(786472))
				{
					// menuRow is the visible row, scrollOffset the first visible item and
					// animFrame the absolute item, and moves keep animFrame equal to scrollOffset
					// plus menuRow. Moving up from item 0 wraps to the last item with the window
					// at the bottom.
					menuRow--;
					if (menuRow < 0)
					{
						if (animFrame > 0)
						{
							scrollOffset--;
						}
						menuRow = 0;
					}
					animFrame--;
					if (animFrame < 0)
					{
						animFrame = menuCount - 1;
						menuRow = (byte) (rowCount - 1);
						scrollOffset = (short)Math.max(0, menuCount - rowCount);
					}
					menuDirty = false;
				}
				else if (hasKey(3146368))
				{
					// Moving down past the last item wraps to the top and resets the window.
					menuRow++;
					if (menuRow >= rowCount)
					{
						if (scrollOffset < (menuCount - rowCount))
						{
							scrollOffset++;
						}
						menuRow--;
					}
					animFrame++;
					if (animFrame >= menuCount)
					{
						animFrame = 0;
						scrollOffset = 0;
						menuRow = 0;
					}
					menuDirty = false;
				}
				else if (hasKey(4489280))
				{
					if (phase == 8 || phase == 10)
					{
						batterIndex2 = 0;
						switch (animFrame)
						{
							case 0:
								if (phase != 8 && phase != 10)
								{
									break;
								}
								stateTimer = 0;
								setState(3, 20);
								break;

							case 1:
								menuDirty = false;
								batterIndex2 = 0;
								if (phase == 8)
								{
									phase = 13;
									break;
								}
								BaseballCanvas.startAtBat(19);
								break;
						}
					}
					else
					{
						// Stored as bytes, which holds values only up to 127.
						savedSelection[0] = (byte)animFrame;
						savedSelection[1] = (byte)scrollOffset;
						savedSelection[2] = menuRow;
						titleText = menuItems[animFrame];
						switch (animFrame)
						{
							case 0:
								exitOnly = true;
								cpuMode = false;
								dataBytes = null;
								BaseballCanvas.startAtBat(19);
								break;

							case 1:
								clearTileSet(3);
								System.gc();
								exitOnly = false;
								cpuMode = false;
								dataBytes = null;
								// This mode uses record flag 3 and the cpuMode game uses flag 4. A
								// set flag offers the two-item choice list first.
								if (isRecordFlagSet(3))
								{
									phase = 7;
								}
								else
								{
									setState(3, 14);
								}
								break;

							case 2:
								clearTileSet(3);
								System.gc();
								exitOnly = false;
								cpuMode = true;
								dataBytes = new byte[5];
								ballCount = 0;
								if (isRecordFlagSet(4))
								{
									phase = 7;
								}
								else
								{
									setState(3, 14);
								}
								break;

							case 3:
								initOptions();
								phase = 4;
								break;

							case 4:
								ballCount4 = 0;
								menuDirty = false;
								phase = 1;
								setState(7, 0);
								break;

							// Returns at once so the quit dialog is drawn from the next frame.
							case 6:
								batterIndex2 = 0;
								menuDirty = false;
								phase = 70;
								return;

							case 5:
								menuDirty = false;
								setState(6, 0);
								break;
						}
					}
				}
				else if ((hasKey(65536)) && (phase == 8 || phase == 10))
				{
					menuDirty = false;
					phase = 1;
				}
			}
		}
		else
			if (phase == 4)
			{
				updateOptionsMenu();
			}
				else if(phase == 9 || phase == 7)
				{
					menuItems = new String[2];
					menuItems[0] = loadString(95, 0);
					menuItems[1] = loadString(91, 0);

					animFrame = 0;
					scrollOffset = 0;
					menuRow = 0;
					menuCount = 2;
					menuDirty = false;
					// Phase 7 leads to phase 8, where the second item asks for confirmation in
					// phase 13. Phase 9 leads to phase 10, where that item starts directly.
					if(phase == 7)
					{
						phase = 8;
					} else
					{
						phase = 10;
					}
					return;
				}
				else if(phase == 13)
				{
					if(!menuDirty)
					{
						refreshScreen(true);
					}
					choice = drawSelectDialog(loadString(104, 0), loadString(113, 0), 64, false, true);
					if(choice == 0)
					{
					} else if(choice == 1)
					{
						// Confirming clears the flag for the current mode (4 with cpuMode,
						// otherwise 3) before a new game. Any answer other than 0 or 1 rebuilds
						// the list through phase 7, and 0 keeps the dialog open.
						int index = cpuMode ? 4 : 3;
						clearRecordFlags(index, index);
						setState(3, 14);
					} else
					{
						phase = 7;
					}
				}
		}
}
