/*
 * Runs the whole game on one full-screen canvas. A background thread asks for a repaint at most
 * once per 76 ms, and each paint turns key events into per-frame edges. It then dispatches on
 * screen and phase to the intro, the menus, help, the version page or the match. The match is a
 * state machine over state, driven by updateFrame, which moves the Unit objects in sprites, draws
 * the close-up or the scrolling field and reacts to keys. Nearly all data sits in static fields
 * shared by every method, so call order matters: the string table and tile sets must be loaded
 * before screens draw, and loadMatch must finish its steps before updateFrame runs. Resources are
 * sliced out of bundled files into resourceBuffer by offset, tile sets are decoded into per-set
 * arrays and drawn through DirectGraphics, and a RecordStore keeps flags, options and saved
 * matches.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class BaseballCanvas extends FullCanvas implements Runnable
{
    /**
     * The running midlet. It is used to put this canvas on the display, to read the version
     * property and to end the application once run() leaves its loop.
     */
    public static GameloftBaseball2006 midlet;
	/**
	 * Graphics of bufferImage, the 136x136 wrap-around tile buffer. ensureBuffer creates both, and
	 * they are dropped whenever backdropPixels is loaded again, because the two are never held at
	 * the same time.
	 */
	public static Graphics bufferGraphics;
    public static Image bufferImage;
    /**
     * Cleared by the quit choices. run() then leaves its loop and calls destroyApp on the midlet.
     */
    public static boolean running = true;
    /**
     * Set by show(). showNotify resumes play only once this is true, so a notify before the first
     * show leaves paused set.
     */
    public static boolean shown;
    /**
     * Chosen on the intro sound prompt. playSound stops every sound either way, but starts one
     * only while this is set.
     */
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static Graphics graphics;
    /**
     * Pixels of the menu backdrop, loaded from "/a" by loadShortTable and drawn in two halves by
     * drawBackground. It is dropped when the match tile buffer is made and reloaded on demand.
     */
    public static short[] backdropPixels;
    public static boolean ready;
    /**
     * Set while a frame is being processed, so a second paint cannot run the frame logic again. It
     * is volatile because run() reads it on its own thread.
     */
    public static volatile boolean painting;
    /**
     * Starts true so the thread idles until show(). hideNotify sets it again.
     */
    public static volatile boolean paused = true;
    /**
     * Start times of the current and previous frames. Their difference is frameMillis, the amount
     * the play-over timer in state 5 counts down by each frame.
     */
    public static long frameStartTime;
    public static long lastFrameStart;
    public static int frameMillis;
    /**
     * Sixteen unit slots, indexed by each Unit's slot number. The code here loops over slots 1 to
     * 9 as fielders and 12 to 15 as runners, uses slot 10 as the batter and slot 11 as the
     * pitcher, and reads slot 0 as the ball.
     */
    public static Unit[] sprites;
    public static Random random;
    public static int cursor;
    public static int selectedIndex = -1;
    public static int bgColor;
    /**
     * The string table: the first 2527 bytes of "/9". loadString reads it as runs of
     * zero-terminated strings.
     */
    public static byte[] stringTable;
    public static int heldKeys = 0;//holds value for previous frame
    /**
     * Keys that are down this frame but were up last frame. hasKey tests only this, so each press
     * is reported on a single frame.
     */
    public static int newKeys = 0;
    public static int pressedKeys = 0;//holds key input from current frame
    /**
     * Bits of keys released before paint ever saw them held. A nonzero value makes paint drop
     * pressedKeys at the end of that frame.
     */
    public static int releasedKeys = 0;
    public static int lastHeldKeys;
    /**
     * The group of screens paint dispatches to: 1 intro, 2 menus, 3 game setup and match, 6 the
     * version page, 7 help. Within each group, phase picks the step.
     */
    public static int screen;
    public static int phase;
    public static long startTime = 0L;
    public static int bannerY = 127;
    /**
     * Index of the sound played on the menu loading screen, and of the strings 2096 and 2109 shown
     * in its banner.
     */
    public static int titleTune = 0;
    /**
     * Maps the absolute value of a key code to a bit number. keyPressed and keyReleased turn that
     * bit number into the one-bit mask that the key masks test.
     */
    public static byte[] keyMap;
	public static boolean halfInningDone;
	/**
	 * The four pitch weights of the fielding team's pitcher, copied from pitcherStats columns 7 to
	 * 10.
	 */
	public static byte[] pitchMix = new byte[4];
	/**
	 * Each weight as a whole percent of the four weights' sum. Case 7 of updateFrame walks the
	 * first three of these to pick the CPU's pitch.
	 */
	public static byte[] pitchShares = new byte[4];
	/**
	 * Copied from pitcherStats column 11, the low bit that loadTeams unpacks. drawCursor shifts
	 * its marker when this is 1.
	 */
	public static int pitcherSide;
	public static boolean animating;
    public static int strikes;
    public static int balls;
    public static int outs;
    public static int inning;
    public static int inningCount;
    /**
     * Runs for team 0 and team 1. inningRuns has one entry per half-inning, indexed by inning - 1,
     * and is 100 entries long.
     */
    public static byte[] teamScores;
	public static byte[] inningRuns;
	/**
	 * One entry per base index 0 to 2, for bases 1 to 3. Each holds the runner's slot in sprites,
	 * or 0 when the base is empty. While a save is loading it holds the saved player slot or -1,
	 * until loadMatch step 9 converts it.
	 */
	public static byte[] baseOccupied;
	/**
	 * Cleared together with baseOccupied. isSlotFree checks a slot against its three entries.
	 */
	public static byte[] baseRunner;
	/**
	 * The unit running from home after a hit or a walk. removeBatterRunner looks for it among
	 * slots 12 to 15 to free its slot.
	 */
	public static Unit batterRunner;
	/**
	 * A result state, 41 or 42, waiting for the current banner to end. updateScene applies it once
	 * messageFrames reaches 0.
	 */
	public static int pendingResult;
    public static String[] menuItems;
    public static String[][] choiceLabels;
	public static String titleText;
    /**
     * The current option index for each entry of menuItems, pointing into that entry's
     * choiceLabels row.
     */
    public static byte[] itemChoices;
    /**
     * Animation state of tile set 3. The team and uniform screens use it to draw both teams'
     * uniforms.
     */
    public static int[] uniformAnim;
    public static byte[] teamRatings = null;
	public static Image titleImage;
	/**
	 * The main menu's selectedItem, scrollOffset and menuRow, kept while another screen is open so
	 * phase 1 can restore the list where it was.
	 */
	public static byte[] savedSelection = new byte[4];
    /**
     * The nine stripe colours. drawStripes draws one per row, top to bottom.
     */
    public static int[] palette = new int[]{
            -32961, -32191, -31166,
            -29372, -27321, -26039,
            -23733, -22194, -20400
    };
    /**
     * Left inset of each stripe row. The smaller middle values make the highlight reach further
     * left in its centre rows.
     */
    public static int[] stripeInsets = new int[]{5, 3, 3, 2, 2, 2, 3, 3, 5};
    /**
     * Number of rows drawList shows at once. The menus use 3 and the pause menu 5.
     */
    public static int visibleRows = 3;
    public static int listWidth = 64;
    public static int helpPage;
    public static int dialogChoice;
    public static byte[] teamDefaultStyles = null;
    public static Image statusImage;
    public static int statusText;
    public static int[] runnerMarker;
    public static int[] powerMeter;
    public static int[] accuracyMeter;
    public static boolean powerSet;
    public static byte pitchFlags;
    public static byte pitchScore;
    public static int deliveryFrame;
    /**
     * Index of the call string that updateScene shows once, or -1 for none.
     */
    public static int callMessage = -1;
    public static boolean homeRunTrot;
    /**
     * The pending hint: its bit, its string id and the state to return to after state 43.
     */
    public static int[] hintData = new int[3];
    /**
     * Bits of the hints already confirmed in state 43. showHint skips any hint whose bit is set
     * here.
     */
    public static int hintsShown;
    public static boolean hintsOn = true;
    /**
     * Top of the two choice rows in drawSelectDialog. It is fixed when the frame is drawn and
     * reused on later frames.
     */
    public static int dialogChoicesY;
    public static Image miniMapImage;
    /**
     * Frame counter of the current screen or match state. Many steps reset it to 0 and then wait
     * on it, and drawSelectionArrows also advances it.
     */
    public static int stateTimer;
    /**
     * The match state that updateFrame dispatches on. setState(int) keeps the old value in
     * previousState.
     */
    public static int state;
    /**
     * The state before the last setState(int). The pause menu and resumePlay use it to go back.
     */
    public static int previousState;
    public static int selectedItem;
    /**
     * Five tournament opponents by team index, or null outside a tournament. endMatch also sets it
     * to null to end a lost tournament.
     */
    public static byte[] opponents;
    public static int tournamentRound;
    /**
     * True when team 0, the player's side, is batting. resetMatch and changeSides recompute it as
     * battingTeam == 0.
     */
    public static boolean playerBatting;
    public static boolean pitchResolved;
    public static boolean topPanelShown;
    public static boolean screenDrawn;
    public static boolean ballHit;
	public static boolean redrawScoreboard;
	public static boolean arrowShown;
	public static boolean struckOut;
    /**
     * The unit the camera follows in updateCamera. aimView can switch it to another unit.
     */
    public static Unit activeActor;
    /**
     * Screen position where the followed unit should sit. aimView either sets these directly or
     * steps them toward a target.
     */
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * Frames left in a smooth camera move. cameraStepX and cameraStepY are added once per frame
     * until it runs out.
     */
    public static int viewSteps;
    public static int cameraStepX;
    public static int cameraStepY;
    /**
     * Eighteen rows, indexed team * 9 + slot, filled from packed bits by loadTeams. Column 13 is
     * the value passed to setSpeed for restored runners.
     */
    public static short[][] playerStats;
    /**
     * One row per team. Columns 6 to 11 come from the packed bits of that team's ninth player.
     */
    public static short[][] pitcherStats;
    /**
     * Indexed team * 9 + slot. Slot 8 is the name drawPitcherName shows.
     */
    public static String[] playerNames;
    public static String[] teamNames;
    public static String[] teamShortNames;
    /**
     * Palette row of each team's uniform. paletteIndex picks it up for the sets drawn for batting
     * and fielding units.
     */
    public static byte[] teamStyles = new byte[2];
    /**
     * A team index, 0 or 1. changeSides swaps fieldingTeam and battingTeam every half-inning.
     */
    public static int fieldingTeam;
    public static int battingTeam;
    /**
     * The team index that plays at home. checkWalkOff, changeSides and the line score compare its
     * runs with awayTeam's.
     */
    public static int homeTeam;
    public static int awayTeam;
    /**
     * The current batting slot, 0 to 8, for each team. resetTurn moves it on and wraps it after 8.
     */
    public static byte[] orderPosition;
    /**
     * Team indices of team 0 and team 1 into the 30-team tables. The defaults 4 and 24 match the
     * choices initTeamSelect starts with.
     */
    public static byte[] selectedTeams = new byte[]{4, 24};
    public static int hitDirection;
	public static int targetBase;
	public static int hitStartX;
	public static int hitStartHeight;
    public static int hitZ;
	public static int pitchMarkX;
	public static int pitchMarkY;
	public static int pitchMarkColor;
	/**
	 * True while the ball is off the ground in play. State 4 copies it from ball flag 1, and
	 * drawBackdrop draws the landing rings while it holds.
	 */
	public static boolean ballInAir;
	public static int pitchX;
	public static int pitchY;
	/**
	 * Milliseconds left before a settled play in state 5 ends.
	 */
	public static int playOverTimer;
    public static boolean matchLoaded;
    /**
     * Extra animation states, released by releaseMatch and endMatch.
     */
    public static int[][] animations;
    /**
     * Lets loadMatch restore saved runners only once, even though its last step runs on every
     * frame.
     */
    public static boolean restoreRunners;
    public static int blinkTick = 0;
    public static boolean overlayIdle = false;
    public static boolean animating2 = false;
    public static boolean blinkOn = true;
    /**
     * Bytes 2 onward of "/c": the two tile map layers that getMapTile reads.
     */
    public static byte[] mapData;
    /**
     * The field's 8x8 tiles in a strip 472 pixels wide, decoded from "/a" and drawn by drawTile.
     */
    public static short[] tilePixels;
    /**
     * Extent, in field pixels, of the tiles already in bufferImage. A value of -1 makes
     * drawViewport draw the whole view.
     */
    public static int bufferLeft;
    public static int bufferTop;
    public static int bufferRight;
    public static int bufferBottom;
    /**
     * Top-left corner of the view in field pixels. setCamera keeps it within 0..488 and 0..552.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Set only while drawTileRegion runs, so that drawTile can draw into the buffer.
     */
    public static DirectGraphics directGraphics;
    /**
     * Set for the quick match. That match is never saved, and endMatch leaves record flag 3 alone
     * for it.
     */
    public static boolean quickMatch = false;
    public static boolean tournament = false;
    /**
     * True while the pause menu shows its confirmation dialog instead of the list.
     */
    public static boolean confirmExit;
	/**
	 * handleInput raises actionRequested on this fielder slot when it is not 0. State 4 resets it
	 * to 0 for each play.
	 */
	public static int selectedFielder = -1;
	public static byte menuRow;
	public static short scrollOffset;
	public static short menuCount;
	/**
	 * Banner text, centre position, remaining frames and blink flag. drawMessage counts
	 * messageFrames down by one each frame.
	 */
	public static String messageText;
	public static int messageFrames;
	public static int messageX;
	public static int messageY;
	public static boolean messageBlink;
    /**
     * The last slice read by loadResource. Callers copy what they need and then set it to null to
     * free memory.
     */
    public static byte[] resourceBuffer;
    public static int resourceOffset = 0;
	/**
	 * The five sounds decoded by loadSounds. playSound indexes them.
	 */
	public static Sound[] sounds;
    /**
     * Per-tile-set tables for 23 sets, indexed by the set id stored in the data. A nonzero
     * tileCounts entry marks the set as loaded.
     */
    public static short[] tileCounts = new short[23];
    public static short[] frameCounts = new short[23];
    public static short[] animCounts = new short[23];
    /**
     * Width and height bytes of each tile, two per tile.
     */
    public static byte[][] tileSizes = new byte[23][];
    /**
     * Two bytes per frame: the number of ticks each animation step shows that frame, then the
     * frame's part count.
     */
    public static byte[][] frameHeaders = new byte[23][];
    /**
     * Four bytes per part of each frame: tile, dx, dy and flags. drawAnimFrame reads them.
     */
    public static byte[][][] frameParts = new byte[23][][];
    /**
     * Each animation is a length byte followed by its frame indices.
     */
    public static byte[][][] animSteps = new byte[23][][];
    /**
     * Tile pixels, two 4-bit palette indices per byte, split per tile by tileOffsets.
     */
    public static byte[][] tileData = new byte[23][];
    /**
     * Palette rows of each set. paletteIndex picks the row drawSprite uses.
     */
    public static short[][][] tilePalettes = new short[23][][];
    public static short[][] tileOffsets = new short[23][];
    public static int[] paletteIndex = new int[23];
    /**
     * Scratch pixels for drawSprite. It is grown when a larger tile is drawn and reused otherwise.
     */
    public static short[] pixelBuffer;
    /**
     * The frame's display list of up to 15 animation states. paint resets it and drawSprites draws
     * it.
     */
    public static int[][] activeSprites = new int[15][];
    public static int activeCount;
    public static int[] activePalettes = new int[15];
    public static byte[] layoutTable;
    /**
     * When 0 or more, this forces the style drawText uses. At -1 each call chooses its own style.
     */
    public static byte textStyle = -1;
    /**
     * Pixel width drawText gives a space, and the distance between lines split by '|'.
     */
    public static byte spaceWidth = 3;
    public static byte lineHeight = 9;
    public static int tickCount;
    public static int stepCount;
    public static int roundCount;
    /**
     * Saved in record 2 byte 1 and offered as the second option.
     */
    public static boolean ballTrailOn = true;
    public static boolean optionFlag = false;
	/**
	 * Size of the screen area that every clip and fill uses.
	 */
	public static final int VIEW_W = 128;
	public static final int VIEW_H = 128;
	/**
	 * Left edge of the mini map while the field view plays. State 4 puts it on the side away from
	 * the ball.
	 */
	public static int miniMapX;

	/**
	 * Skips count zero-terminated strings starting at index and returns the next one, one char per
	 * byte. For bytes "AB\0CD\0" with index 0 and count 1, the loop runs twice and returns "CD".
	 */
	public static final String readString(byte [] bytes, int index, int count)
	{
		StringBuffer temp = null;
		while (count >= 0)
		{
			// A fresh buffer each round, so only the last string read is returned.
			temp = new StringBuffer("");
			while (bytes[index] != 0)
			{
				temp.append((char)(bytes[index] & 0xff));
				index++;
			}
			// Steps over the terminating zero to the start of the next string.
			index++;
			count--;
		}

		return temp.toString();
	}

	/**
	 * index is a byte offset into stringTable and count is how many strings to skip after it, so
	 * loadString(36, j) reads the j-th label of the run that starts at offset 36.
	 */
	public static final String loadString(int index, int count)
	{
		return readString(stringTable, index, count);
	}

    /**
     * The paint thread starts before the tables below are loaded, but run() only repaints after
     * show() clears paused.
     */
    public BaseballCanvas(GameloftBaseball2006 app)
    {
		midlet = app;
        // Seeded from the clock, so team draws and CPU pitches differ between runs.
        random = new Random(System.currentTimeMillis());
        // Screen 1 phase 0 is the first intro step that paint will run.
        setState(1, 0);
        (new Thread(this)).start();
        // Each loadData call reads length bytes of "/b" starting at the given offset. keyMap must
        // be loaded before keys reach keyPressed, which indexes it.
        keyMap = loadData(18278, 58);
        layoutTable = loadData(18336, 124);
		// Thirty ratings, one per team. The team screen shows them.
		teamRatings = loadData(18460, 30);
		// One default style per team, 30 in all. The team screens and startRandomMatch copy it
		// into teamStyles.
		teamDefaultStyles = loadData(18790, 30);
		// resourceOffset keeps this value for the duration of the loadResource call and goes back
		// to 0 once the table is unpacked, the same way loadData handles it.
		resourceOffset = 18530;
		loadResource("/b", 260);
		int offset = 0;

		// pack the loaded bytes into little-endian ints
        while(offset < 260) {
			// Four bytes per entry, so the 260 bytes fill 65 ints; bytes 01 00 00 00 give 1.
			Unit.sineTable[offset / 4] = resourceBuffer[offset++] & 255 | (resourceBuffer[offset++] & 255) << 8 | (resourceBuffer[offset++] & 255) << 16 | (resourceBuffer[offset++] & 255) << 24;
		}
		
		resourceOffset = 0;
    }

	/**
	 * Returns resourceBuffer as loadResource left it. resourceOffset equals tick only while that
	 * call runs.
	 */
	public final byte[] loadData(int tick, int length)
	{
		resourceOffset = tick;
		loadResource("/b", length);
		resourceOffset = 0;
		// The returned table is the buffer itself. The next loadResource call replaces
		// resourceBuffer but does not touch a table a caller already holds.
		return resourceBuffer;
    }

    /**
     * Clearing paused is what lets run() start its frame loop. setCurrent is skipped once
     * paused is already false.
     */
    public final void show()
    {
        if(paused) {
            // Puts this canvas on the display.
            Display.getDisplay(midlet).setCurrent(this);
        }

        paused = false;
        shown = true;
		this.repaint();
    }

    public final void run()
    {
        while(running) {
            // While paused, or while a paint is in progress, the loop only yields.
            if(!paused && !painting) {
				long frameStart = System.currentTimeMillis();
				this.repaint();
				// serviceRepaints waits for paint to finish, so one frame never overlaps the next.
				this.serviceRepaints();

				// Busy-waits with yields until 76 ms have passed since the frame began, which caps
				// frames at about 13 a second.
				while (System.currentTimeMillis() - frameStart < 76L) {
					Thread.yield();
				}
            }

            Thread.yield();
        }

        // Reached only after running is cleared.
        midlet.destroyApp(true);
    }

    public final void paint(Graphics g)
    {
		System.gc();
        // Sets light 0 to level 100 on every frame, so the backlight stays on during play.
        DeviceControl.setLights(0, 100);
        // Marks keys that are down now but were not down last frame. With held 0110 and pressed
        // 0111, newKeys is 0001.
        newKeys = ~heldKeys & pressedKeys;
        heldKeys = pressedKeys;
		// Every drawing method uses this static copy of the paint Graphics.
		graphics = g;
        // painting blocks a nested frame update while this one runs. run() also skips
        // repainting while it is set.
        if(!painting && !paused) {
            painting = true;

            try {
                // frameMillis is the time since the previous frame began. showNotify resets
                // frameStartTime, so the first frame after a pause does not count the pause.
                lastFrameStart = frameStartTime;
                frameStartTime = System.currentTimeMillis();
                frameMillis = (int)(frameStartTime - lastFrameStart);
                // Units add themselves to the display list while the frame runs, so the list
                // starts empty.
                activeCount = 0;
                // screen picks the screen group and phase picks the step within it. setState
                // sets both together.
                if(screen == 3) {
                    // Phases 14 to 17 set up a new game, 71 and 72 load the teams and show the
                    // match-up, 75 picks uniforms, 19 and 20 run the match loader (20 restores a
                    // save), and 23 is the match itself.
                    switch(phase) {
                    case 14:
                        initGameSetup();
                        break;
                    case 15:
                        pickSides();
                        break;
                    case 16:
                        initTeamSelect();
                        break;
                    case 17:
                        handleTeamSelect();
                        break;
                    case 19:
                    case 20:
                        loadMatch();
                        break;
                    case 23:
                        updateFrame();
                        break;
                    case 71:
                        loadTeams();
                        // Phase 72 draws the match-up only while screenDrawn is false.
                        screenDrawn = false;
                        phase = 72;
                        break;
                    case 72:
                        handleMatchUp();
                        break;
                    case 75:
                        handleUniformSelect();
                        break;
                    default:
                        break;
                    }
                } else if(screen == 1) {
                    updateIntro();
                } else if(screen == 2) {
                    updateMenu();
                } else if(screen == 6)
				{
                    // Any key in this mask returns from the version page to the main menu.
                    if(hasKey(4259904))
                    {
                        setState(2, 1);
                    }

					if(!screenDrawn) {
						drawHeader(-1, -1);
						drawSoftKeys(313, -1, false);
						// The version text is string 215 followed by the MIDlet-Version property.
						drawTextLines(new StringBuffer().append(loadString(215, 0)).append(midlet.getAppProperty("MIDlet-Version")).toString(), 64, 65, 2, 1, true);
						screenDrawn = true;
					}
				} else if(screen == 7) {
                    updateHelp();
                }
            } catch (Exception err) 
			{
				// Any exception from a frame handler is swallowed here. The resource range and the
				// ball unit are rebuilt so the next frame can carry on.
				loadTileSet(273, 399);
				Unit.ball = new Unit(0, 8192, 12032, 512, 512, true, true);
				System.gc();
            }
            // lastHeldKeys keeps this frame's held-key snapshot.
            lastHeldKeys = heldKeys;
            // A nonzero releasedKeys discards pending input and is then cleared, so it affects only
            // a single frame.
            if(releasedKeys != 0) {
                pressedKeys = 0;
            }

            releasedKeys = 0;
            painting = false;
        }
    }

    public static final void setState(int newScreen, int newPhase)
    {
		// Sets screen and phase together, and leaves state and previousState alone, since those
		// belong to the match.
		screen = newScreen;
		phase = newPhase;
    }

    public static final void updateIntro()
    {
		System.gc();
        switch (phase) 
		{
			case 0:
			{
				// "/a" is read up to 13306 bytes. The first 326 bytes decode to the splash image
				// and the next 1335 to the title image.
				loadResource("/a", 13306);
				Image image = Image.createImage(resourceBuffer, 0, 326);
				resourceBuffer = null;
				fillScreen(0);
				graphics.drawImage(image, 64, 64, Graphics.HCENTER | Graphics.VCENTER);

				phase = 1;
				// Phase 9 waits three seconds from this time before showing the sound prompt.
				startTime = System.currentTimeMillis();
				if (titleImage == null)
				{
					// The file is read again because resourceBuffer was cleared after the splash
					// image.
					loadResource("/a", 13306);
					titleImage = Image.createImage(resourceBuffer, 326, 1335);
				}
				resourceBuffer = null;
	
				// The tile buffer is dropped whenever the backdrop is loaded, just as ensureBuffer
				// drops the backdrop when it makes the buffer.
				if (backdropPixels == null) {
					bufferImage = null;
					bufferGraphics = null;
					backdropPixels = loadShortTable(1936);
				}
				break;
			}
		case 1 :
			// The string table must exist before any loadString call, including the record store
			// name used below.
			loadResource("/9", 2527);
			stringTable = resourceBuffer;
			resourceBuffer = null;
			// All 16 unit slots start empty.
			sprites = new Unit[16];
			// Tile sets are loaded before the units and animation states that draw from them.
			// runnerMarker draws from set 8.
			loadTileSet(273, 399);
			Unit.ball = new Unit(0, 8192, 12032, 512, 512, true, true);
			loadTileSet(15804, 15868);
			loadTileSet(14409, 14529);
			runnerMarker = newAnimState(8);
			// An existing store goes straight to the sound prompt. On a first run, phase 79
			// creates the records first.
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
			// Nothing is drawn until three seconds after phase 0.
			if (System.currentTimeMillis() - startTime < 3000)
				return;
			
			fillScreen(0);
			// The highlight stripe sits under row selectedItem + 1, with rows 18 pixels apart.
			drawStripes(32, 41 + (selectedItem + 1) * 18, 64, 10, false);

			drawTextLines("^" + loadString(201, 0) + "||" + '~' + loadString(385, 0) + "||" + loadString(389, 0), 64, 64, 2, 1, true);
			drawSoftKeys(-1, 318, false);
			// With two items, stepping back from either one wraps to the other, so this key
			// toggles between them.
			if (hasKey(2359816))
			{
				selectedItem--;
				if (selectedItem < 0)
					selectedItem = 1;
			}
			else if (hasKey(4227136))
			{
				// Row 0 turns sound on.
				soundEnabled = selectedItem == 0;
				selectedItem = 0;
				// Clears the held input, so the confirming press is not seen again by the menu.
				pressedKeys = 0;
				phase = 12;
			}
			break;
		}
		case 12:
			stateTimer = 0;
			// Screen 2 phase 0 is the menu loading screen.
			setState(2, 0);
			// The ball's tile set and unit are built again, the same way paint rebuilds them after
			// a failed frame.
			loadTileSet(273, 399);
			Unit.ball = new Unit(0, 8192, 12032, 512, 512, true, true);
			break;
		case 79:
			// One record is added per frame for four frames. RecordStore numbers them 1 to 4 in
			// the order they are created.
			stateTimer++;
			if (stateTimer <= 4)
			{
				// create the record store's records one per frame
				int size = 130;
				try
				{
					RecordStore rs = RecordStore.openRecordStore(loadString(2093, 0), true);
					switch (stateTimer)
					{
						case 1:
							// Record 1 holds four flag bytes, one for each of records 1 to 4.
							size = 4;
							break;

						case 2:
							// Record 2 holds the options.
							size = 2;
							break;
					}
					try
					{
						// The new record is zero-filled, so every flag starts clear.
						rs.addRecord(new byte[size], 0, size);
					}
					finally
					{
						rs.closeRecordStore();
					}
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				// After the fourth record, the sound prompt follows.
				phase = 9;
				clearKeys();
				selectedItem = 0;
			}
			break;
        }
    }

	public static final void updateMenu()
	{
		// Visible rows for the list phases. Only phase 2 overrides this value.
		int rowCount = 2;
        int choice = 0;
        if(phase == 70) //Quit dialog
		{
            if(!screenDrawn)
			{
                refreshScreen(true);
            }
            // drawSelectDialog returns -1 for back or for row 0, 1 for row 1, and 0 while no
            // answer has been given.
            choice = drawSelectDialog(loadString(371, 0), loadString(325, 0) + loadString(371, 0) + '?', 64, false, true);
            if(choice == -1)	
			{
                screenDrawn = false;
                phase = 2;
            } else if(choice == 1) 
			{
                // Ending the run loop quits the application.
                running = false;
            }
            return;
        }
        if(phase == 0) //Loading screen
		{ 
			if(!screenDrawn)
			{
                graphics.setClip(0, 0, VIEW_W, VIEW_H);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, VIEW_W, VIEW_H);
                drawBackground(0);
				graphics.drawImage(titleImage, 64, 1, Graphics.HCENTER | Graphics.TOP);
				drawText(loadString(1655, 0), 64, 118, 2, 1, graphics);
            }
			System.gc();
            // Each loading step runs on its own frame: step 0 loads the map and sounds, step 1 the
            // tiles and saved options, and after that the banner and prompt run until a key is
            // pressed.
            switch(stateTimer++)
			{
			case 0 :

				loadResource("/c", 10183);
				// mapData skips the first two bytes of "/c". The sounds follow at offset 9820.
				mapData = new byte[9818];
				System.arraycopy(resourceBuffer, 2, mapData, 0, 9818);
				resourceBuffer = null;
				loadSounds();
				// loadSounds must run before playSound, which touches every entry.
				playSound(titleTune);
				break;

            case 1 :
                loadTileSet(7316, 9473);
                byte[] sndCfg;
                // Record 2 is read as two bytes, matching the 2-byte record created second. Byte 0
                // is hints and byte 1 is the ball trail, and each is on only when it equals 1.
                if(isRecordFlagSet(2) && (sndCfg = readRecord(2)) != null)
				{
                    hintsOn = sndCfg[0] == 1;
                    ballTrailOn = sndCfg[1] == 1;
                }
					break;

                default:
                if(stateTimer >= 3 && stateTimer <= 13)
				{
					// bannerY is the sound banner's y position. From its initial 127, frames 3 to 13
					// lift it 22 px to 105, and frames 56 to 69 lower it 28 px to 133, below the
					// 128-pixel screen.
					bannerY -= 2;
                }

                if(stateTimer >= 56 && stateTimer <= 69) {
                    bannerY += 2;
                    screenDrawn = false;
                }

				// The banner is drawn while sound is on, until it has slid off the screen at frame
				// 69.
				if (soundEnabled && stateTimer <= 69)
				{
					// Measures the name with a null Graphics to size the box.
					int iconWidth = drawText(loadString(2109, titleTune), 3, bannerY + 3, 2, 0, null) + 2;
					graphics.setClip(0, 0, VIEW_W, VIEW_H);
					graphics.setColor(0, 0, 200);
					graphics.fillRect(0, bannerY, iconWidth + 4, 21);
					drawText(loadString(2096, titleTune), 3, bannerY + 3, 2, 0, graphics);
					drawText(loadString(2109, titleTune), 2 + iconWidth / 2, bannerY + 11, 2, 1, graphics);
					graphics.setColor(0xffffff);
					graphics.drawRect(1, bannerY + 1, iconWidth + 1, 18);
				}
				
				// Blinks the prompt: 8 frames on, then 8 frames off.
				if (stateTimer % 16 < 8)
				{
					drawText(loadString(1671, 0), 64, 84, 2, 1, graphics);
				}
				// Any key in this mask opens the main menu.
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
			if (titleImage == null)
			{
				loadResource("/a", 13306);
				titleImage = Image.createImage(resourceBuffer, 326, 1335);
				resourceBuffer = null;
			}
			// Seven labels from consecutive strings, starting at offset 36.
			menuItems = new String[7];
			for (int j = 0; j < 7; j++)
				menuItems[j] = loadString(36, j);
			// Restores the position the main menu had when it was left.
			selectedItem = savedSelection[0];
			menuCount = (short)menuItems.length;
			scrollOffset = savedSelection[1];
			menuRow = savedSelection[2];
			screenDrawn = false;
			phase = 2;
			return;
        }
		else if ((phase == 8 || phase == 10 || phase == 2))
		{
			// For phase 2, a visibleRows of 1 is treated as 3. The other list phases keep 2 rows.
			if (phase == 2)
				rowCount = visibleRows == 1 ? 3 : visibleRows;

			if (!screenDrawn)
			{
                refreshScreen(true);
                if (phase == 2)
				{
					drawSoftKeys(-1, 318, false);
                } else {
					drawSoftKeys(313, 318, false);
                }

				graphics.setClip(0, 0, VIEW_W, VIEW_H);
				graphics.drawImage(titleImage, 64, 1, Graphics.HCENTER | Graphics.TOP);

				// Resets the list size, which the pause menu may have changed.
				visibleRows = 3;
				listWidth = 64;
				drawList(null);
            }

			if (screenDrawn)
			{
				stateTimer++;
				// boxIndex runs 0,0,1,1,2,2 over six frames and 3,3,2,2,1,1 over the next six, so
				// the arrows bob by up to 3 pixels. For stateTimer 7, 7 % 6 >> 1 is 0 and 7 / 6 is
				// odd, which gives 3.
				int boxIndex = stateTimer % 6 >> 1;
				if ((stateTimer / 6 & 1) != 0)
				{
					boxIndex = 3 - boxIndex;
				}
				// Repaints the strips above and below the list before the arrows are drawn at
				// their new offset.
				graphics.setClip(0, 54, VIEW_W, 8);
				refreshScreen(false);
				graphics.setClip(0, 65 + (rowCount * 14) + 2 + 2, VIEW_W, 8);
				refreshScreen(false);

				if (phase != 10)
				{
					// Phase 10 shows no arrows.
					drawScrollArrows(64, 63 - boxIndex, 65 + (rowCount * 14) + 2 + boxIndex, rowCount, true);
				}

				if (hasKey(786472))
				{
					// menuRow is the visible row, scrollOffset the first visible item and
					// selectedItem the absolute item, and moves keep selectedItem equal to
					// scrollOffset plus menuRow. Moving up from item 0 wraps to the last item with
					// the window at the bottom.
					menuRow--;
					if (menuRow < 0)
					{
						if (selectedItem > 0)
						{
							scrollOffset--;
						}
						menuRow = 0;
					}
					selectedItem--;
					if (selectedItem < 0)
					{
						selectedItem = menuCount - 1;
						menuRow = (byte) (rowCount - 1);
						scrollOffset = (short)Math.max(0, menuCount - rowCount);
					}
					screenDrawn = false;
				}
				else if (hasKey(3146368))
				{
					// Moving down past the last visible row scrolls while items remain below.
					// Moving past the last item wraps to the top with the window reset.
					menuRow++;
					if (menuRow >= rowCount)
					{
						if (scrollOffset < (menuCount - rowCount))
						{
							scrollOffset++;
						}
						menuRow--;
					}
					selectedItem++;
					if (selectedItem >= menuCount)
					{
						selectedItem = 0;
						scrollOffset = 0;
						menuRow = 0;
					}
					screenDrawn = false;
				}
				else if (hasKey(4489280))
				{
					// The two-item list: row 0 loads the saved game through phase 20, and row 1
					// either asks before starting over (phase 8) or starts a random match.
					if (phase == 8 || phase == 10)
					{
						dialogChoice = 0;
						switch (selectedItem)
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
								screenDrawn = false;
								dialogChoice = 0;
								if (phase == 8)
								{
									phase = 13;
									break;
								}
								startRandomMatch(19);
								break;
						}
					}
					else
					{
						// Saves the list position for when the player comes back.
						savedSelection[0] = (byte)selectedItem;
						savedSelection[1] = (byte)scrollOffset;
						savedSelection[2] = menuRow;
						// The chosen label becomes the title of the next screen.
						titleText = menuItems[selectedItem];
						switch (selectedItem)
						{
							case 0:
								// A quick match uses random teams and no opponents.
								quickMatch = true;
								tournament = false;
								opponents = null;
								startRandomMatch(19);
								break;

							case 1:
								// Drops tile set 3 before a fresh team setup.
								clearTileSet(3);
								System.gc();
								quickMatch = false;
								tournament = false;
								opponents = null;
								// This mode uses record flag 3 and the tournament game uses flag 4.
								// A set flag offers the two-item choice list first.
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
								quickMatch = false;
								tournament = true;
								// Room for five opponents, filled once the teams are chosen.
								opponents = new byte[5];
								tournamentRound = 0;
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
								helpPage = 0;
								screenDrawn = false;
								phase = 1;
								setState(7, 0);
								break;

							case 6:
								dialogChoice = 0;
								screenDrawn = false;
								// Opens the quit dialog.
								phase = 70;
								return;

							case 5:
								screenDrawn = false;
								// Opens the version page.
								setState(6, 0);
								break;
						}
					}
				}
				else if ((hasKey(65536)) && (phase == 8 || phase == 10))
				{
					// Key mask 65536 returns from the two-item list to the main menu.
					screenDrawn = false;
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
					// Two rows, drawn from strings 95 and 91. Phases 8 and 10 handle them like the
					// main list.
					menuItems = new String[2];
					menuItems[0] = loadString(95, 0);
					menuItems[1] = loadString(91, 0);

					selectedItem = 0;
					scrollOffset = 0;
					menuRow = 0;
					menuCount = 2;
					screenDrawn = false;
					// Phase 7 comes from the main menu when a save exists for the chosen mode.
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
					if(!screenDrawn)
					{
						refreshScreen(true);
					}
					// Confirmation before the saved match of this mode is cleared.
					choice = drawSelectDialog(loadString(104, 0), loadString(113, 0), 64, false, true);
					if(choice == 0)
					{
					} else if(choice == 1)
					{
						// Confirming clears the flag for the current mode (4 with tournament,
						// otherwise 3) before a new game. Any answer other than 0 or 1 rebuilds
						// the list through phase 7, and 0 keeps the dialog open.
						int index = tournament ? 4 : 3;
						clearRecordFlags(index, index);
						setState(3, 14);
					} else
					{
						phase = 7;
					}
				}
		}


    public static final void updateHelp() {
        // One mask turns the page forward and the other back. Going past page 0 or page 6 returns
        // to the main menu.
        if (hasKey(5275840)) {
            helpPage++;
            screenDrawn = false;
        } else if (hasKey(589856)) {
            helpPage--;
            screenDrawn = false;
        }
        if (helpPage >= 7 || helpPage < 0) {
            setState(2, 1);
            return;
        }
        if (!screenDrawn) {
            drawHeader(-1, -1);
            drawHelpSoftKeys(0, 6);
            // Page n is the n-th string after offset 612.
            drawTextLines(loadString(612, helpPage), 64, 64, 2, 1, true);
            screenDrawn = true;
        }
    }

    public final void hideNotify() {
        screenDrawn = false;
        redrawScoreboard = true;
        // Any match state outside 28 to 34 is moved to the pause menu, and previousState keeps the
        // interrupted state for resumePlay. This also runs on menu screens, where state is not
        // read.
        if (state < 28 || state > 34) {
            setState(28);
        }
        // Stops both run() and paint.
        paused = true;
    }

    public final void showNotify() {
        if (shown) {
            // Keys pressed while the canvas was hidden are dropped.
            pressedKeys = 0;
            paused = false;
            frameStartTime = System.currentTimeMillis();
        }
        // A dialog starts again on its first row.
        dialogChoice = 0;
    }

    public static final boolean hasKey(int mask) {
        // Any bit of mask counts, so one mask can cover several keys that do the same thing.
        if ((newKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final void clearKeys() {
        // Drops the current and held keys. A key still down is not reported again until it is
        // pressed anew.
        pressedKeys = 0;
        heldKeys = 0;
    }

    public final void keyPressed(int keyCode) {
        int index;
        if ((index = Math.abs(keyCode)) >= keyMap.length) {
            return;
        }
        // Replaces rather than adds, so only the last key pressed is held. Negative codes share
        // the entry of their absolute value.
        pressedKeys = 1 << keyMap[index];
    }

    public final void keyReleased(int keyCode) {
        int index;
        if ((index = Math.abs(keyCode)) >= keyMap.length) {
            return;
        }
        // The key's single bit, from its keyMap entry.
        int bit = 1 << keyMap[index];
        // a held key is cleared right away, any other release is remembered
        if ((heldKeys & bit) != 0) {
            pressedKeys &= ~bit;
        } else {
            releasedKeys |= bit;
        }
    }

    public static final void loadPitchMix() {
        int team = fieldingTeam;
        // fieldingTeam picks the pitcherStats row, whose columns loadTeams fills from the
        // pitcher's packed bits.
        pitcherSide = pitcherStats[team][11];
        animating = true;
        pitchMix[0] = (byte) pitcherStats[team][7];
        pitchMix[1] = (byte) pitcherStats[team][8];
        pitchMix[2] = (byte) pitcherStats[team][9];
        pitchMix[3] = (byte) pitcherStats[team][10];
        // Integer division can leave the shares short of 100. For weights 1, 1, 1 and 0 they are
        // 33, 33, 33 and 0, and the CPU's pick then gives any leftover to the fourth pitch.
        int total = pitchMix[0] + pitchMix[1] + pitchMix[2] + pitchMix[3];
        pitchShares[0] = (byte) (pitchMix[0] * 100 / total);
        pitchShares[1] = (byte) (pitchMix[1] * 100 / total);
        pitchShares[2] = (byte) (pitchMix[2] * 100 / total);
        pitchShares[3] = (byte) (pitchMix[3] * 100 / total);
    }

    public static final void addOut(boolean keepInput) {
        outs++;
        playSound(3);
        if (!keepInput) {
            // callMessage 5 shows the out call on the next updateScene. With keepInput true, as
            // finishAtBat passes on a strikeout, the strikeout call set just before is kept.
            callMessage = 5;
        }
        // Restarts the current state's timer.
        stateTimer = 0;
    }

    public static final void walk() {
        // The batter-runner starts at home plate, the point 308, 563 in pixels.
        batterRunner = new Unit(12, 39424, 72064, 0, 0, true, true);
        int i = 12;
        while (i < 16) {
            // Only runners that forcedOnWalk reports as forced start running.
            if (sprites[i] != null && sprites[i].forcedOnWalk() > 0) {
                sprites[i].state = 1;
                sprites[i].flags = 1;
            }
            i++;
        }
        resetTurn();
        // The turn is reset before slot 10 is hidden.
        sprites[10].visible = false;
    }

    public static final void resetTurn() {
        balls = 0;
        strikes = 0;
        // The count goes back to 0 and the next batter comes up. Slot 8 wraps to 0.
        if (++orderPosition[battingTeam] > 8) {
            orderPosition[battingTeam] = 0;
        }
        Unit.trailCount = 0;
    }

    public static final void placeBatter() {
        sprites[10].loadBatter();
        // Side 1 stands at x 108 pixels (13824 >> 7) with the mirror bit clear; the other side
        // stands at x 20, mirrored. setPosition takes pixels, so posX is shifted down by 7.
        if (sprites[10].side == 1) {
            sprites[10].spriteData[8] &= ~1;
            sprites[10].posX = 13824;
        } else {
            sprites[10].spriteData[8] |= 1;
            sprites[10].posX = 2560;
        }
        setPosition(sprites[10].spriteData, sprites[10].posX >> 7, 112);
        playAnim(sprites[10].spriteData, 1);
    }

    public static final void scoreRun(Unit unit, boolean sweep) {
        teamScores[battingTeam]++;
        inningRuns[inning - 1]++;
        // With sweep, every runner on lane 4 bound for lane 4 scores and is removed, and the one
        // run added above is taken back. Two such runners, the given one included, give +1 +2 -1 =
        // 2.
        if (sweep) {
            int i = 0;
            while (i < 16) {
                if (sprites[i] != null && sprites[i].kind == 12 && sprites[i].lane == 4 && sprites[i].targetLane == 4) {
                    teamScores[battingTeam]++;
                    inningRuns[inning - 1]++;
                    if (Unit.unitCount > 0) {
                        Unit.unitCount--;
                    }
                    removeSprite(sprites[i]);
                }
                i++;
            }
            teamScores[battingTeam]--;
            inningRuns[inning - 1]--;
        }
        // During a home-run trot, no score banner is shown for each runner.
        if (!homeRunTrot) {
            showMessage(new StringBuffer().append(teamNames[0]).append("  ").append(teamScores[0]).append("  -  ").append(teamNames[1]).append("  ").append(teamScores[1]).toString(), 64, 64, 30, false);
        }
        // Passing false only records a pending result. updateScene applies it after the banner.
        checkWalkOff(false);
    }

    public static final void flyOut() {
        // Marks the catch. isSlotFree and the end-of-play check in state 5 read this flag.
        Unit.flyCaught = true;
        resetTurn();
        addOut(false);
        removeBatterRunner();
        int i = 12;
        while (i < 16) {
            // Runners whose currentBase() is 0 get their own lane back as target and are set
            // running.
            if (sprites[i] != null && sprites[i].currentBase() == 0) {
                sprites[i].targetLane = sprites[i].lane;
                sprites[i].state = 1;
                sprites[i].flags = 1;
            }
            i++;
        }
    }

    public static final Unit findClosestRunner(int px, int py) {
        Unit closest = null;
        int bestDist = Integer.MAX_VALUE;
        int i = 12;
        while (i < 16) {
            int dist;
            // squared distance in whole units
            if (sprites[i] != null && (dist = ((px >> 7) - (sprites[i].posX >> 7)) * ((px >> 7) - (sprites[i].posX >> 7)) + ((py >> 7) - (sprites[i].posY >> 7)) * ((py >> 7) - (sprites[i].posY >> 7))) < bestDist) {
                closest = sprites[i];
                bestDist = dist;
            }
            i++;
        }
        return closest;
    }

    public static final Unit findClosestFielder(int px, int py) {
        int bestDist = Integer.MAX_VALUE;
        // Falls back to slot 1 when no fielder qualifies. Fielders with flag 512 are never picked.
        int best = 1;
        int i = 1;
        while (i <= 9) {
            int dist;
            // The same squared-distance test as findClosestRunner, which finds the nearest without
            // a square root.
            if (sprites[i] != null && (sprites[i].flags & 512) == 0 && (dist = ((px >> 7) - (sprites[i].posX >> 7)) * ((px >> 7) - (sprites[i].posX >> 7)) + ((py >> 7) - (sprites[i].posY >> 7)) * ((py >> 7) - (sprites[i].posY >> 7))) < bestDist) {
                bestDist = dist;
                best = i;
            }
            i++;
        }
        return sprites[best];
    }

    public static final void clearControlled() {
        int i = 1;
        while (i <= 9) {
            if (sprites[i] != null) {
                sprites[i].controlled = false;
            }
            i++;
        }
    }

    public static final void setAllRunnersFlag(boolean flag) {
        int i = 12;
        while (i < 16) {
            if (sprites[i] != null) {
                // Passing true also puts every runner in state 3, the state steal() requires.
                // Passing false only clears control.
                if (flag) {
                    sprites[i].state = 3;
                }
                sprites[i].controlled = flag;
            }
            i++;
        }
    }

    public static final int findControlledFielder() {
        int i = 1;
        while (i <= 9) {
            // Returns the first controlled fielder's slot, or 0, which callers read as none.
            if (sprites[i] != null && sprites[i].controlled) {
                return i;
            }
            i++;
        }
        return 0;
    }

    public static final void orderRunners(int value) {
        int i = 12;
        while (i < 16) {
            if (sprites[i] != null) {
                // Every runner gets the same order. handleInput sends 1 or 2.
                sprites[i].giveOrder(value);
            }
            i++;
        }
    }

    public static final void selectFielder() {
        // Setting statusText to 0 makes drawStatusBar rebuild its strip on its next call.
        statusText = 0;
        Unit unit;
        // Ball flag 1 is the flag state 4 copies into ballInAir. While it is set, the fielder
        // nearest the aim point is chosen; otherwise the one nearest the ball.
        if ((sprites[0].flags & 1) != 0) {
            unit = findClosestFielder(Unit.aimX, Unit.aimY);
        } else {
            unit = findClosestFielder(sprites[0].posX, sprites[0].posY);
        }
        // The camera switches to the new fielder only while ball flag 256 is clear.
        if ((sprites[0].flags & 256) == 0) {
            activeActor = unit;
        }
        clearControlled();
        if (Unit.playerFielding) {
            unit.controlled = true;
        }
        unit.aiPhase = 1;
    }

    public static final int countRunners(int zone, boolean byZone) {
        int count = 0;
        int i = 12;
        while (i < 16) {
            // With byZone the runner's currentBase() is compared with zone; without it, the
            // runner's lane.
            if (sprites[i] != null && (byZone && sprites[i].currentBase() == zone || !byZone && sprites[i].lane == zone)) {
                count++;
            }
            i++;
        }
        return count;
    }

    public static final Unit findLeadRunner() {
        Unit best = null;
        int bestLane = 0;
        int i = 12;
        while (i < 16) {
            // Runners with flag 4 set, which returnRunners and the restore give to runners
            // standing on a base, are passed over.
            if (sprites[i] != null && (sprites[i].flags & 4) == 0 && sprites[i].targetLane > bestLane) {
                bestLane = sprites[i].lane;
                best = sprites[i];
            }
            i++;
        }
        return best;
    }

    public static final boolean fielderRunsTo(int lane) {
        int i = 1;
        while (i <= 9) {
            // Reads all nine fielders without a null check, so slots 1 to 9 must be filled.
            if ((sprites[i].flags & 256) != 0 && sprites[i].targetLane == lane) {
                return true;
            }
            i++;
        }
        return false;
    }

    public static final Unit findFielderWithBall() {
        int i = 1;
        while (i <= 9) {
            // Returns null when no fielder holds the ball. drawStatusBar and updateScene use that
            // to choose texts and hints.
            if (sprites[i] != null && sprites[i].hasBall) {
                return sprites[i];
            }
            i++;
        }
        return null;
    }

    public static final int maxBase() {
        int max = 1;
        int i = 12;
        while (i < 16) {
            // lane % 4 + 1 maps lanes 0 to 3 to 1 to 4, and lane 4 back to 1, and the result is
            // never below 1. While a lead runner exists, runners with flag 4 are left out.
            if (sprites[i] != null && sprites[i].lane % 4 + 1 > max) {
                if (findLeadRunner() != null) {
                    if ((sprites[i].flags & 4) == 0) {
                        max = sprites[i].lane % 4 + 1;
                    }
                } else {
                    max = sprites[i].lane % 4 + 1;
                }
            }
            i++;
        }
        return max;
    }

    public static final int findCoveringFielder(int spriteId) {
        if (spriteId > 0) {
            int i = 1;
            while (i <= 9) {
                // Returns the fielder whose coveredBase() equals spriteId.
                if (sprites[i] != null && sprites[i].coveredBase() == spriteId) {
                    return i;
                }
                i++;
            }
        }
        return 0;
    }

    public static final Unit findLastRunner() {
        // Starting below zero lets a sprite with progress 0 win. On ties the lowest slot is kept.
        int best = -1;
        Unit unit = null;
        int i = 12;
        while (i < 16) {
            if (sprites[i] != null && sprites[i].progress > best) {
                best = sprites[i].progress;
                unit = sprites[i];
            }
            i++;
        }
        return unit;
    }

    public static final boolean isSlotFree(int slot) {
        // While Unit.flyCaught is false, every slot reports not free.
        if (Unit.flyCaught) {
            int i = 0;
            while (i < 3) {
                if (baseRunner[i] == slot) {
                    return false;
                }
                i++;
            }
            return true;
        }
        return false;
    }

    public static final void recordRunners() {
        int i = 2;
        while (i >= 0) {
            // Both arrays are cleared first. Each runner under lane 4 then writes its slot at
            // index lane - 1, so a runner on lane 2 fills baseOccupied[1]. baseRunner stays all
            // zero here.
            baseOccupied[i] = 0;
            baseRunner[i] = 0;
            i--;
        }
        int i2 = 12;
        while (i2 < 16) {
            if (sprites[i2] != null && sprites[i2].lane < 4) {
                baseOccupied[sprites[i2].lane - 1] = (byte) sprites[i2].slot;
            }
            i2++;
        }
    }

    public static final void returnRunners() {
        int i = 0;
        while (i < 3) {
            // Puts each recorded runner back on its base, standing, with flags 4.
            if (baseOccupied[i] != 0 && sprites[baseOccupied[i]] != null) {
                sprites[baseOccupied[i]].setLane(i + 1);
                sprites[baseOccupied[i]].flags = 4;
                sprites[baseOccupied[i]].standOnBase();
            }
            i++;
        }
        int i2 = 12;
        while (i2 < 16) {
            // A runner who had reached lane 4 goes back to lane 3.
            if (sprites[i2] != null && sprites[i2].lane == 4) {
                sprites[i2].setLane(3);
                sprites[i2].flags = 4;
                sprites[i2].standOnBase();
            }
            i2++;
        }
        removeBatterRunner();
    }

    public static final int countAhead(Unit unit) {
        int count = 0;
        int i = 12;
        while (i < 16) {
            if (sprites[i] != null) {
                // A sprite with a lower progress always counts. An equal progress counts only when
                // the given unit has order above 0, and the unit never counts itself.
                if (sprites[i].progress < unit.progress) {
                    count++;
                } else if (sprites[i] != unit && sprites[i].progress == unit.progress && unit.order > 0) {
                    count++;
                }
            }
            i++;
        }
        return count;
    }

    public static final void foulBall(boolean stopBall) {
        // strikes climbs freely up to 2, but goes past 2 only when spriteData[5] is 2. For
        // example, 2 becomes 3, which starts a new turn below. Otherwise it stays at 2 and play
        // continues with callMessage 1.
        if (strikes < 2 || sprites[10].spriteData[5] == 2) {
            strikes++;
        }
        setSpritesActive(false);
        // recordRunners must run before returnRunners, which reads what it wrote.
        recordRunners();
        returnRunners();
        // Ball flag 1024 is the dead-ball bit that ends the play in state 5.
        sprites[0].flags = 1024;
        if (stopBall) {
            sprites[0].active = false;
            sprites[0].visible = false;
        }
        ballInAir = false;
        int i = 1;
        while (i <= 9) {
            // Every fielder stops.
            sprites[i].state = 0;
            i++;
        }
        if (strikes > 2) {
            resetTurn();
            addOut(false);
        } else {
            callMessage = 1;
        }
    }

    public static final void homeRun() {
        System.gc();
        homeRunTrot = true;
        int i = 12;
        while (i < 16) {
            if (sprites[i] != null) {
                // homeRunTrot is set before this loop so scoreRun skips its score message for
                // every sprite counted here.
                scoreRun(sprites[i], false);
            }
            i++;
        }
        sprites[0].active = false;
        sprites[0].visible = false;
        ballInAir = false;
        int i2 = 1;
        while (i2 <= 9) {
            sprites[i2].state = 3;
            i2++;
        }
        resetTurn();
        // The camera centres the followed unit for the trot.
        cameraOffsetX = 64;
        cameraOffsetY = 64;
        // State 26 runs the trot and then moves on to the next pitch.
        setState(26);
    }

    public static final void removeBatterRunner() {
        if (batterRunner != null) {
            int i = 12;
            while (i < 16) {
                if (sprites[i] != null && sprites[i] == batterRunner) {
                    if (Unit.unitCount > 0) {
                        Unit.unitCount--;
                    }
                    batterRunner = null;
                    sprites[i] = null;
                    // Only the first slot holding the batter-runner is cleared. If he sits in no
                    // slot from 12 to 15, batterRunner keeps its reference.
                    return;
                }
                i++;
            }
        }
    }

    public static final void clearFielderFocus() {
        int i = 1;
        while (i <= 9) {
            sprites[i].hasBall = false;
            i++;
        }
    }

    public static final void flagOthers(boolean sticky, int except) {
        int i = 1;
        while (i <= 9) {
            // Mask 1152 is bits 128 and 1024. Every fielder other than except with either bit gets
            // state 3 and flags 16, plus 0x8000 when sticky.
            if (except != i && (sprites[i].flags & 1152) != 0) {
                sprites[i].state = 3;
                sprites[i].flags = 16;
                if (sticky) {
                    sprites[i].flags |= 32768;
                }
            }
            i++;
        }
    }

    public static final void clearFlagOthers() {
        int i = 1;
        while (i <= 9) {
            // Clears the sticky bit that flagOthers can add.
            sprites[i].flags &= ~0x8000;
            i++;
        }
    }

    public static final Unit findRunnerOnBase(int base) {
        int i = 12;
        while (i < 16) {
            if (sprites[i] != null && sprites[i].lane == base) {
                return sprites[i];
            }
            i++;
        }
        return null;
    }

    public static final boolean isRunnerStanding(int base) {
        int i = 12;
        while (i < 16) {
            // A runner counts as standing when flag 4 is set.
            if (sprites[i] != null && sprites[i].lane == base && (sprites[i].flags & 4) != 0) {
                return true;
            }
            i++;
        }
        return false;
    }

    public static final void coverBases(boolean reset) {
        // These are fixed-point positions. 39424 >> 7 = 308 and 72064 >> 7 = 563, the same point
        // where walk spawns the batter-runner.
        sprites[3].posX = 51584;
        sprites[3].posY = 59904;
        sprites[4].posX = 39424;
        sprites[4].posY = 47616;
        sprites[5].posX = 27008;
        sprites[5].posY = 59904;
        if (reset) {
            sprites[2].posX = 39424;
            sprites[2].posY = 72064;
        }
    }

    public static final void advanceRunners() {
        int i = 12;
        while (i < 16) {
            // Runners already on lane 4 stay where they are.
            if (sprites[i] != null && sprites[i].lane != 4) {
                sprites[i].targetLane = sprites[i].lane + 1;
                sprites[i].state = 1;
            }
            i++;
        }
    }

    public static final boolean checkWalkOff(boolean apply) {
        int event = 0;
        // inningCount << 1 with the 3 set in pickSides means this can fire only on even innings
        // from 6 onward, and only while the home team leads. Event 41 or 42 records which side
        // that is.
        if (inning >= inningCount << 1 && (inning & 1) == 0 && teamScores[homeTeam] > teamScores[awayTeam]) {
            if (homeTeam == 0) {
                event = 41;
            } else {
                event = 42;
            }
        }
        // With apply the state changes now; otherwise pendingResult keeps it until updateScene
        // applies it.
        if (event > 0) {
            if (apply) {
                changeState(event);
            } else {
                pendingResult = event;
            }
        }
        if (event > 0) {
            return true;
        }
        return false;
    }

    public static final void cycleMenuItem(int back, int forward) {
        // The forward mask moves down the list and the back mask up, each wrapping at the ends.
        if (hasKey(forward)) {
            if (++selectedItem >= menuItems.length) {
                selectedItem = 0;
            }
            screenDrawn = false;
        } else if (hasKey(back)) {
            if (--selectedItem < 0) {
                selectedItem = menuItems.length - 1;
            }
            screenDrawn = false;
        }
    }

    public static final void updateMenuOption() {
        // These masks move between rows; the two below change the selected row's value.
        cycleMenuItem(262152, 2097664);
        if (hasKey(524320)) {
            // Options wrap within each item's own label list, so itemChoices stays within 0 and
            // length - 1.
            if (--itemChoices[selectedItem] < 0) {
                itemChoices[selectedItem] = (byte) (choiceLabels[selectedItem].length - 1);
            }
            screenDrawn = false;
        } else if (hasKey(1048704)) {
            if (++itemChoices[selectedItem] >= choiceLabels[selectedItem].length) {
                itemChoices[selectedItem] = 0;
            }
            screenDrawn = false;
        }
    }

    // The options list: hints and the ball trail, each OFF or ON, as record 2 keeps them.
    public static final void initOptions() {
        titleText = loadString(36, 3);
        menuItems = new String[] {loadString(365, 0), loadString(160, 0)};
        String[] values = {loadString(423, 0), loadString(382, 0)};
        choiceLabels = new String[][] {values, values};
        itemChoices = new byte[] {(byte) (hintsOn ? 1 : 0), (byte) (ballTrailOn ? 1 : 0)};
        selectedItem = 0;
        screenDrawn = false;
        stateTimer = 0;
    }

    // Up/down picks a row and left/right its value; back saves them and returns to the main menu
    // (phase 1 rebuilds it) or, in a match, to the pause menu.
    public static final void updateOptionsMenu() {
        drawHeader(313, -1);
        drawListBox(2, 64, 123, 14, true, false, null);
        updateMenuOption();
        if (hasKey(65536)) {
            // Values are applied and written to record 2 only when leaving the options.
            hintsOn = itemChoices[0] == 1;
            ballTrailOn = itemChoices[1] == 1;
            saveSettings();
            choiceLabels = null;
            menuItems = null;
            screenDrawn = false;
            if (screen == 2) {
                // From the menus, phase 1 rebuilds the main menu. In a match, state 28 is the
                // pause menu, which rebuilds its list because menuItems is now null.
                phase = 1;
            } else {
                state = 28;
            }
        }
    }

    public static final void initGameSetup() {
        // The same tile set that menu loading step 1 loads.
        loadTileSet(7316, 9473);
        menuItems = new String[4];
        choiceLabels = new String[4][];
        itemChoices = new byte[4];
        titleText = loadString(0, 0);
        screenDrawn = false;
        selectedItem = 0;
        phase = 15;
    }

    public static final void pickSides() {
        int pick;
        // nextInt() % 2 yields -1, 0 or 1, and abs folds that to 0 or 1. The same pick sets
        // playerBatting and homeTeam, and awayTeam is always the other side.
        playerBatting = (pick = Math.abs(random.nextInt() % 2)) != 0;
        homeTeam = pick;
        awayTeam = homeTeam == 1 ? 0 : 1;
        fieldingTeam = homeTeam;
        battingTeam = awayTeam;
        inningCount = 3;
        screenDrawn = false;
        phase = 16;
    }

    public static final void initTeamSelect() {
        titleText = loadString(13, 0);
        if (opponents != null) {
            // With opponents present only one option slot exists, so teamStyles[1] is left
            // untouched.
            itemChoices = new byte[1];
        } else {
            itemChoices = new byte[2];
        }
        menuItems = new String[] { loadString(1679, 0), loadString(1687, 0) };
        // Thirty team names from consecutive strings starting at 2129, indexed like selectedTeams.
        choiceLabels = new String[1][30];
        for (byte index = 0; index < 30; index++) {
            choiceLabels[0][index] = loadString(2129, index);
        }
        // Slot 0 starts on team 4, the same as the default in selectedTeams.
        itemChoices[0] = 4;
        // teamDefaultStyles must hold at least 25 entries when the second slot is used.
        teamStyles[0] = teamDefaultStyles[itemChoices[0]];
        if (opponents == null) {
            itemChoices[1] = 24;
            teamStyles[1] = teamDefaultStyles[itemChoices[1]];
            if (homeTeam == 0) {
                // The side picked in pickSides gets its team choice moved up by one.
                teamStyles[0]++;
            } else {
                teamStyles[1]++;
            }
        }
        // Looping animation 1 of set 3.
        uniformAnim = newAnimState(3);
        queueAnim(uniformAnim, 1, true);
        selectedItem = 0;
        screenDrawn = false;
        phase = 17;
    }

    public static final void handleTeamSelect() {
      int yOffset = 0;
      if (itemChoices.length == 1)
      {
        // A single slot is moved down 30 pixels so it sits near the middle.
        yOffset += 30;
      }
      // Static parts are drawn only when screenDrawn is false. The labels and arrows below are
      // redrawn every frame because the arrows animate.
      if (!screenDrawn)
      {
        drawHeader(313, 308);

        for (int i = 0; i < itemChoices.length; i++)
        {
          if (i > 0)
          {
            drawText(loadString(1692, 0), 64, 66 - 4, 2, 1, graphics);
          }
          // Slots are 54 pixels apart. Each shows its label from menuItems, string 28 and the
          // team's rating from teamRatings.
          drawText(menuItems[i], 64, 35 + 54 * i - 8 - 2 + yOffset, 2, 1, graphics);

          int offset = 10;
          drawTextLines(new StringBuffer().append(loadString(28, 0)).append("|").toString(), 64 - 10, 35 + 54 * i + offset + yOffset, 2, 1, false);
          drawText(new StringBuffer().append("").append(teamRatings[itemChoices[i]]).toString(), 64 + 20, 35 + 54 * i + 10 + yOffset, 0, 0, graphics);
        }
        screenDrawn = true;
      }
      // Arrows bounce around the team name of the selected slot.
      drawSelectionArrows(choiceLabels[0][itemChoices[selectedItem]], 64 - 1, 35 + 54 * selectedItem + 1 + yOffset, 4, 4, 0xFFFFFF, 0xA00201, true, true, true);

      for (int i = 0; i < itemChoices.length; i++)
      {
        drawText(choiceLabels[0][itemChoices[i]], 64, 35 + 54 * i + yOffset, 2, 1, graphics);
      }

      boolean right = hasKey(3146368);
      boolean left  = hasKey(786472);
      if (right || left)
      {
        if (right)
        {
          itemChoices[selectedItem]++;
          // Team indices wrap in both directions over choiceLabels[0].
          if (itemChoices[selectedItem] >= choiceLabels[0].length)
          {
            itemChoices[selectedItem] = 0;
          }
        }
        else
        {
          itemChoices[selectedItem]--;
          if (itemChoices[selectedItem] < 0)
          {
            itemChoices[selectedItem] = (byte)(choiceLabels[0].length - 1);
          }
        }
        // Changing team resets that slot's style to the team's default.
        teamStyles[selectedItem] = teamDefaultStyles[itemChoices[selectedItem]];
        screenDrawn = false;
      }
      else if (hasKey(4227136))
      {
        saveSelection();
        // In a tournament, confirm draws the opponents and goes straight to phase 71.
        // Without it, the first confirm moves to the second slot and the second confirm goes to
        // phase 75.
        if (opponents != null)
        {
          drawText(loadString(1745, 0), 64, 100, 2, 1, graphics);
          // Marks the team indices already taken. The player's team is marked first.
          boolean[] used = new boolean[30];
          used[selectedTeams[0]] = true;

          // Pick five distinct opponents, never the player's own team
          for (int i = 0; i < 5; i++)
          {
            // random.nextInt() can be negative, so Math.abs of the remainder keeps each pick in
            // 0..29, which matches the size of used. A repeat is undone by i-- and redrawn. With
            // 30 teams and only 6 marked, the loop always finishes, but opponents must hold at
            // least 5 entries.
            opponents[i] = (byte) Math.abs(random.nextInt() % 30);
            if (!used[opponents[i]])
            {
              used[opponents[i]] = true;
            }
            else
            {
              i--;
            }
          }
          // The first opponent is played in round 0. endMatch takes the next one each round.
          selectedTeams[1] = opponents[0];
          stateTimer = 0;
          teamStyles[0] = teamDefaultStyles[selectedTeams[0]];
          teamStyles[1] = teamDefaultStyles[selectedTeams[1]];

          // homeTeam decides which side gets the +1 style. handleUniformSelect reads a style's
          // parity to choose between its two labels.
          if (homeTeam == 0)
          {
            teamStyles[0] += 1;
          }
          else
          {
            teamStyles[1] += 1;
          }
          // Phase 71 loads the teams and shows the match-up.
          phase = 71;
        }
        else if (selectedItem == 0)
        {
          selectedItem = 1;
        }
        else
        {
          phase = 75;
        }
        screenDrawn = false;
      }
      else if (hasKey(65536))
      {
        // Back from the first slot saves the pick and returns to the main menu. From the second
        // slot it goes back to the first.
        if (selectedItem == 0)
        {
          saveSelection();
          phase = 1;
          screen = 2;
        }
        else
        {
          selectedItem = 0;
        }
        screenDrawn = false;
      }
    }

    public static final void saveSelection() {
      // Team 0 is always taken from the first slot.
      selectedTeams[0] = itemChoices[0];
      // Without opponents the second team comes from the menu. With it, that slot is filled by the
      // random pick instead.
      if (opponents == null)
      {
        selectedTeams[1] = itemChoices[1];
      }
    }

    public static final void handleUniformSelect() {
      boolean confirmed;
      // A confirm forces one redraw, so the loading text below replaces the prompt.
      if (confirmed = hasKey(4227136))
      {
        screenDrawn = false;
      }
      if (!screenDrawn)
      {
        drawHeader(313, 308);

        for (int i = 0; i < 2; i++)
        {
          drawText(menuItems[i],                             31 + 66 * i, 52, 2, 1, graphics);
          // Even styles show string 1695 and odd styles string 1700.
          drawText(teamStyles[i] % 2 == 0 ? loadString(1695, 0) : loadString(1700, 0), 31 + 66 * i, 79, 2, 1, graphics);
        }
        screenDrawn = true;
      }
      int xPos = 0;
      graphics.setColor(8820138);
      graphics.fillRect(0, 20, VIEW_W, 30);

      for (int i = 0; i < 2; i++)
      {
        // Set 3 draws each uniform with that team's style row.
        paletteIndex[3] = teamStyles[i];
        setPosition(uniformAnim, i == 0 ? 30 : 97, 40);
        drawAnim(uniformAnim, graphics);
        if (i == 0)
        {
          // drawAnim adds one tick per call, so taking one back after the first of the two draws
          // makes the animation advance once per frame instead of twice.
          uniformAnim[4]--;
        }
        drawText(choiceLabels[0][itemChoices[i]], xPos + 31, 62, 2, 1, graphics);
        xPos += 66;
      }
      drawText(loadString(1692, 0), 64, 52, 2, 1, graphics);
      if (confirmed)
      {
        drawText(loadString(1745, 0), 64, 100, 2, 1, graphics);
      }
      else
      {
        drawSelectionArrows(loadString(1705, 0), 64 - 1, 101, 4, 4, 0xFFFFFF, 0xA00201, true, true, true);
        drawText(loadString(1705, 0), 64, 100, 2, 1, graphics);
      }
      // Step through the four odd/even combinations of both teams' styles
      if (hasKey(524320))
      {
        // Left steps (4,6) to (4,7), then (5,6), then (5,7), then back to (4,6), a cycle of all
        // four parity pairs.
        if (teamStyles[0] % 2 == teamStyles[1] % 2)
        {
          if (teamStyles[0] % 2 == 0)
          {
            teamStyles[1] += 1;
          }
          else
          {
            teamStyles[0] -= 1;
            teamStyles[1] -= 1;
          }
        }
        else if (teamStyles[0] % 2 == 0)
        {
          teamStyles[0] += 1;
          teamStyles[1] -= 1;
        }
        else
        {
          teamStyles[1] += 1;
        }
        screenDrawn = false;
      }
      else if (hasKey(1048704))
      {
        // Right walks the same four pairs in reverse: (4,6) to (5,7), then (5,6), then (4,7).
        if (teamStyles[0] % 2 == teamStyles[1] % 2)
        {
          if (teamStyles[0] % 2 == 0)
          {
            teamStyles[0] += 1;
            teamStyles[1] += 1;
          }
          else
          {
            teamStyles[1] -= 1;
          }
        }
        else if (teamStyles[0] % 2 == 0)
        {
          teamStyles[1] -= 1;
        }
        else
        {
          teamStyles[0] -= 1;
          teamStyles[1] += 1;
        }
        screenDrawn = false;
      }
      else if (confirmed)
      {
        stateTimer = 0;
        selectedItem = 0;
        screenDrawn = false;
        // Phase 71 loads the teams and shows the match-up.
        phase = 71;
      }
      else if (hasKey(65536))
      {
        screenDrawn = false;
        // Back returns to the team choice.
        phase = 17;
      }
    }

    public static final void drawListBox(int x, int centerY, int width, int rowHeight, boolean showValues, boolean hasTitle, String title) {
      // totalHeight is rows plus 4 pixels of padding, centred on centerY. Example: 4 rows of 14
      // give 60, so top = centerY - 30.
      int totalHeight = menuItems.length * rowHeight + 4;
      int top = centerY - (totalHeight >> 1);
      if (!screenDrawn)
      {
        String names  = "";
        String values = "";
        for (int i = 0; i < menuItems.length; i++)
        {
          if (showValues)
          {
            values += choiceLabels[i][itemChoices[i]] + "|";
          }
          names += menuItems[i] + "|";
        }
        if (title != null)
        {
          totalHeight += rowHeight + 4;
          top -= rowHeight >> 1;
        }
        if (hasTitle)
        {
          // hasTitle and the non-title branch differ only in the header height passed to
          // drawPanel.
          drawPanel(x, top, width, totalHeight, 13224904, 0, true, 0, true, title);
        }
        else
        {
          drawPanel(x, top, width, totalHeight, 13224904, 0, true, rowHeight + 2, true, title);
        }
        if (title != null)
        {
          top += rowHeight + 3;
        }
        top += 4;

        // The highlight sits under the selected row, with stripes rowHeight - 1 pixels apart.
        drawStripes(x + 1, top + selectedItem * (rowHeight - 1) + 2, width - 4, rowHeight + 1, false);
        // lineHeight is raised only while the list text is drawn and must be lowered again
        // afterwards.
        lineHeight += 1;
        if (showValues)
        {
          drawText(names, x + 12, top + 3, 2, 0, graphics);
          // The values start 90 pixels right of x, in a second column.
          drawText(values, x + 4 + 82 + 4, top + 3, 2, 0, graphics);
        }
        else
        {
          drawTextLines(names, 64, top + 3, 2, 1, false);
        }
        lineHeight -= 1;
        screenDrawn = true;
      }
      else if (showValues && title != null)
      {
        // When the list was already drawn, top is moved to where the rows start, so the arrows
        // below land on the selected value.
        top += (rowHeight >> 1) + 8;
      }
      else
      {
        top += 4;
      }
      if (showValues)
      {
        drawSelectionArrows(choiceLabels[selectedItem][itemChoices[selectedItem]], x + 3 + 82 + 4, top + 4 + selectedItem * (rowHeight - 1), 4, 4, 0xFFFFFF, 0xA00201, true, false, false);
      }
    }

    // Draws pulsing arrows on both sides of a highlighted label
    public static final void drawSelectionArrows(String s, int x, int y, int padding, int arrowSize, int textColor, int outlineColor, boolean blink, boolean showArrows, boolean centered) {
      if (blink && showArrows)
      {
        // Repaints the strip behind the arrows with the header bar fill.
        graphics.setClip(0, y - 1, VIEW_W, (arrowSize << 1) + 1);
        drawHeaderBar();
      }
      graphics.setClip(0, 0, VIEW_W, VIEW_H);
      // Measures the label without drawing it.
      int width = drawText(s, 0, 0, 0, 0, null);
      // offset runs 0,0,1,1,2,2,3,3 over eight frames, then 4,4,3,3,2,2,1,1, so the arrows move in
      // and out by up to 4 pixels.
      int offset = (stateTimer % 8) >> 1;
      if ((stateTimer >> 3 & 1) != 0)
      {
        offset = 4 - offset;
      }
      int halfPadding = padding >> 1;
      if (centered)
      {
        x -= width >> 1;
      }
      int textX = x - halfPadding;
      // Stripe pads beside the label are drawn only when there are no arrows and blinking is on.
      if (outlineColor != -1 && !showArrows && blink)
      {
        drawStripes(textX - arrowSize - 6, y - 2, arrowSize + 6, (arrowSize << 1) + 2, true);
        drawStripes(textX + width + (halfPadding << 1), y - 2, arrowSize + 6, (arrowSize << 1) + 2, true);
      }
      int arrowX = textX - offset;
      // A left arrow fan (stepX 1) and a right arrow fan (stepX -1), each 4 lines, pushed apart by
      // twice the offset.
      drawLineFan(graphics, arrowX - arrowSize, y + 2, 0, 1, 4, textColor, 0);
      drawLineFan(graphics, arrowX + (width + (halfPadding << 1) + (offset << 1)) + arrowSize + 1, y + 2, 0, -1, 4, textColor, 0);
      // Advances the shared stateTimer, so a screen that draws these arrows also moves that
      // counter on each call.
      stateTimer += 1;
    }

    public static final void drawHeaderBar() {
      // Paints the frame every menu screen uses: bars at the top and bottom and the body colour
      // between them.
      graphics.setColor(0xFD9F44);
      graphics.fillRect(0, 0, VIEW_W, 7);
      graphics.fillRect(0, VIEW_H - 10, VIEW_W, 10);

      graphics.setColor(0xD82F00);
      graphics.fillRect(0, 7, VIEW_W, 3);
      graphics.fillRect(23 + 4, 1, 101, 6);
      drawLineFan(graphics, 21, 6, 0, 1, 6, 0xD82F00, 0xD82F00);
      graphics.drawLine(0, VIEW_H - 10, VIEW_W, VIEW_H - 10);

      graphics.setColor(8820138);
      graphics.fillRect(0, 10, VIEW_W, VIEW_H - 10 - 10);
    }

    public static final void drawHeader(int leftSoftKey, int rightSoftKey) {
      if (!screenDrawn)
      {
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        drawHeaderBar();
        // The title is right-aligned 3 pixels from the right edge.
        drawText(titleText, VIEW_W - 3, 2, 2, 2, graphics);

        drawSoftKeys(leftSoftKey, rightSoftKey, false);
      }
    }

    public static final void drawSoftKeys(int leftSoftKey, int rightSoftKey, boolean full) {
      // full also repaints the bar behind the labels.
      if (full)
      {
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        graphics.setColor(13224904);
        graphics.fillRect(0, VIEW_H - 10 + 1, VIEW_W, 9);
        graphics.setColor(12458752);
        graphics.fillRect(0, VIEW_H - 10, VIEW_W, 1);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(0, VIEW_H - 10 + 1 - 2, VIEW_W, VIEW_H - 10 + 1 - 2);
      }
      if (leftSoftKey != -1)
      {
        // The first id is drawn right-aligned in the right corner and the second left-aligned in
        // the left corner. A value of -1 leaves that corner empty.
        drawText(loadString(leftSoftKey, 0), VIEW_W - 2, VIEW_H - 8, 2, 2, graphics);
      }
      if (rightSoftKey != -1)
      {
        drawText(loadString(rightSoftKey, 0), 2, VIEW_H - 8, 2, 0, graphics);
      }
    }

    public static final void handleMatchUp() {
      if (!screenDrawn)
      {
        drawHeader(313, 318);
        drawText(loadString(1720, 0), 64, 41, 2, 1, graphics);
        drawText("^VS", 64, 55, 2, 1, graphics);
        // The two pitcher names, from slot 8 of each team, flank the "VS" line.
        drawPitcherName(awayTeam, 32, 55, 1);
        drawPitcherName(homeTeam, 96, 55, 1);
        graphics.setClip(0, 73, VIEW_W, 40);
        drawHeaderBar();
      }
      if (hasKey(65536))
      {
        // Back drops the loaded teams and returns to the team choice.
        releaseMatch();
        phase = 16;
      }
      else if (hasKey(4227136))
      {
        // Frees the menu data before the match loads.
        menuItems = null;

        choiceLabels = null;

        itemChoices = null;

        titleText = null;

        uniformAnim = null;
        phase = 19;
      }
    }

    public static final void drawProgressBar(int y, int duration) {
      if (stateTimer <= duration)
      {
        int currentFrame;
        if ((currentFrame = stateTimer + 1) < 0)
        {
          currentFrame = 0;
        }
        String s = loadString(1745, 0);
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        graphics.setColor(8690844);
        graphics.drawRect(33, y, 61, 3);
        drawText(s, 64, y - 7, 2, 1, graphics);

        // barWidth grows with stateTimer. With duration 9 and stateTimer 4 it is 29 * 5 / 9 = 16,
        // drawn 16 pixels left and 17 right of x 63, on two lines.
        int barWidth = 29 * currentFrame / duration;
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        y += 1;
        graphics.setColor(0xFFBD73);
        graphics.drawLine(63, y, 63 - barWidth, y);
        graphics.drawLine(63, y, 63 + barWidth + 1, y);
        y += 1;
        graphics.setColor(0xFF6B31);
        graphics.drawLine(63, y, 63 - barWidth, y);
        graphics.drawLine(63, y, 63 + barWidth + 1, y);
      }
    }

    public static final void clearLists() {
      // Frees the list labels and the title image before a match. The menus reload the image when
      // they find it null.
      menuItems = null;
      titleImage = null;
    }

    public static final void drawPanel(int x, int y, int w, int h, int fillColor, int borderColor, boolean vertical, int headerHeight, boolean hasHeader, String title) {
      graphics.setClip(0, 0, VIEW_W, VIEW_H);
      if (hasHeader)
      {
        graphics.setColor(borderColor);
        // hasHeader adds a second border offset by one pixel. A title fills a 13-pixel bar and is
        // centred at x 64.
        graphics.drawRoundRect(x + 1, y + 1, w, h, 2, 2);
      }
      graphics.setColor(fillColor);
      if (vertical)
      {
        graphics.fillRect(x + 1, y + 1, w - 1, h - 1);
      }
      else
      {
        graphics.fillRect(x + 1, y + 1, w - 1, h - 2);
      }
      graphics.setColor(borderColor);
      graphics.drawRoundRect(x, y, w, h, 2, 2);
      if (title != null)
      {
        graphics.setColor(0xFD9F44);
        graphics.fillRect(x + 1, y + 1, w - 1, 13);
        drawText(title, 64, y + 4, 2, 1, graphics);
      }
    }

    public static final void drawStripes(int x, int y, int length, int count, boolean vertical) {
      int xOffset = 0;
      // At most nine rows, one per palette colour.
      int i = Math.min(count, palette.length);
      for (int s = 0; s < i; s++)
      {
        graphics.setColor(palette[s]);
        if (vertical)
        {
          graphics.drawLine(x, y + s, x + length, y + s);
        }
        else
        {
          // stripeInsets insets each row's left end, and xOffset trims the right end every other
          // row, which slants the stripe's edges.
          graphics.drawLine(x + stripeInsets[s], y + s, x + length - xOffset, y + s);
        }
        if ((s & 1) == 0)
        {
          xOffset += 1;
        }
      }
      if (!vertical)
      {
        // A closing diagonal at the right end.
        graphics.drawLine(x + length - 5, y + i - 1, x + length, y);
      }
    }

    public static final void drawList(String title) {
      // Centred horizontally by listWidth. Without a title the box starts at y 65, under the title
      // image.
      int x = (VIEW_W - listWidth) / 2;
      int currentY = 64 + 1;
      if (title == null)
      {
        drawFramedRect(x, currentY, listWidth, 14 * Math.min(visibleRows, menuItems.length), 16777215, 0, 13224904);
      }
      else
      {
        int h = 14 * Math.min(visibleRows, menuItems.length) + 14 + 4;
        // With a title, the whole panel is centred on y 64.
        currentY = 64 - (h >> 1) - 1;
        drawPanel(x, currentY, listWidth, h, 13224904, 0, true, 0, true, title);
        currentY += 14 + 4;
        scrollOffset = 0;
      }
      // At most visibleRows rows are shown, starting at scrollOffset. menuItems must hold at least
      // scrollOffset plus that many rows.
      for (int i = scrollOffset; i < scrollOffset + Math.min(visibleRows, menuItems.length); i++)
      {
        if (i == selectedItem)
        {
          // selectedItem is an absolute item index, so the highlight appears only when that item
          // is inside the visible window.
          drawStripes((VIEW_W - listWidth >> 1) - 1, currentY + 2, listWidth, 14, false);
        }
        drawText(menuItems[i], 64, currentY + 3, 2, 1, graphics);

        currentY += 14;
      }
      screenDrawn = true;
    }

    public static final void drawHelpSoftKeys(int spinnerIndex, int activeIndex) {
      // The first page, spinnerIndex, and the last, activeIndex, each get their own soft key
      // labels.
      if (helpPage == spinnerIndex)
      {
        drawSoftKeys(313, 308, false);
      }
      else if (helpPage == activeIndex)
      {
        drawSoftKeys(299, 392, false);
      }
      else
      {
        drawSoftKeys(299, 308, false);
      }
    }

    public static final void startRandomMatch(int nextPhase) {
      // Two different random teams are drawn, retrying until they differ. playerBatting is set
      // before entering state 3.
      selectedTeams[0] = (byte) Math.abs(random.nextInt() % 30);

      do
      {
        selectedTeams[1] = (byte)Math.abs(random.nextInt() % 30);
      }
      while (selectedTeams[1] == selectedTeams[0]);

      battingTeam = 0;
      playerBatting = true;
      fieldingTeam = 1;
      // Team 0, the player's, gets its default style plus one, the same bump the team screen gives
      // the side picked there.
      teamStyles[0] = (byte)(teamDefaultStyles[selectedTeams[0]] + 1);
      teamStyles[1] = teamDefaultStyles[selectedTeams[1]];

      // The player bats first, as the away team.
      homeTeam = fieldingTeam;
      awayTeam = battingTeam;
      inningCount = 3;
      clearLists();
      stateTimer = 0;
      selectedItem = 0;
      // A nextPhase of 19 is the match loader.
      setState(3, nextPhase);
    }

    public static final int getOrdinalIndex(int n) {
      // Returns a frame of sprite set 8: 3 for numbers ending in 1, 4 for 2, 5 for 3, and 6 for
      // everything else, including 11 to 13. So 21 gives 3 and 12 gives 6.
      if (n >= 11 && n <= 13)
      {
        return 6;
      }

      if (n % 10 > 0 && n % 10 < 4)
      {
        switch (n % 10)
        {
        case 1:
          return 3;
        case 2:
          return 4;
        default:
          return 5;
        }
      }
      return 6;
    }

    public static final void drawInning(int x, int y, boolean showTopBracket) {
      // inning counts half-innings from 1, so inningNumber is (inning + 1) / 2; halves 5 and 6
      // both show 3.
      int inningNumber = inning + 1 >> 1;
      String inningText = new StringBuffer().append(" OF ").append(inningNumber).append("     INNING").toString();

      // Odd halves use string 1784, or a fan widening downward from y. Even halves use string
      // 1791, or a fan widening upward from y + 7.
      if ((inning & 1) != 0)
      {
        if (showTopBracket)
        {
          graphics.setClip(0, 0, VIEW_W, VIEW_H);
          drawLineFan(graphics, x + 3 + 2, y, 1, 0, 7, 16777215, 0);
          drawText(new StringBuffer().append("").append(inningNumber).toString(), x + 12 + 2, y, 2, 0, graphics);
        }
        else
        {
          drawText(new StringBuffer().append(loadString(1784, 0)).append(inningText).toString(), x, y, 2, 1, graphics);
          // The ordinal frame is drawn just after the number.
          drawSprite(8, getOrdinalIndex(inningNumber), 64 + 7, y, 0, graphics);
        }
      }
      else if (showTopBracket)
      {
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        drawLineFan(graphics, x + 3 + 2, y + 7, -1, 0, 7, 16777215, 0);
        drawText(new StringBuffer().append("").append(inningNumber).toString(), x + 12 + 2, y, 2, 0, graphics);
      }
      else
      {
        drawText(new StringBuffer().append(loadString(1791, 0)).append(inningText).toString(), x, y, 2, 1, graphics);
        drawSprite(8, getOrdinalIndex(inningNumber), 64 - 2, y, 0, graphics);
      }
    }

    public static final void drawScoreboard() {
      // A framed box across the top, then coloured cells for the inning, the score and the count.
      drawFramedRect(0, 1, 127, 14, 10066329, 16777215, 255);
      graphics.setClip(0, 0, VIEW_W, VIEW_H);
      graphics.setColor(15696970);
      graphics.fillRect(2, 3, 24, 5);
      graphics.setColor(16766579);
      graphics.fillRect(2, 3 + 5, 24, 6);
      graphics.setColor(11356746);
      graphics.fillRect(27, 3, 60, 5);
      graphics.setColor(16745546);
      graphics.fillRect(27, 3 + 5, 60, 6);
      graphics.setColor(11382189);
      graphics.fillRect(88, 3, 38, 5);
      graphics.setColor(14608334);
      graphics.fillRect(88, 3 + 5, 38, 6);
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(26, 3, 1, 11);
      graphics.fillRect(87, 3, 1, 11);
      // textStyle and spaceWidth are shared state. They are reset to -1 and 3 at the end, which
      // are their initial values.
      textStyle = -1;
      spaceWidth = 1;
      // Three strikes show zero balls, and the strikes show modulo 3, so 3 also reads as 0.
      drawText(new StringBuffer().append("B").append(strikes == 3 ? 0 : balls).toString(), 88 + 3, 5, 2, 0, graphics);
      drawText(new StringBuffer().append("S").append(strikes % 3).toString(), 88 + 14, 5, 2, 0, graphics);
      drawText(new StringBuffer().append("O").append(outs).toString(), 88 + 25, 5, 2, 0, graphics);
      drawInning(4, 5, true);

      // The team line is forced into style 0.
      textStyle = 0;
      drawText(new StringBuffer().append(teamShortNames[0]).append(" ").append(teamScores[0]).append("   ").append(teamShortNames[1]).append(" ").append(teamScores[1]).toString(), 57, 5, 2, 1, graphics);
      textStyle = -1;
      spaceWidth = 3;
    }

	public static final void drawPitchingPanel(int x, int y)
	{
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
		drawFramedRect(x, y, 0x3a, 0x13, 0xFFFFFF, 0xC9CBC8, 0xC9CBC8);
		drawText("^PITCHING:", x + 1 + 1, y + 2, 2, 0, graphics);
		drawPitcherName(fieldingTeam, x + 1 + 1, y + 0xb, 0);
	}

	public static final void drawPitcherName(int team, int x, int y, int anchor)
	{
		// Slot 8 of each team, the player whose bits loadTeams also unpacks into pitcherStats.
		drawText(playerNames[team * 9 + 8], x, y, 2, anchor, graphics);
	}

	// Two-tone rounded banner centred around the text width
	public static final void drawTitleBanner(String text, int x, int y)
	{
		y += 3;
		// The box is the text width plus 15 and starts at 56 minus half the text width, so it sits
		// around x 64, where the text is centred. For a 40-pixel text it spans 36 to 91.
		int w = 15 + drawText(text, 0, 0, 0, 0, null);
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
		// sprites[0].state holds the chosen pitch, 1 to 4, set by the keys in state 22.
		int direction = sprites[0].state;
		// In state 22 stateTimer runs 0 to 4, so bob runs 0, 1, 2, 1, 0 pixels.
		int bob = stateTimer > 2 ? 4 - stateTimer : stateTimer;
		int arrowX = x + 4 - 1;
		int arrowY = y - 8 - 3 - 4;
		drawLineFan(graphics, arrowX, direction == 1 ? arrowY - bob : arrowY, 1, 0, 5, 0xFFFFFF, 0);
		arrowY += 37;
		drawLineFan(graphics, arrowX, direction == 4 ? arrowY + bob : arrowY, -1, 0, 5, 0xFFFFFF, 0);
		int sideX = x - 12 - 2 - 5;
		int sideY = y + 4;
		drawLineFan(graphics, direction == 3 ? sideX - bob : sideX, sideY, 0, 1, 5, 0xFFFFFF, 0);
		sideX += 45;
		drawLineFan(graphics, direction == 2 ? sideX + bob : sideX, sideY, 0, -1, 5, 0xFFFFFF, 0);
		lineHeight = 9;
		spaceWidth = 0xf;
		// Spaces are widened to 15 only while the zone's label lines are drawn.
		drawTextLines(loadString(1795, 0), x + 3 + 1, y - 8, 2, 1, false);
		lineHeight = 9;
		spaceWidth = 3;
		int ballX = x + 2 - 1;
		int ballY = y + 2 - 1;
		// The ball icon, clipped to 6x6.
		graphics.setClip(ballX, ballY, 6, 6);
		drawSprite(5, 6, ballX, ballY, 0, graphics);
	}

	public static final void drawPitchTarget(int x, int y, int w, int h, boolean accepted)
	{
		// Mirrored when the batter's side is 0: x 2 with width 46 becomes 127 - 2 - 46 = 79.
		if(sprites[10].side == 0)
			x = 0x7f - x - w;
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
		graphics.setColor(0xFFFFFF);
		drawFramedRect(x, y, w, h, 0xFFFFFF, 0xC9CBC8, 0xC9CBC8);
		spaceWidth = 2;
		if(accepted)
		{
			x += 2;
			int textY = y + 1 + 1;
			drawText(loadString(1807, 0), x, textY, 2, 0, graphics);
			drawText(loadString(1826, 0), x + 7, textY, 2, 0, graphics);
		} else
		{
			spaceWidth = 1;
			drawTextLines("SELECT|TARGET|^5 ~: PITCH", x + (w + 1 >> 1), y + 1 + 1, 2, 1, false);
		}
		spaceWidth = 3;
	}

	public static final void drawBattingPanel(int x, int y)
	{
		drawFramedRect(x, y, 0x41, 0x12, 0xFFFFFF, 0xC9CBC8, 0xC9CBC8);
		drawText("^BATTING:", x + 1 + 1, y + 2, 2, 0, graphics);
		lineHeight = 8;
		// The player index is team * 9 + slotIndex. The number shown is rowIndex + 1.
		int player = battingTeam * 9 + sprites[10].slotIndex;
		drawText(new StringBuffer().append("").append(sprites[10].rowIndex + 1).append(". ").append(playerNames[player]).toString(), x + 1 + 1, y + 0xb - 1, 2, 0, graphics);
		lineHeight = 9;
	}

	public static final void drawFramedRect(int x, int y, int w, int h, int border, int fill1, int fill2)
	{
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
		graphics.setColor(border);
		graphics.drawRoundRect(x, y, w, h, 2, 2);
		// Different fills give an inner ring in fill1 and a body in fill2. Equal fills give a
		// plain body.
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

	public static final void drawLineScore(int x, int y)
	{
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
		graphics.setColor(0xFFFFFF);
		// Four 12x24 cells split by a line at y + 12. The top row is the away team and the bottom
		// row the home team, and the fourth column holds the totals.
		for(int column = 0; column < 4; column++)
			graphics.drawRect(x + column * 12, y, 12, 24);

		graphics.drawLine(x, y + 12, x + 48, y + 12);
		for(int column = 0; column < 3; column++)
		{
			// The current inning's header is drawn in style 0.
			int style = inning - 1 >> 1 == column ? 0 : 2;
			// After the third inning, the third header shows inning >> 1 instead of 3.
			if(column == 2 && inning >> 1 > 3)
				drawText(new StringBuffer().append("").append(inning >> 1).toString(), x + column * 12 + 6, y - 10, 0, 1, graphics);
			else
				drawText(new StringBuffer().append("").append(column + 1).toString(), x + column * 12 + 6, y - 10, style, 1, graphics);
		}

		// From half 7 onward, the inning number is also drawn at x + 114.
		if(inning > 6)
			drawText(new StringBuffer().append("").append(inning + 1 >> 1).toString(), x + 108 + 6, y - 10, 0, 2, graphics);
		// The fifth cell jumps to the current inning's half
		int half = 0;
		int cell = 0;
		// Each half already played is written in cell order: cell >> 1 picks the column and cell &
		// 1 the row. At inning 9, cell 4 jumps to half 9 - 2 - 1 = 6, so the third column shows
		// halves 6 and 7.
		while(half < inning - 1)
		{
			if(half < inningRuns.length)
			{
				if(cell == 4)
					half = inning - 2 - (inning - 2 & 1);
				drawText(new StringBuffer().append("").append(inningRuns[half]).toString(), x + (cell >> 1) * 12 + 6, y + ((cell & 1) != 0 ? 12 : 0) + 3, 2, 1, graphics);
			}
			half++;
			cell++;
		}

		// awayTeam is drawn on the top row and homeTeam on the bottom. Index 0 is drawn in style
		// 0, any other index in style 2.
		drawText(teamShortNames[awayTeam], x - 2 - 2, y + 2, awayTeam == 0 ? 0 : 2, 2, graphics);
		drawText(teamShortNames[homeTeam], x - 2 - 2, y + 14, homeTeam == 0 ? 0 : 2, 2, graphics);
		drawText("T", x + 36 + 6 - 1, y - 10, 2, 1, graphics);
		drawText(new StringBuffer().append("").append(teamScores[awayTeam]).toString(), x + 36 + 6 - 1, y + 3, 2, 1, graphics);
		drawText(new StringBuffer().append("").append(teamScores[homeTeam]).toString(), x + 36 + 6 - 1, y + 15, 2, 1, graphics);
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
		// Mode 0 shows the inning and the next three batters. Any other mode shows the line score.
		if(mode == 0)
		{
			drawInning(0x40, 5, false);
			drawBattingOrder(0x40, 0x10);
		} else
		{
			drawLineScore(40, 0x1e);
			drawText(loadString(1866, 0), 0x40, 5, 2, 1, graphics);
		}
		// topPanelShown makes drawImageClipped keep the field below y 64 while the panel covers
		// the top half.
		topPanelShown = true;
		screenDrawn = true;
	}

	public static final void drawBattingOrder(int x, int y)
	{
		String s = new StringBuffer().append(loadString(1880, 0)).append(teamNames[battingTeam]).toString();
		for(int k = 0; k < 3; k++)
		{
			// Slots past 8 wrap, so slot 7 lists 7, 8 and 0.
			int slot = orderPosition[battingTeam] + k;
			if(slot > 8)
				slot -= 9;
			else
			if(slot < 0)
				slot = 0;
			int player = battingTeam * 9 + slot;
			s = new StringBuffer().append(s).append("|").append(playerNames[player]).append("  ").toString();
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
		if(statusImage == null)
		{
			statusImage = Image.createImage(VIEW_W, 9);
			statusText = 0;
		}
		// The strip is cached in statusImage and rebuilt only while statusText is 0. Storing a
		// nonzero string id freezes it until statusText is reset. With playerBatting set the id
		// stays 0, so the strip is rebuilt on every call.
		if(statusText == 0)
		{
			Graphics g = statusImage.getGraphics();
			g.setColor(0xC9CBC8);
			g.fillRect(0, 0, VIEW_W, 9);
			Unit sprite = findFielderWithBall();
			// When fielding, there is one text while the ball holder's aiPhase is 2, another for
			// any other holder, and a third when nobody holds the ball.
			if(!playerBatting)
			{
				if(sprite != null)
				{
					if(sprite.aiPhase == 2)
						statusText = 0x227;
					else
						statusText = 0x20b;
				} else
					statusText = 0x24d;
			}
			// Spaces are one pixel narrower for this line only, and restored right after.
			spaceWidth--;
			drawText(loadString(statusText, 0), 0x40, 1, 0, 1, g);
			spaceWidth++;
		}
		graphics.drawImage(statusImage, 0, 119, Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawBallMarker()
	{
		if(state != 25 && state != 14)
			return;
		if(pitchResolved)
		{
			graphics.setColor(pitchMarkColor);
			graphics.setClip(0, 0, VIEW_W, VIEW_H);
			// Ball coordinates carry 7 fraction bits. Subtracting 384 (3 pixels times 128) centres
			// the 6-pixel disc, e.g. pitchMarkX=8192 gives a left edge of 61 and a centre of 64.
			graphics.fillArc(pitchMarkX - 384 >> 7, pitchMarkY - 384 >> 7, 6, 6, 0, 360);
		}
	}

	public static final void drawHintBox()
	{
		// If the previous state is 5, the field is redrawn; any other state redraws the backdrop
		// below the scoreboard.
		if(previousState == 5)
			drawViewport(graphics);
		else
		{
			graphics.setClip(0, 17, VIEW_W, VIEW_H);
			refreshScreen(false);
		}
		int lines = countTokens(loadString(hintData[1], 0));
		// Room for the lines plus three more rows and a margin. A two-line hint gives 9 * 5 + 5 =
		// 50.
		int height = 9 * (lines + 3) + 5;
		int top = 0x40 - (height >> 1) - 5;
		drawFramedRect(2, top, 124, height, 0xFFFFFF, 0x6D0000, 0xC9CBC8);
		top += 6;
		drawTextLines(loadString(hintData[1], 0), 0x40, top, 2, 1, false);
		// The prompt sits one row below the hint text.
		drawText(loadString(1895, 0), 0x40, top + (lines + 1) * 9, 2, 1, graphics);
	}

	// Returns -1 or 1 once the player confirms/cancels a choice, else 0
	public static final int drawSelectDialog(String title, String items, int centerY, boolean drawButtons, boolean selectItem)
	{
		// At least 124 wide, wider for a long title, and centred.
		int width = Math.max(124, drawText(title, 0, 0, 0, 0, null) + 6);
		int left = VIEW_W - width >> 1;
		// The frame and text are drawn only once, until screenDrawn is cleared. Key handling below
		// runs on every call.
		if(!screenDrawn)
		{
			dialogChoice = 0;
			// One row per line of items plus two, then 33 more for the choice rows or 4 without
			// them. Two lines with choices give 9 * 4 + 5 + 33 = 74.
			int height = 9 * (countTokens(items) + 2) + 5;
			if(selectItem)
				height += 33;
			else
				height += 4;
			int top = centerY - (height >> 1);
			// The choice rows start 25 pixels above the bottom edge.
			dialogChoicesY = top + height - 0x1f + 6;
			drawFramedRect(left, top, width, height, 0xFFFFFF, 0x6D0000, 0xC9CBC8);
			top += 6;
			drawText(title, 0x40, top, 0, 1, graphics);
			drawTextLines(items, 0x40, top + 18, 2, 1, false);
			if(selectItem)
				drawSoftKeys(313, 318, true);
			screenDrawn = true;
		}
		int result = 0;
		if(selectItem)
		{
			if(hasKey(0x3c02a8))
			{
				// This mask toggles between the two rows.
				if(++dialogChoice > 1)
					dialogChoice = 0;
			} else
			if(hasKey(0x408040))
			{
				// Confirming row 0 returns -1, like back. Row 1 returns 1.
				if(dialogChoice == 0)
					result = -1;
				else
					result = 1;
			} else
			if(hasKey(0x10000))
				result = -1;
			// The highlighted row gets stripes; the other row is painted over with the body
			// colour.
			for(int choice = 0; choice < 2; choice++)
				if(choice == dialogChoice)
					drawStripes(left + 8, dialogChoicesY - 1 + choice * 9, width - 16, 0xb, false);
				else
				{
					graphics.setColor(0xC9CBC8);
					graphics.setClip(0, 0, VIEW_W, VIEW_H);
					graphics.fillRect(left + 2, dialogChoicesY - 1 + choice * 9, width - 3, 12);
				}

			// The two choice labels, string 389 and then string 385.
			items = new StringBuffer().append(loadString(389, 0)).append("|").append(loadString(385, 0)).toString();
			drawTextLines(items, 0x40, dialogChoicesY, 2, 1, false);
		}
		return result;
	}

	public static final void refreshScreen(boolean drawBg)
	{
		// With drawBg the clip is opened to the whole screen; otherwise the caller's clip limits
		// the repaint.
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
		int unit = 11;
		int offsetX = 8;
		int offsetY = 31;
		int frame;
		// When batting, the marker sits over the batter (unit 10), shifted to -9 for side 0. When
		// fielding, it sits over the pitcher (unit 11), shifted for pitcherSide 1, and uses frame
		// 4.
		if(playerBatting)
		{
			unit = 10;
			offsetX = 22;
			offsetY = 61;
			if(sprites[10].side == 0)
				offsetX = -9;
			frame = 0;
		} else
		{
			if(pitcherSide == 1)
				offsetX = 5;
			frame = 4;
		}
		drawSprite(7, frame, sprites[unit].spriteData[2] - offsetX, sprites[unit].spriteData[3] - offsetY, 0, graphics);
	}

	public static final void fillScreen(int argb)
	{
		graphics.setColor(argb);
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
		graphics.fillRect(0, 0, VIEW_W, VIEW_H);
	}

	public static final void loadTileSet(int offset, int palettePos)
	{
		// loadResource fills resourceBuffer. It is dropped after decoding so the whole file is not
		// kept in memory.
		loadResource("/b", 18278);
		// offset points at the set's header in the data and palettePos at its palettes.
		// loadTileData skips a set that is already loaded.
		loadTileData(resourceBuffer, offset, palettePos);
		resourceBuffer = null;
	}

	// Loading screen: one step per call, advancing stateTimer
	public static final void loadMatch()
	{
		if(stateTimer == 0)
		{
			// Step 0 clears the old match and starts the new one's counters.
			releaseMatch();
			clearLists();
			resetMatch();
			playSound(0);
			startTime = System.currentTimeMillis();
			refreshScreen(true);
			// Frees the backdrop; the match uses the tile buffer instead.
			backdropPixels = null;
			drawLetterbox();
		}
		if(stateTimer == 1)
		{
			topPanelShown = false;
			// Phase 20 restores the save, which also loads its teams.
			if(phase == 20)
				loadGameState();
			else
				loadTeams();
			screenDrawn = false;
			String title = null;
			String subtitle = null;
			if(opponents == null)
			{
				title = loadString(1949, 0);
				subtitle = loadString(1965, 0);
			} else
			{
				title = loadString(1974, 0);
				if(tournamentRound < 2)
					subtitle = new StringBuffer().append(loadString(1994, 0)).append(2 << (3 - tournamentRound)).toString();
				else
				if(tournamentRound == 2)
					subtitle = loadString(2004, 0);
				else
				if(tournamentRound == 3)
					subtitle = loadString(2018, 0);
				else
					subtitle = loadString(2029, 0);
			}
			drawText(title, 0x40, 0x1a, 2, 1, graphics);
			drawText(subtitle, 0x40, 0x25, 2, 1, graphics);
			drawText(teamNames[awayTeam], 0x40, 0x3b, 0, 1, graphics);
			drawText(loadString(1692, 0), 0x40, 0x50, 0, 1, graphics);
			drawText(teamNames[homeTeam], 0x40, 0x65, 0, 1, graphics);
			screenDrawn = true;
		}
		// Nine steps fill the bar.
		drawProgressBar(123, 9);
		switch(stateTimer)
		{
		case 2:
			loadTileSet(596, 971);
			// Step 2 loads the batter's set and builds unit 10 in the batting team's style.
			new Unit(10, 2560, 14336, 0, 0, false, false);
			paletteIndex[1] = teamStyles[battingTeam];
			placeBatter();
			break;

		case 3:
			loadTileSet(7316, 9473);
			// Sets 3 and 0 take the fielding team's style.
			paletteIndex[3] = teamStyles[fieldingTeam];
			break;

		case 4:
			loadTileSet(16096, 16245);
			paletteIndex[0] = teamStyles[fieldingTeam];
			break;

		case 5:
			// Step 5 decodes the field tiles.
			tilePixels = loadShortTable(9461);
			System.gc();
			break;

		case 7:
			loadResource("/a", 13306);
			// Step 7 builds the mini-map image from "/a", starting at byte 1661, 275 bytes long.
			miniMapImage = Image.createImage(resourceBuffer, 1661, 275);
			resourceBuffer = null;
			loadTileSet(0, 14);
			break;

		case 8:
			// Step 8 places the nine fielders at the same spots placeFielders uses, then builds
			// unit 11.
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
			restoreRunners = true;
			break;

		case 6:
		default:
			break;

		case 9:
			// restoreRunners is set in step 8, so runners are restored only once even though step 9
			// repeats. After this loop baseOccupied holds the runner's Unit slot, or 0 for an
			// empty base, instead of a player slot or -1.
			if(phase == 20 && restoreRunners)
			{
				restoreRunners = false;
				for(int i = 0; i < 3; i++)
				{
					if(baseOccupied[i] != -1)
					{
						Unit runner = new Unit(12, 0, 0, i + 1, 0, true, true);
						runner.slotIndex = baseOccupied[i];
						runner.setSpeed(playerStats[baseOccupied[i]][13]);
						runner.flags = 4;
						runner.state = 3;
						baseOccupied[i] = (byte)runner.slot;
					} else
					{
						baseOccupied[i] = 0;
					}
				}

			}
			// Three outs in a save go straight to the end of the half; otherwise the batting side
			// decides the first state.
			if(outs > 2)
				setState(14);
			else
			if(playerBatting)
				setState(6);
			else
				setState(0);
			// A key in this mask cuts the wait short.
			if(hasKey(64))
			{
				startTime = 0L;
			}
			matchLoaded = true;
			screenDrawn = false;
			drawLetterbox();
			graphics.setClip(0, 0, VIEW_W, VIEW_H);
			if(blinkTick++ % 16 < 8)
			{
				drawText(loadString(1671, 0), 0x40, 0x76, 2, 1, graphics);
			}
			// Returning here skips stateTimer++, so the loader stays on step 9 until five seconds
			// after step 0.
			if(System.currentTimeMillis() - startTime < 5000L)
				return;
			stateTimer = 0;
			// Phase 23 runs updateFrame from the next frame on.
			phase = 23;
			break;
		}
		stateTimer++;
	}

  public static final void endMatch() {
    bufferImage = null;
    bufferGraphics = null;
    if (teamScores[0] < teamScores[1]) opponents = null;
    // A lower score in teamScores[0] clears opponents, which forces this exit branch. Otherwise
    // tournamentRound is below 4 before the increment, so opponents must hold at least 5 entries
    // (indices up to 4).
    if (opponents == null || tournamentRound >= 4) {
      // Flag 3 is cleared when a match that is not a quick match ends, so the menu no longer
      // offers to continue it.
      if (!quickMatch) clearRecordFlags(3, 3);
      if (tournament) {
        opponents = null;
        clearRecordFlags(4, 4);
      }
      animations = null;
      releaseMatch();
      setState(2, 1);
    } else {
      ++tournamentRound;
      // The next opponent becomes team 1. Saving here lets the tournament resume from the menu.
      selectedTeams[1] = opponents[tournamentRound];
      resetMatch();
      saveGameState();
      stateTimer = 0;
      phase = 71;
    }
  }

  public static final void drawLetterbox() {
    graphics.setClip(0, 0, VIEW_W, VIEW_H);
    graphics.setColor(0);
    graphics.fillRect(0, 0, VIEW_W, 12);
    graphics.fillRect(0, 116, VIEW_W, 12);
    // Later drawing is limited to the band between the bars.
    graphics.setClip(0, 12, VIEW_W, 104);
  }

  public static final void updateScene() {
    graphics.setClip(0, 0, VIEW_W, VIEW_H);
    // Order each frame: units, banner, pending result, call message, status bar or ball marker,
    // then the state's own overlay.
    drawBackdrop();
    drawMessage(graphics);
    // A pending result waits for the banner to finish.
    if (pendingResult > 0 && messageFrames == 0) setState(pendingResult);

    if (callMessage != -1) {
      // callMessage indexes this six-entry array, so it must be 0..5. Entries 3 and 5 use the same
      // string. It is reset right after use, so each message is shown once.
      showMessage((new String[]{
          loadString(1753, 0), loadString(1759, 0), loadString(1765, 0),
          loadString(1773, 0), loadString(1778, 0), loadString(1773, 0)
      })[callMessage], 64, 32, 30, false);
      callMessage = -1;
    }
    if (state == 5) {
      // In state 5 the status strip shows only when fielding. In other states the pitch mark is
      // shown.
      if (!playerBatting) drawStatusBar();
    } else drawBallMarker();

    switch (state) {
      default:
        break;
      case 1: {
        if (deliveryFrame < 14 && sprites[11].hasBall) {
          drawPitchMeter();
          // Both bits are needed: bit 1 from the accuracy press and bit 2 from the power press.
          // The (deliveryFrame & 3) < 2 test shows the text two frames out of every four.
          if ((pitchFlags & 3) == 3 && (deliveryFrame & 3) < 2) {
            drawAnimFrame(accuracyMeter, 1, graphics);
            drawText("^PERFECT PITCH", 64, 105, 2, 1, graphics);
          }
        } else {
          // Once past the meter frames, its set 9 and animation states are freed, and the map data
          // and field tiles are reloaded if something released them.
          clearTileSet(9);
          powerMeter = accuracyMeter = null;
          System.gc();
          if (mapData == null) {
            loadResource("/c", 10183);
            mapData = new byte[9818];
            System.arraycopy(resourceBuffer, 2, mapData, 0, 9818);
          }
          if (tilePixels == null) tilePixels = loadShortTable(9461);
        }
        break;
      }
      case 5: {
        if (playerBatting) {
          // Each hint passes its own bit and string. This one fires when the batter-runner is on
          // lane 1.
          if (batterRunner != null && batterRunner.lane == 1) showHint(128, 1454);
        } else if (findControlledFielder() > 0) {
          if (findFielderWithBall() != null) showHint(16, 978);
          else showHint(4, 1162);
        } else if (arrowShown) showHint(8, 876);
        break;
      }
      case 7: {
        if (stateTimer == 1 && Unit.unitCount <= 0) showHint(32, 612);
        break;
      }
      case 22: {
        if (Unit.unitCount <= 0) showHint(1, 1276);
        break;
      }
      case 35: {
        if (stateTimer > 1) {
          // In state 35 the ball is drawn with its shadow at y 116 under it.
          if (sprites[0].spriteData[5] != 2) playAnim(sprites[0].spriteData, 2);
          graphics.setColor(0);
          graphics.setClip(0, 0, VIEW_W, VIEW_H);
          graphics.fillArc((pitchX >> 7) - 2, 116, 6, 6, 0, 360);
          setPosition(sprites[0].spriteData, pitchX >> 7, pitchY >> 7);
          drawAnim(sprites[0].spriteData, graphics);
        }
        // Hint 256 covers the pitch.
        showHint(256, 1411);
        break;
      }
      case 44: {
        drawPitchMeter();
        if (hasKey(4194368)) {
          if (powerSet) {
            if (accuracyMeter[5] == 3) {
              // Meter frame 7 is the centre. The extra 5 points need the perfect power bit (2)
              // as well.
              if (accuracyMeter[7] == 7) {
                if ((pitchFlags & 2) != 0) pitchScore += 5;
                pitchFlags |= 1;
              } else {
                if (accuracyMeter[7] == 6 || accuracyMeter[7] == 8) pitchFlags |= 4;
                // Accuracy loses up to 2 points: step 5 or 9 costs 2, while step 6 or 8 costs 1
                // and sets the good bit.
                pitchScore -= Math.min(Math.abs(accuracyMeter[7] - 7), 2);
              }
              accuracyMeter[11] = 2;
              deliveryFrame = 0;
              setState(1);
            }
          } else if (powerMeter[7] >= 3 && powerMeter[7] <= 13) {
            // Power is accepted on steps 3 to 13, and the bonus is 4 - |step - 8|: step 8 gives 4
            // and the perfect bit, step 3 or 13 gives -1.
            powerMeter[11] = 2;
            powerSet = true;
            if (powerMeter[7] == 8) pitchFlags |= 2;
            int bonus = 4 - Math.abs(powerMeter[7] - 8);
            pitchScore += bonus;
            // A late power press (frame 9 or later) moves the meter straight to animation 3.
            if (powerMeter[7] >= 9) accuracyMeter[5] = 3;
          }
        }

        // After the power press the meter gets one chance to move on to animation 3. If it ends in
        // any other animation, the pitch costs 10 points. Before it the meter keeps alternating
        // between animations 1 and 2.
        if (isLastFrame(accuracyMeter)) {
          if (powerSet) {
            if (accuracyMeter[5] == 1) queueAnim(accuracyMeter, 3, false);
            else {
              pitchScore -= 10;
              deliveryFrame = 0;
              setState(1);
            }
          } else if (accuracyMeter[5] == 1) queueAnim(accuracyMeter, 2, false);
          else if (accuracyMeter[5] == 2) queueAnim(accuracyMeter, 1, false);
        }
        break;
      }
    }
  }

  public static final void handlePauseMenu() {
    // The menu is redrawn unless it is already drawn and a confirmation is pending.
    if (!screenDrawn || !confirmExit) {
      // From the field or state 27 the field view is redrawn behind the menu; from other states,
      // the backdrop.
      if (previousState != 5 && previousState != 27) {
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        refreshScreen(false);
      } else drawViewport(graphics);
      if (!confirmExit) {
        visibleRows = 5;
        // The list is 76 pixels wide for a quick match and 90 otherwise.
        listWidth = quickMatch ? 76 : 90;
        drawList(loadString(351, 0));
        drawSoftKeys(313, 318, true);
        screenDrawn = true;
      }
    }
    if (!confirmExit) {
      if (hasKey(786472)) {
        --selectedItem;
        // Four items that wrap: resume, options, main menu and quit, in the order state 28 builds
        // them.
        if (selectedItem < 0) selectedItem = 3;
        screenDrawn = false;
      } else if (hasKey(3146368)) {
        ++selectedItem;
        selectedItem %= 4;
        screenDrawn = false;
      }
    }
    scrollOffset = (short) selectedItem;
    int selected = selectedItem;
    if (confirmExit) {
      String title = "";
      String prompt = loadString(397, 0);
      String suffix;
      String message;
      // Strings 413 and 371 are the labels state 28 gives items 2 and 3, so the dialog is titled
      // with the chosen item's label.
      if (selected == 2) {
        title = title + loadString(413, 0);
        prompt = prompt + loadString(413, 0);
      } else {
        title = title + loadString(371, 0);
        prompt = prompt + loadString(371, 0);
      }
      // Matches that are not quick matches add string 437 to the question.
      suffix = quickMatch ? "" : loadString(437, 0);
      message = prompt + "? " + suffix;
      int choice = drawSelectDialog(title, message, 64, false, true);
      switch (choice) {
        case 0:
          // no answer yet
          return;
        case 1: {
          // A confirmed choice saves the match unless it is a quick match. Item 2 then releases it
          // for the main menu, and item 3 ends the run loop.
          resumePlay();
          if (!quickMatch) saveGameState();
          if (selected == 2) {
            releaseMatch();
            setState(2, 1);
          } else running = false;
          break;
        }
        default:
          break;
      }
      confirmExit = false;
      screenDrawn = false;
    } else if (hasKey(4227136)) {
      switch (selected) {
        case 0: {
          resumePlay();
          break;
        }
        case 1: {
          // State 33 is the options screen. updateFrame calls initOptions as soon as it sees it.
          state = 33;
          break;
        }
        case 2:
        case 3: {
          dialogChoice = 0;
          confirmExit = true;
          screenDrawn = false;
          break;
        }
      }
    } else if (hasKey(65536)) {
      // Key mask 65536 also resumes.
      resumePlay();
    }
  }

  public static final void resumePlay() {
    menuItems = null;
    titleText = null;
    choiceLabels = null;
    redrawScoreboard = true;
    selectedItem = 0;
    screenDrawn = false;
    // previousState holds the state to return to. State 44 needs its pitch overlay redrawn before
    // switching back.
    if (previousState == 44) {
      graphics.setClip(0, 17, VIEW_W, VIEW_H);
      drawPitchOverlay(false);
    }
    setState(previousState);
  }

  public static final void drawMiniMap() {
    // Shown in these field and close-up states: in state 5 at miniMapX, y 78; otherwise in a top
    // corner on the side away from the batter.
    if (state == 5 || state == 15 || state == 22 || state == 23 || state == 35 || state == 7 || state == 1) {
      int cornerX = sprites[10].side == 0 ? 5 : 96;
      int baseY = state == 5 ? 78 : 20;
      int baseX = state == 5 ? miniMapX : cornerX;
      graphics.setClip(0, 0, VIEW_W, VIEW_H);
      graphics.drawImage(miniMapImage, baseX - 3, baseY - 3, Graphics.TOP | Graphics.LEFT);
      int laneMask = 0;
      for (int slot = 12; slot < 16; ++slot) {
        if (sprites[slot] != null) {
          // laneMask gains bit lane for each runner.
          laneMask |= 1 << sprites[slot].lane;
          graphics.setClip(0, 0, VIEW_W, VIEW_H);
          // scale field coordinates down to the mini map
          int markerX = baseX + ((sprites[slot].posX - 27008) * 35 >> 15);
          // Both axes scale by 35/32768 per fixed-point unit, about 35/256 per pixel. A posX of
          // 39424 lands 12416 * 35 >> 15 = 13 pixels right of baseX.
          int markerY = baseY + ((sprites[slot].posY - 47616) * 35 >> 15);
          int markerFrame = 0;
          // The marker frame depends on the lane and on whether the runner is held there
          // (targetLane equal to lane) or moving on.
          switch (sprites[slot].lane) {
            case 1: {
              if (sprites[slot].targetLane == 1) markerFrame = 3;
              else markerFrame = 1;
              break;
            }
            case 2: {
              if (sprites[slot].targetLane != 2) markerFrame = 2;
              break;
            }
            case 3: {
              if (sprites[slot].targetLane == 3) markerFrame = 1;
              else markerFrame = 3;
              break;
            }
            case 4: {
              if (sprites[slot].targetLane == 4) markerFrame = 3;
            }
          }
          setPosition(runnerMarker, markerX, markerY);
          drawAnimFrame(runnerMarker, markerFrame, graphics);
          int badgeFrame;
          // Runners with an order get a badge. Its frame depends on the order, on which bases are
          // held and on flags 1 and 32.
          if (sprites[slot].order != 0) {
            badgeFrame = 2;
            if (sprites[slot].order == 2) {
              if (isRunnerStanding(2) && !isRunnerStanding(1)) {
                if ((sprites[slot].flags & 1) != 0 && (sprites[slot].flags & 32) == 0) badgeFrame = 0;
                else badgeFrame = 1;
              } else badgeFrame = 0;
            } else if (sprites[slot].order == 4) {
              if (isRunnerStanding(3) && !isRunnerStanding(2)) {
                if ((sprites[slot].flags & 1) != 0 && (sprites[slot].flags & 32) == 0) badgeFrame = 1;
                else badgeFrame = 2;
              } else badgeFrame = 1;
            }
            drawSprite(8, badgeFrame, markerX - 1, markerY - 2, 0, graphics);
          }
          if (!playerBatting) {
            if (state != 1) {
              if (state != 5 && state != 15) {
                if ((laneMask & 2) != 0) {
                  drawText("#", baseX - 3 + 28, baseY - 3 + 13, 2, 0, graphics);
                }
                // Without playerBatting, these labels test pairs of lanes (mask 6 is lanes 1 or 2,
                // mask 12 is lanes 2 or 3). With playerBatting, each label tests a single lane.
                if ((laneMask & 6) != 0) drawText("0", baseX - 3 + 14, baseY - 3, 2, 0, graphics);
                if ((laneMask & 12) != 0) {
                  drawText("*", baseX - 3, baseY - 3 + 13, 2, 0, graphics);
                }
              } else {
                drawText("2", baseX - 3 + 14, baseY - 3, 2, 0, graphics);
                drawText("4", baseX - 3, baseY - 3 + 13, 2, 0, graphics);
                drawText("6", baseX - 3 + 28, baseY - 3 + 13, 2, 0, graphics);
                drawText("8", baseX - 3 + 14, baseY - 3 + 26, 2, 0, graphics);
              }
            }
          } else if (state != 5 && state != 15) {
            if ((laneMask & 2) != 0) {
              drawText("#", baseX - 3 + 28, baseY - 3 + 13, 2, 0, graphics);
            }
            if ((laneMask & 4) != 0) {
              drawText("0", baseX - 3 + 14, baseY - 3, 2, 0, graphics);
            }
            if ((laneMask & 8) != 0) {
              drawText("*", baseX - 3, baseY - 3 + 13, 2, 0, graphics);
            }
          }
        }
      }
    }
  }

  public static final void removeSprite(Unit unit) {
    // Frees the slot given by the unit's own slot number.
    sprites[unit.slot] = null;
  }

  public static final void addSprite(Unit unit) {
    // Writes the unit into its own slot; nothing checks whether the slot is already in use.
    sprites[unit.slot] = unit;
  }

  public static final void updateSprites() {
    if (Unit.unitCount > 0) {
      int count = 0;
      for (int base = 1; base < 4; ++base) {
        // Any base from 1 to 3 counted with more than one runner sets playOverTimer once. The scan
        // stops at the first such base.
        if (countRunners(base, true) > 1) {
          playOverTimer = 2000;
          break;
        }
      }
    }
    // Empty or inactive slots are skipped. A unit's update can change state, and callers check
    // state afterwards.
    for (int slot = 0; slot < 16; ++slot) {
      if (sprites[slot] != null && sprites[slot].active) {
        sprites[slot].update();
      }
    }
  }

  public static final void drawBackdrop() {
    if (state == 5 && !playerBatting && ballInAir) {
      graphics.setClip(0, 0, VIEW_W, VIEW_H);
      // blinkOn flips every frame, so the even rings alternate between yellow and orange.
      blinkOn = !blinkOn;
      for (int ring = 0; ring < 4; ++ring) {
        if (ring % 2 == 0 && blinkOn) graphics.setColor(0xffff00);
        else graphics.setColor(0xff9c00);
        // Four ellipses around the aim point, 34x22 and shrinking by 2 per ring, drawn in view
        // coordinates.
        graphics.drawArc((Unit.aimX >> 7) - cameraX - 17 + ring, (Unit.aimY >> 7) - cameraY - 11 + ring,
            34 - 2 * ring, 22 - 2 * ring, 0, 360);
      }
    }
    // States 0, 6, 8, 19 and 28 limit drawing to the lower half, under the top panel.
    if (state != 8 && state != 19 && state != 28 && state != 6 && state != 0) graphics.clipRect(0, 0, VIEW_W, VIEW_H);
    else graphics.clipRect(0, 64, VIEW_W, 64);
    for (int slot = 0; slot < 16; ++slot) {
      if (sprites[slot] != null && sprites[slot].visible) {
        // Units paint by adding themselves to the display list. drawSprites then sorts the list
        // with a null Graphics and draws it with the real one.
        sprites[slot].paint(graphics);
      }
    }
    drawSprites(null);
    drawSprites(graphics);

    if (state == 5) {
      if (!playerBatting) {
        int fielder;
        // Finds the first fielder that is controlled, is the followed unit, is in state 5, or is
        // the one whose kind matches selectedFielder while the ball has flag 256 and nobody is
        // controlled. With none, fielder ends at 10 and no marker is drawn.
        for (fielder = 1; fielder <= 9 && !sprites[fielder].controlled && sprites[fielder] != activeActor && sprites[fielder].state != 5 && ((sprites[0].flags & 256) == 0 || selectedFielder != sprites[fielder].kind || findControlledFielder() != 0); ++fielder) {
          ;
        }
        if (fielder <= 9) {
          // Marker frame 4 over a fielder with the ball, frame 0 otherwise.
          if (sprites[fielder].hasBall) drawSprite(7, 4, sprites[fielder].spriteData[2] - 6, sprites[fielder].spriteData[3] - 31, 0, graphics);
          else drawSprite(7, 0, sprites[fielder].spriteData[2] - 6, sprites[fielder].spriteData[3] - 31, 0, graphics);
        }
        if (!arrowShown) drawOffscreenArrow(fielder);
      } else if (batterRunner != null) {
        drawSprite(7, 0, batterRunner.spriteData[2] - 7, batterRunner.spriteData[3] - 38, 0, graphics);
      }
    }
    if (!homeRunTrot) {
      drawMiniMap();
    }
  }

  public static final void updateCamera(int offsetX, int offsetY) {
    int viewX;
    int viewY;
    if (state == 5 && !playerBatting && ((sprites[0].flags & 256) == 0 || activeActor.isLoose())) {
      if (!playerBatting) {
        // The offsets grow by cameraStepX and cameraStepY once per frame until viewSteps runs out,
        // then stay where they are.
        if (viewSteps-- > 0) {
          cameraOffsetX += cameraStepX;
          cameraOffsetY += cameraStepY;
        }
        offsetX = cameraOffsetX;
        offsetY = cameraOffsetY;
      }
      viewX = (activeActor.posX >> 7) - offsetX;
      viewY = (activeActor.posY >> 7) - offsetY;
      // Inside the box 196..416 by 343..580, the view is clamped to x 196..288 and y 343..452.
      if (activeActor.posX >> 7 > 196 && activeActor.posX >> 7 < 416 && activeActor.posY >> 7 > 343 && activeActor.posY >> 7 < 580) {
        viewX = Math.max(viewX, 196);
        viewX = Math.min(viewX, 92 + 196);
        viewY = Math.max(viewY, 343);
        viewY = Math.min(viewY, 109 + 343);
      }
    } else {
      if (!playerBatting && (sprites[0].flags & 256) != 0) {
        offsetX = cameraOffsetX;
        offsetY = cameraOffsetY;
      }
      viewX = (activeActor.posX >> 7) - offsetX;
      viewY = (activeActor.posY >> 7) - offsetY;
    }
    setCamera(viewX, viewY);
    drawViewport(graphics);
  }

  public static final void setSpritesVisible(boolean visible) {
    for (int slot = 12; slot < 16; ++slot) {
      if (sprites[slot] != null) {
        sprites[slot].visible = visible;
      }
    }
  }

  public static final void setSpritesActive(boolean active) {
    for (int slot = 12; slot < 16; ++slot) {
      if (sprites[slot] != null) {
        sprites[slot].active = active;
      }
    }
  }

  /**
   * Empties only slots 12..15 and the batter-runner, and resets the shared unit count to match.
   */
  public static final void clearSprites() {
    for (int slot = 12; slot < 16; ++slot) {
      sprites[slot] = null;
    }
    batterRunner = null;
    Unit.unitCount = 0;
  }

  public static final void resetField() {
    clearControlled();
    // Control is cleared and every runner is put in state 3 before the field resets for a pitch.
    setAllRunnersFlag(true);
    setSpritesActive(true);
    ballHit = false;
    ballInAir = false;
    playAnim(sprites[11].spriteData, 1);
    resetPlayers();
    System.gc();
  }

  public static final void resetPlayers() {
    sprites[0].resetState();
    stateTimer = 0;
    // Outside state 5, the pitcher and batter go back to animation 1.
    if (state != 5) {
      if (sprites[11] != null) {
        playAnim(sprites[11].spriteData, 1);
      }
      if (sprites[10] != null) {
        playAnim(sprites[10].spriteData, 1);
      }
    }
  }

  public static final void drawBackground(int yOffset) {
    graphics.setColor(10, 179, 214);
    graphics.fillRect(0, 0, VIEW_W, VIEW_H);
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    // Loaded lazily. The tile buffer is dropped here, as ensureBuffer drops the backdrop in turn.
    if (backdropPixels == null) {
      bufferImage = null;
      bufferGraphics = null;
      backdropPixels = loadShortTable(1936);
    }

    // One 64-pixel-wide image fills both halves: the left is drawn with DirectGraphics
    // FLIP_HORIZONTAL (8192) and the right as is, in the 4444 ARGB format. yOffset moves it down.
    directGraphics.drawPixels(backdropPixels, true, 0, 64, 0, 11 + yOffset, 64, 117, 8192, 4444);
    directGraphics.drawPixels(backdropPixels, true, 0, 64, 64, 11 + yOffset, 64, 117, 0, 4444);
  }

  public static final void drawPitchOverlay(boolean pitching) {
    int offset = 0;
    if (pitching) {
      // Above 64 pixels of ball height, the backdrop drops by (lift + 32) / 5: a height of 12800
      // gives a lift of 36 and a shift of 13. Otherwise frames 0, 2 and 4 shake it by 4 pixels.
      if (Unit.height > 8192) {
        int lift = (Unit.height >> 7) - 64;
        offset += (lift + 32) / 5;
        cameraY = -offset;
      } else if (stateTimer < 6 && stateTimer % 2 == 0) {
        cameraY = -4;
        offset += 4;
      } else cameraY = 0;
    }
    drawBackground(offset);
    // redrawScoreboard is a one-shot redraw flag. The scoreboard is drawn once, only when not
    // pitching, and the flag is set again by resumePlay and recenterOnPlayer.
    if (redrawScoreboard) {
      if (!pitching) drawScoreboard();
      redrawScoreboard = false;
    }
    overlayIdle = !pitching;
  }

  public static final void recenterOnPlayer() {
    System.gc();
    screenDrawn = false;
    redrawScoreboard = true;
    // The pitcher's position in screen pixels for the close-up.
    setPosition(sprites[11].spriteData, sprites[11].posX >> 7, sprites[11].posY >> 7);
    cameraX = 0;
    cameraY = 0;
  }

    public static final void setBatterUnitsActive(boolean active) {
        sprites[11].active = active;
        sprites[11].visible = active;
        // The pitcher is put in state 4 either way.
        sprites[11].state = 4;
        sprites[10].active = active;
        sprites[10].visible = active;
    }

    // Puts the nine fielders at their starting positions on the field.
    public static final void placeFielders(boolean visible) {
        sprites[1].posX = 39424;
        sprites[1].posY = 59776;
        sprites[2].posX = 39424;
        sprites[2].posY = 75008;
        sprites[3].posX = 50688;
        sprites[3].posY = 56064;
        sprites[4].posX = 46080;
        sprites[4].posY = 49152;
        sprites[5].posX = 27008;
        sprites[5].posY = 57600;
        sprites[6].posX = 32768;
        sprites[6].posY = 49152;
        sprites[7].posX = 21760;
        sprites[7].posY = 31872;
        sprites[8].posX = 39424;
        sprites[8].posY = 24576;
        sprites[9].posX = 56832;
        sprites[9].posY = 31872;
        // visible also decides whether the fielders update, and every fielder stops.
        for (int n = 1; n <= 9; n++) {
            sprites[n].visible = visible;
            sprites[n].active = visible;
            sprites[n].state = 0;
        }
        clearFielderFocus();
    }

    public static final void launchHit() {
        setBatterUnitsActive(false);
        // The batter-runner starts from home plate, as in walk.
        batterRunner = new Unit(12, 39424, 72064, 0, 0, true, true);
        sprites[0].setMode(4);
        sprites[0].state = 5;
        // The ball starts from the stored hit point at the depth of the plate.
        sprites[0].posX = hitStartX;
        sprites[0].posY = 72064;
        Unit.height = hitStartHeight;
        sprites[0].visible = true;
        sprites[0].startMotion();
        // Setting animation field 11 back to 1 restarts the ball and batter animations that
        // flashHit held with 2.
        sprites[0].spriteData[11] = 1;
        sprites[10].spriteData[11] = 1;
        setActionRequested(false);
        // Runners become visible for the play.
        setSpritesVisible(true);
        setState(4);
    }

    public static final void hidePitchHelpers() {
        sprites[11].visible = false;
        sprites[11].active = false;
        sprites[0].setMode(4);
        System.gc();
    }

    public static final void flashHit() {
        sprites[10].spriteData[11] = 2;
        sprites[0].spriteData[11] = 2;
        sprites[0].visible = false;
        // A white screen for state 13, which launches the ball after two frames.
        fillScreen(16777215);
        stateTimer = 0;
        setState(13);
    }

    // Reads the names and packed ratings of both teams' players.
    public static final void loadTeams() {
        byte[] nameData = new byte[1963];
        try {
            // The names follow the 2527-byte string table in "/9".
            DataInputStream stream;
            (stream = new DataInputStream("".getClass().getResourceAsStream("/9"))).skipBytes(2527);
            stream.read(nameData, 0, nameData.length);
            stream.close();
        } catch (Exception e) {}
        System.gc();
        if (playerStats == null) {
            playerStats = new short[18][29];
        }
        if (playerNames == null) {
            playerNames = new String[18];
        }
        if (pitcherStats == null) {
            pitcherStats = new short[2][22];
        }
        if (teamNames == null) {
            teamNames = new String[2];
        }
        if (teamShortNames == null) {
            teamShortNames = new String[2];
        }
        for (int team = 0; team < 2; team++) {
            teamNames[team] = loadString(2129, selectedTeams[team]);
            teamShortNames[team] = loadString(2413, selectedTeams[team]);
            int firstPlayer = team * 9;
            int[] packed = new int[10];
            // Ten little-endian ints from "/b" at offset 18490, one per batting slot 0 to 8 plus
            // one more.
            resourceOffset = 18490;
            loadResource("/b", 40);
            int pos = 0;
            while (pos < 40) {
                packed[pos / 4] = resourceBuffer[pos++] & 0xff | (resourceBuffer[pos++] & 0xff) << 8 | (resourceBuffer[pos++] & 0xff) << 16
                        | (resourceBuffer[pos++] & 0xff) << 24;
            }
            resourceOffset = 0;
            for (int slot = 0; slot < 9; slot++) {
                int player = firstPlayer + slot;
                // The name at index team * 9 + slot, with its first letter split off, so "JDOE"
                // reads "J. DOE".
                String name = readString(nameData, 0, selectedTeams[team] * 9 + slot);
                playerNames[player] = new StringBuffer().append(name.substring(0, 1)).append(". ").append(name.substring(1)).toString();
                int bits = packed[slot];
                // Bit fields: bit 31 goes to column 15, bits 26-30 to 11, 21-25 to 12, 16-20 to
                // 14, 11-15 to 13, 7-10 to 10 and 0-1 to 16.
                playerStats[player][15] = (short) ((bits & 0x80000000) >>> 31);
                playerStats[player][11] = (short) ((bits & 0x7c000000) >>> 26);
                playerStats[player][12] = (short) ((bits & 0x3e00000) >>> 21);
                playerStats[player][14] = (short) ((bits & 0x1f0000) >>> 16);
                playerStats[player][13] = (short) ((bits & 0xf800) >>> 11);
                playerStats[player][10] = (short) ((bits & 0x780) >>> 7);
                playerStats[player][16] = (short) (bits & 3);
                if (slot >= 8) {
                    // Slot 8's bits also fill the team's pitcher row, since team + (slot - 8) is
                    // the team itself.
                    int pitcher = team + (slot - 8);
                    pitcherStats[pitcher][6] = (short) ((bits & 0x3e00000) >>> 21);
                    pitcherStats[pitcher][7] = (short) ((bits & 0x1f0000) >>> 16);
                    pitcherStats[pitcher][8] = (short) ((bits & 0xf800) >>> 11);
                    pitcherStats[pitcher][9] = (short) ((bits & 0x7c0) >>> 6);
                    pitcherStats[pitcher][10] = (short) ((bits & 0x3e) >>> 1);
                    pitcherStats[pitcher][11] = (short) (bits & 1);
                }
            }
        }
        System.gc();
    }

    public static final void startFielderRuns() {
        for (int n = 1; n <= 9; n++) {
            // Fielders still in state 0 start running: state 3 with flag 16, drawn with animation
            // 8 at speed 5.
            if (sprites[n].state == 0) {
                sprites[n].flags = 16;
                sprites[n].state = 3;
                sprites[n].facing = 1;
                setPosition(sprites[n].spriteData, (sprites[n].posX >> 7) - cameraX, (sprites[n].posY >> 7) - cameraY);
                restartAnim(sprites[n].spriteData);
                sprites[n].spriteData[5] = 8;
                sprites[n].animSpeed = 5;
            }
        }
    }

    public static final void resetForPlay() {
        hidePitchHelpers();
        // Fielders are shown and set active for the play.
        placeFielders(true);
        setSpritesActive(true);
        sprites[10].visible = false;
        sprites[10].active = false;
        pitchResolved = false;
        stateTimer = 0;
        screenDrawn = false;
        // Forces drawStatusBar to create and fill a new strip.
        statusImage = null;
        playOverTimer = 2000;
        // A value of 97 is kept; any other value becomes 4. aimView sets 97 or 4 on diagonal hits.
        if (hitDirection != 97) {
            hitDirection = 4;
        }
        Unit.trailCount = 0;
        for (int base = 2; base >= 0; base--) {
            baseOccupied[base] = 0;
            baseRunner[base] = 0;
        }
    }

    public static final void hideBallUnits() {
        sprites[10].visible = false;
        sprites[11].visible = false;
        sprites[0].visible = false;
        sprites[0].active = false;
    }

    // Counts the pitch as a strike or a ball; returns 1 when play continues in state 25.
    public static final int resolvePitch() {
        redrawScoreboard = true;
        pitchResolved = true;
        sprites[10].visible = true;
        // A pitch counts as a strike when unit 10 has a positive spriteData[7] while spriteData[5]
        // is not 4, or when Unit.inZone is 1. Anything else is a ball.
        if (sprites[10].spriteData[5] != 4 && sprites[10].spriteData[7] > 0 || Unit.inZone == 1) {
            stateTimer = 0;
            // The third strike ends the at-bat. callMessage is 2 for a strike, 3 for a strikeout and
            // 0 for a ball.
            if (++strikes > 2) {
                callMessage = 3;
                screenDrawn = false;
                struckOut = true;
                finishAtBat(true);
            } else {
                screenDrawn = false;
                callMessage = 2;
            }
            // Three outs end the half, and 0 tells the caller not to go on to state 25.
            if (outs == 3) {
                endHalfInning();
                hideBallUnits();
                return 0;
            }
        } else {
            callMessage = 0;
            // The fourth ball walks the batter. callMessage goes back to -1 and the state becomes
            // 40, which the check below uses to return early.
            if (++balls > 3) {
                callMessage = -1;
                walk();
                setState(40);
            }
            screenDrawn = false;
            stateTimer = 0;
            if (state == 40) {
                hideBallUnits();
                return 0;
            }
        }
        if (playerBatting) {
            stateTimer = 0;
            playAnim(sprites[11].spriteData, 1);
        }
        Unit runner;
        // With a runner to play on, unit 0 is moved to unit 2, which holds it and throws to that
        // runner's next base. The method then returns 0 with state 5 instead of 25.
        if ((runner = findLeadRunner()) != null) {
            resetForPlay();
            sprites[2].hasBall = true;
            setAllRunnersFlag(false);
            sprites[0].posX = sprites[2].posX;
            sprites[0].posY = sprites[2].posY;
            sprites[2].throwTo(runner.targetLane);
            activeActor = sprites[0];
            targetBase = -1;
            setState(5);
            return 0;
        }
        setState(25);
        return 1;
    }

    public static final void setState(int newState) {
        previousState = state;
        state = newState;
    }

    public static final void handleInput() {
        if (playerBatting) {
            // While batting, mask 256 gives every runner order 1 and mask 1024 gives order 2.
            if (hasKey(256)) {
                orderRunners(1);
                return;
            }
            if (hasKey(1024)) {
                orderRunners(2);
                return;
            }
        } else {
            int flagged;
            // With nobody controlled and ball flag 256 set, any held key in the mask (not only a
            // new press) either asks the selected fielder to act or picks the nearest fielder.
            if ((flagged = findControlledFielder()) == 0 && (sprites[0].flags & 0x100) != 0 && (pressedKeys & 0x7c07fc) != 0) {
                if (selectedFielder != 0) {
                    sprites[selectedFielder].actionRequested = true;
                } else {
                    selectFielder();
                }
            } else if (flagged > 0 && hasKey(2048)) {
                selectFielder();
            }
            // Shows an arrow toward the ball when it is out of view.
            drawOffscreenArrow(0);
        }
    }

    public static final void changeState(int newState) {
        // Unlike setState, this also restarts the timer and forces a redraw.
        setState(newState);
        stateTimer = 0;
        screenDrawn = false;
    }

    // Draws an arrow at the screen edge pointing to a unit that is out of view.
    public static final void drawOffscreenArrow(int index) {
        arrowShown = false;
        if (!sprites[index].isOnScreen()) {
            int top = 0;
            int left = 0;
            int bottom = 0;
            int right = 0;
            int frame = 4;
            int x;
            int y;
            if (index == 0 && (sprites[index].flags & 1) != 0) {
                x = Unit.aimX >> 7;
                y = Unit.aimY >> 7;
            } else {
                x = sprites[index].posX >> 7;
                y = sprites[index].posY >> 7;
            }
            if (x - cameraX > 123) {
                right = 1;
            } else if (x - cameraX < 5) {
                left = 1;
            }
            if (y - cameraY > 107) {
                bottom = 1;
            } else if (y - cameraY < 5) {
                top = 1;
            }
            if (top != 0) {
                y = 5;
                if (right != 0) {
                    x = VIEW_W - getTileWidth(7, 3) - 5;
                    frame = 3;
                } else if (left != 0) {
                    x = 5;
                    frame = 7;
                } else {
                    x = x - cameraX - (getTileWidth(7, 0) >> 1);
                    frame = 4;
                }
            } else if (bottom != 0) {
                if (right != 0) {
                    x = VIEW_W - getTileWidth(7, 2) - 5;
                    y = VIEW_H - getTileHeight(7, 2) - 5 - 11;
                    frame = 6;
                } else if (left != 0) {
                    x = 5;
                    y = VIEW_H - getTileHeight(7, 2) - 5 - 11;
                    frame = 2;
                } else {
                    x = x - cameraX - (getTileWidth(7, 0) >> 1);
                    y = VIEW_H - getTileHeight(7, 0) - 5 - 11;
                    frame = 0;
                }
            } else if (right != 0) {
                x = VIEW_W - getTileWidth(7, 1) - 5;
                y = y - cameraY - (getTileHeight(7, 1) >> 1);
                frame = 5;
            } else if (left != 0) {
                x = 5;
                y = y - cameraY - (getTileHeight(7, 1) >> 1);
                frame = 1;
            }
            graphics.setClip(0, 0, VIEW_W, VIEW_H);
            // Frames 0 to 7 go around the view. frame % 4 picks the tile, frame 4 draws it flipped
            // vertically (flag 2) and frames 5 to 7 mirrored (flag 1). The right arrow, frame 5,
            // is tile 1 mirrored; the left, frame 1, is tile 1 as stored.
            drawSprite(7, frame % 4, x, y, frame > 3 ? frame == 4 ? 2 : 1 : 0, graphics);
            arrowShown = true;
        }
    }

    public static final void resetMatch() {
        // The home side fields first, so the first half has the away side batting.
        fieldingTeam = homeTeam;
        battingTeam = awayTeam;
        playerBatting = battingTeam == 0;
        orderPosition = new byte[2];
        teamScores = new byte[2];
        // One entry per half-inning.
        inningRuns = new byte[100];
        batterRunner = null;
        outs = 0;
        balls = 0;
        strikes = 0;
        inning = 1;
        halfInningDone = false;
        homeRunTrot = false;
        animating = false;
        pendingResult = 0;
        baseOccupied = new byte[3];
        baseRunner = new byte[3];
    }

    public static final void releaseMatch() {
        // Slot 0 keeps the ball unit. Every other slot loses its unit and that unit's tile set.
        for (int n = 1; n < 16; n++) {
            if (sprites[n] != null) {
                unloadAnim(sprites[n].spriteData);
                sprites[n] = null;
            }
        }
        if (animations != null) {
            for (int n = 0; n < animations.length; n++) {
                unloadAnim(animations[n]);
            }
            animations = null;
        }
        activeActor = null;
        playerStats = null;
        pitcherStats = null;
        playerNames = null;
        teamNames = null;
        teamShortNames = null;
        statusImage = null;
        // The match state goes back to 0.
        state = 0;
        miniMapImage = null;
        clearTileSet(7);
        clearTileSet(9);
        powerMeter = null;
        accuracyMeter = null;
    }

    public static final void drawPitchMeter() {
        drawText("ACC", powerMeter[2] - 14, powerMeter[3] - 8, 2, 1, graphics);
        drawText("POW", powerMeter[2] + 16, powerMeter[3] - 8, 2, 1, graphics);
        // These texts appear only when the two perfect bits are not both set; both together show
        // the perfect pitch line in updateScene instead.
        if ((pitchFlags & 3) != 3) {
            if ((pitchFlags & 2) != 0) {
                drawText("^PERFECT", powerMeter[2] + 33 - 6, powerMeter[3], 2, 0, graphics);
            }
            if ((pitchFlags & 1) != 0) {
                drawText("^PERFECT", powerMeter[2] - 40, powerMeter[3] + 10, 2, 0, graphics);
            } else if ((pitchFlags & 4) != 0) {
                drawText("^GOOD", powerMeter[2] - 40, powerMeter[3] + 10, 2, 0, graphics);
            }
        }
        drawAnim(powerMeter, graphics);
        if (powerSet) {
            // After the power press, frame 0 is drawn over the meter as well.
            drawAnimFrame(powerMeter, 0, graphics);
        }
        drawAnim(accuracyMeter, graphics);
    }

    // Picks the view point from the direction (dx, dy); with smooth set it moves there in 15 steps.
    public static final void aimView(int dx, int dy, Unit target, boolean smooth) {
        int targetX;
        int targetY;
        if (dx == 0 && dy == 0) {
            targetX = 64;
            // The targets are where the followed unit sits in the view, so a move toward +x puts
            // it at 25 and leaves most of the view ahead of it.
            targetY = 64;
        } else if (dx == 0) {
            if (dy > 0) {
                targetX = 64;
                targetY = 25;
            } else {
                targetX = 64;
                targetY = 102;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                targetX = 25;
                targetY = 64;
            } else {
                targetX = 102;
                targetY = 64;
            }
        } else {
            // slope is |dy / dx| in 1/128 units. Above 256 (steeper than 2 to 1) counts as
            // vertical, above 64 as diagonal, and anything lower as horizontal. dx 100 with dy 150
            // gives 192, a diagonal.
            int slope = Math.abs((dy << 7) / dx);
            if (dy > 0) {
                if (dx > 0) {
                    if (slope > 256) {
                        targetX = 64;
                        targetY = 25;
                    } else if (slope > 64) {
                        targetX = 25;
                        targetY = 25;
                    } else {
                        targetX = 25;
                        targetY = 64;
                    }
                } else if (slope > 256) {
                    targetX = 64;
                    targetY = 25;
                } else if (slope > 64) {
                    targetX = 102;
                    targetY = 25;
                } else {
                    targetX = 102;
                    targetY = 64;
                }
            } else if (dx > 0) {
                if (slope > 256) {
                    targetX = 64;
                    targetY = 102;
                } else if (slope > 64) {
                    targetX = 25;
                    targetY = 102;
                    hitDirection = 97;
                } else {
                    targetX = 25;
                    targetY = 64;
                }
            } else if (slope > 256) {
                targetX = 64;
                targetY = 102;
            } else if (slope > 64) {
                targetX = 102;
                targetY = 102;
                hitDirection = 4;
            } else {
                targetX = 102;
                targetY = 64;
            }
        }
        if (smooth) {
            viewSteps = 15;
            // Steps are truncated: from 64 to 25 the step is -39 / 15 = -2, so after 15 frames the
            // offset is 34.
            cameraStepX = (targetX - cameraOffsetX) / viewSteps;
            cameraStepY = (targetY - cameraOffsetY) / viewSteps;
        } else {
            cameraOffsetX = targetX;
            cameraOffsetY = targetY;
        }
        if (target != activeActor) {
            activeActor = target;
        }
    }

    public static final void drawMatchResult() {
        if (stateTimer >= 90) {
            if (stateTimer % 8 < 4) {
                drawText(loadString(1671, 0), 64, 90, 2, 1, graphics);
            }
            // Any held key (pressedKeys, not only a new press), or 180 frames, leaves the result
            // screen.
            if (stateTimer > 180 || pressedKeys != 0) {
                endMatch();
                return;
            }
        }
        if (stateTimer < 90) {
            drawText(loadString(2063, 0), 64, 14, 2, 1, graphics);
            // The away team appears at frame 30, the home team at 60, and the prompt blinks from
            // 90.
            if (stateTimer >= 30) {
                drawTeamName(awayTeam, 34);
            }
            if (stateTimer >= 60) {
                drawTeamName(homeTeam, 96);
            }
        }
    }

    // Shows a hint once, unless hints are off or it was already shown.
    public static final void showHint(int hint, int text) {
        // The hint is a bit in hintsShown. The current state is kept in hintData[2] so state 43
        // can return to it. This method does not set the bit.
        if (hintsOn && (hintsShown & hint) == 0) {
            hintData[0] = hint;
            hintData[1] = text;
            hintData[2] = state;
            setState(43);
        }
    }

    public static final void setCamera(int x, int y) {
        cameraX = Math.max(x, 0);
        cameraY = Math.max(y, 0);
        cameraX = Math.min(cameraX, 488);
        cameraY = Math.min(cameraY, 552);
    }

    // The match, one frame: the state machine over `state` from the first pitch to the result.
    public static final void updateFrame() {
        stateTimer++;
        // The back key pauses any moment of play; the flash, the menus, the result and the hints
        // keep it. The menu starts next frame, as the same key would close it at once.
        if (hasKey(65536) && state != 13 && (state < 28 || state > 34) && (state < 41 || state > 43)) {
            menuItems = null;
            setState(28);
            return;
        }
        switch (state) {
        case 0:
        case 6:
            // A new batter: his name and the next ones on the top half, the close-up below.
            if (!screenDrawn) {
                // Fielders are hidden for the close-up, and the batter and pitcher are shown.
                placeFielders(false);
                setBatterUnitsActive(true);
                loadPitchMix();
                placeBatter();
                resetField();
                recenterOnPlayer();
                drawTopPanel(0);
            }
            // The scoreboard would cover the top panel.
            redrawScoreboard = false;
            drawCloseUp(64);
            if (state == 0) {
                drawPitchingPanel(sprites[10].side == 0 ? 68 : 2, 108);
            } else {
                drawBattingPanel(sprites[10].side == 0 ? 61 : 2, 108);
            }
            // A key in this mask, or 45 frames, moves on to the pitch: state 22 when the player
            // pitches, 7 when the CPU does.
            if (hasKey(4227136) || stateTimer > 45) {
                topPanelShown = false;
                redrawScoreboard = true;
                changeState(state == 0 ? 22 : 7);
            }
            break;
        case 22:
            // The player picks the pitch: 2/4/6/8 the way it breaks, 5 to go on.
            stateTimer %= 5;
            if (drawCloseUp(16)) {
                // stateTimer was wrapped at 5 above, which drives the arrow bob in drawPitchZone.
                drawPitchZone(60, 34);
                drawCursor();
                // The four masks choose pitches 1 to 4.
                if (hasKey(262152)) {
                    sprites[0].state = 1;
                } else if (hasKey(1048704)) {
                    sprites[0].state = 2;
                } else if (hasKey(524320)) {
                    sprites[0].state = 3;
                } else if (hasKey(2097664)) {
                    sprites[0].state = 4;
                } else if (hasKey(4194368)) {
                    changeState(23);
                }
            }
            break;
        case 23:
            // The target, moved while a direction is held; 5 starts the meter.
            if (drawCloseUp(16)) {
                int k = pressedKeys;
                // Held keys move the target 2 pixels (256 fixed-point units) per frame, inside
                // 40..88 by 56..108 pixels.
                Unit.aimX = Math.max(5120, Math.min(11264, Unit.aimX + ((k & 1048704) != 0 ? 256 : 0) - ((k & 524320) != 0 ? 256 : 0)));
                Unit.aimY = Math.max(7168, Math.min(13824, Unit.aimY + ((k & 2097664) != 0 ? 256 : 0) - ((k & 262152) != 0 ? 256 : 0)));
                drawPitchTarget(2, 20, 46, 31, false);
                drawTarget();
                if (hasKey(4194368)) {
                    // State 1 and releaseMatch drop the meter's tiles, so they are loaded for each pitch.
                    loadTileSet(14409, 14529);
                    powerMeter = newAnimState(9);
                    // The power meter loops animation 0. The accuracy meter starts on animation 1,
                    // which updateScene swaps with 2 until the power press.
                    queueAnim(powerMeter, 0, true);
                    setPosition(powerMeter, 64, 104);
                    accuracyMeter = newAnimState(9);
                    queueAnim(accuracyMeter, 1, false);
                    setPosition(accuracyMeter, 64, 104);
                    powerSet = false;
                    pitchFlags = 0;
                    pitchScore = 0;
                    changeState(44);
                }
            }
            break;
        case 44:
            // The meter itself runs in updateScene, which moves on to state 1.
            if (drawCloseUp(16)) {
                drawPitchTarget(2, 20, 46, 31, true);
                drawTarget();
            }
            break;
        case 7:
            // The CPU pitches: a pitch by its pitcher's mix, a target around the zone, some power.
            if (drawCloseUp(16)) {
                drawCursor();
                steal();
                if (stateTimer > 12) {
                    int r = Math.abs(random.nextInt() % 100);
                    int t = 0;
                    // r, from 0 to 99, is reduced by each share in turn. Shares 40, 30, 20, 10
                    // with r 75 give 35, 5, -15, so t is 2 and the pitch is 3.
                    while (t < 3 && (r -= pitchShares[t]) >= 0) {
                        t++;
                    }
                    sprites[0].state = t + 1;
                    // The target lands within 19 pixels of (64, 84). pitchFlags & 5 can hold bits
                    // 1 and 4, but never the perfect power bit 2.
                    Unit.aimX = 8192 + (random.nextInt() % 20 << 7);
                    Unit.aimY = 10752 + (random.nextInt() % 20 << 7);
                    pitchScore = (byte) Math.abs(random.nextInt() % 5);
                    pitchFlags = (byte) (random.nextInt() & 5);
                    // Past the frames the player's meter is shown.
                    deliveryFrame = 14;
                    changeState(1);
                }
            }
            break;
        case 1:
            // The delivery; the ball leaves the hand on its third step.
            if (++deliveryFrame == 15) {
                // After the player's meter deliveryFrame starts at 0, so animation 2 begins 15
                // frames later. The CPU sets it to 14, so animation 2 begins at once.
                playAnim(sprites[11].spriteData, 2);
            }
            if (sprites[11].hasBall && sprites[11].spriteData[5] == 2 && sprites[11].spriteData[7] >= 2) {
                sprites[11].hasBall = false;
                sprites[0].startMotion();
                changeState(35);
            }
            drawCloseUp(16);
            break;
        case 35:
            // The pitch on its way; the batting player swings with 5 or fire.
            if (playerBatting && hasKey(4194368) && sprites[10].spriteData[5] == 1) {
                // A swing can start only from animation 1.
                playAnim(sprites[10].spriteData, 3);
            }
            if (drawCloseUp(16)) {
                drawCursor();
                steal();
            }
            break;
        case 13:
            // The white flash of contact, then the ball is in play.
            if (stateTimer > 2) {
                ballHit = true;
                launchHit();
                stateTimer = 0;
            }
            break;
        case 4:
            // The ball leaves the bat, the view shaking, before the field view takes over.
            graphics.setClip(0, 0, VIEW_W, VIEW_H);
            drawPitchOverlay(true);
            updateSprites();
            // The ball moves right by its horizontal travel since the hit and up by its height.
            drawSprite(5, 6, 61 + (sprites[0].posX - hitStartX >> 7), 96 - (Unit.height >> 7), 0, graphics);
            if (state == 4 && stateTimer > 6) {
                resetForPlay();
                cameraOffsetX = 64;
                cameraOffsetY = 64;
                aimView(sprites[0].posX - 39424, sprites[0].posY - 72064, sprites[0], true);
                ballInAir = (sprites[0].flags & 1) != 0;
                selectedFielder = 0;
                // the mini-map goes to the side the ball is not hit to
                miniMapX = sprites[0].posX > 39424 ? 5 : 96;
                changeState(5);
            }
            break;
        case 5:
            updateSprites();
            if (state != 5) {
                break;
            }
            updateCamera(cameraOffsetX, cameraOffsetY);
            handleInput();
            updateScene();
            if (state != 5) {
                break;
            }
            // The play is over at the third out, or once the ball is held or dead and nobody runs:
            // a batter who got on or was put out by a throw is done.
            if (outs < 3 && (sprites[0].flags & 1024) == 0 && ((sprites[0].flags & 256) == 0 || runnersMoving())) {
                // The timer restarts at 1500 ms until the play settles.
                playOverTimer = 1500;
            } else if ((playOverTimer -= frameMillis) <= 0 && messageFrames == 0) {
                // Counts down by real frame time and also waits for the banner. A hit ball that
                // was neither caught nor dead moves the batting order on.
                if (ballHit && !Unit.flyCaught && (sprites[0].flags & 1024) == 0) {
                    resetTurn();
                }
                nextPitch();
            }
            break;
        case 40:
            // A walk: the view follows the batter to first and the forced runners on.
            if (batterRunner != null && activeActor != batterRunner) {
                activeActor = batterRunner;
                callMessage = 4;
                placeFielders(true);
            }
            updateSprites();
            updateCamera(64, 64);
            updateScene();
            if (state == 40 && messageFrames == 0 && !runnersMoving()) {
                nextPitch();
            }
            break;
        case 26:
            // A home run: every runner trots home.
            if (batterRunner != null && activeActor != batterRunner) {
                activeActor = batterRunner;
                stateTimer = 0;
                showMessage(loadString(171, 0), 64, 32, 40, true);
            }
            updateSprites();
            updateCamera(64, 64);
            updateScene();
            // The trot ends when every unit has finished or after 150 frames.
            if (state == 26 && messageFrames == 0 && (Unit.unitCount <= 0 || stateTimer > 150)) {
                homeRunTrot = false;
                clearSprites();
                nextPitch();
            }
            break;
        case 25:
        case 14:
            // The call and the pitch's mark stay up while the message shows.
            drawCloseUp(16);
            if (state == 25 && messageFrames == 0 && stateTimer > 4) {
                pitchResolved = false;
                nextPitch();
            } else if (state == 14 && messageFrames == 0 && stateTimer > 8) {
                changeSides();
            }
            break;
        case 19:
            // The line score between the halves.
            if (!screenDrawn) {
                drawTopPanel(1);
            }
            redrawScoreboard = false;
            drawCloseUp(64);
            if (hasKey(4227136) || stateTimer > 60) {
                nextPitch();
            }
            break;
        case 41:
        case 42:
            // The result: the winner, both teams and their runs, then the match is left.
            if (pendingResult != 0) {
                pendingResult = 0;
                stateTimer = 0;
                screenDrawn = false;
            }
            if (!screenDrawn) {
                refreshScreen(true);
                drawText(loadString(state == 41 ? 180 : 188, 0), 64, 30, 0, 1, graphics);
                screenDrawn = true;
            }
            // The prompt's strip is cleared so that it blinks.
            graphics.setClip(0, 88, VIEW_W, 14);
            refreshScreen(false);
            graphics.setClip(0, 0, VIEW_W, VIEW_H);
            drawMatchResult();
            break;
        case 43:
            // A hint, once: 5 marks it shown and goes back to the moment it interrupted.
            if (!screenDrawn) {
                drawHintBox();
                screenDrawn = true;
            }
            if (hasKey(4227136)) {
                hintsShown |= hintData[0];
                screenDrawn = false;
                redrawScoreboard = true;
                if (hintData[2] == 44) {
                    graphics.setClip(0, 17, VIEW_W, VIEW_H);
                    drawPitchOverlay(false);
                }
                setState(hintData[2]);
            }
            break;
        case 28:
            // Pause menu: resume, options, main menu, quit. hideNotify may get here without it.
            if (menuItems == null) {
                menuItems = new String[] { loadString(358, 0), loadString(36, 3), loadString(413, 0), loadString(371, 0) };
                selectedItem = 0;
                confirmExit = false;
                screenDrawn = false;
            }
            handlePauseMenu();
            if (state == 33) {
                initOptions();
            }
            break;
        case 33:
            updateOptionsMenu();
            if (state == 28) {
                menuItems = null;
            }
            break;
        default:
            break;
        }
    }

    /**
     * The close-up of pitcher and batter from y = top down: backdrop, units and the scene's texts.
     * Returns false when the frame changed the state, whose own drawing is then left out.
     */
    public static final boolean drawCloseUp(int top) {
        int s = state;
        // While the scoreboard is pending, the whole screen is repainted; otherwise only from top
        // down.
        graphics.setClip(0, redrawScoreboard ? 0 : top, VIEW_W, VIEW_H);
        drawPitchOverlay(false);
        updateSprites();
        if (state == s) {
            updateScene();
        }
        return state == s;
    }

    /** The strike zone and the target of the pitch. */
    public static final void drawTarget() {
        graphics.setClip(0, 0, VIEW_W, VIEW_H);
        graphics.setColor(0xFFFFFF);
        // The zone box spans 54..74 by 70..98 pixels. The cross at the aim point is 7 pixels wide.
        graphics.drawRect(54, 70, 20, 28);
        graphics.setColor(0xFF2020);
        int x = Unit.aimX >> 7;
        int y = Unit.aimY >> 7;
        graphics.drawLine(x - 3, y, x + 3, y);
        graphics.drawLine(x, y - 3, x, y + 3);
    }

    /**
     * Before the pitch reaches the plate, the batting player's #, 0 and * send the runner on
     * first, second or third to steal; a pitch not hit then brings the catcher's throw.
     */
    public static final void steal() {
        // Masks 4096, 2 and 2048 pick lanes 1, 2 and 3. With none of them new, lane 0 is searched.
        Unit runner = findRunnerOnBase(hasKey(4096) ? 1 : hasKey(2) ? 2 : hasKey(2048) ? 3 : 0);
        // Only when batting, and only a runner in state 3 takes the order.
        if (playerBatting && runner != null && runner.state == 3) {
            runner.giveOrder(1);
        }
    }

    /** Whether a runner is still on his way to a base. */
    public static final boolean runnersMoving() {
        for (int i = 12; i < 16; i++) {
            // State 1 is the running state that walk, flyOut and advanceRunners set.
            if (sprites[i] != null && sprites[i].state == 1) {
                return true;
            }
        }
        return false;
    }

    /** Back to the close-up after a play or a call: the same batter, a new one, or the half's end. */
    public static final void nextPitch() {
        if (outs > 2) {
            endHalfInning();
            return;
        }
        placeFielders(false);
        setBatterUnitsActive(true);
        resetField();
        recenterOnPlayer();
        topPanelShown = false;
        struckOut = false;
        // An empty count means a new batter and his introduction. Otherwise the at-bat goes on
        // with the next pitch, picked by the CPU (7) when the player bats or by the player (22).
        if (balls + strikes == 0) {
            changeState(playerBatting ? 6 : 0);
        } else {
            changeState(playerBatting ? 7 : 22);
        }
    }

    /** Three outs: the close-up shows the last call until state 14 changes sides. */
    public static final void endHalfInning() {
        placeFielders(false);
        recenterOnPlayer();
        topPanelShown = false;
        changeState(14);
    }

    /**
     * After the top of the last inning with the home side ahead, or any later bottom half that is
     * not tied, the match is over; else the teams swap bat and field, with their uniforms.
     */
    public static final void changeSides() {
        int home = teamScores[homeTeam];
        int away = teamScores[awayTeam];
        // With inningCount 3 the test starts at half 5. After a top half (odd) the match ends if
        // home leads; after a bottom half it ends if the runs differ. At 3 to 2 after half 6 it
        // ends; at 2 to 2 a seventh half follows.
        if (inning >= (inningCount << 1) - 1 && ((inning & 1) != 0 ? home > away : home != away)) {
            // 41 when team 0 leads, 42 otherwise.
            changeState(teamScores[0] > teamScores[1] ? 41 : 42);
            return;
        }
        inning++;
        outs = 0;
        balls = 0;
        strikes = 0;
        fieldingTeam = battingTeam;
        battingTeam = 1 - fieldingTeam;
        playerBatting = battingTeam == 0;
        clearSprites();
        // Palette rows follow the new sides: set 1 takes the batting team's row, sets 0 and 3 the
        // fielding team's.
        paletteIndex[1] = teamStyles[battingTeam];
        paletteIndex[0] = teamStyles[fieldingTeam];
        paletteIndex[3] = teamStyles[fieldingTeam];
        loadPitchMix();
        changeState(19);
    }

    // A strikeout: the next batter comes up and the out is added.
    public static final void finishAtBat(boolean keepInput) {
        resetTurn();
        addOut(keepInput);
    }

    public static final void setActionRequested(boolean requested) {
        for (int i = 1; i <= 9; i++) {
            sprites[i].actionRequested = requested;
        }
    }

    // A team's name and runs on the result screen, centred on column x.
    public static final void drawTeamName(int team, int x) {
        // Team 0 is drawn in style 0.
        drawText(teamNames[team], x, 50, team == 0 ? 0 : 2, 1, graphics);
        drawText(new StringBuffer().append("").append(teamScores[team]).toString(), x, 62, 2, 1, graphics);
    }

    // Layer 1 holds 4-bit values packed two per byte; the other layer one byte per cell.
    public static final int getMapTile(int layer, int col, int row) {
        // The grid is 77 columns by 85 rows, and any cell outside it reads as 0. Layer 0 takes one
        // byte per cell in the first 6545 (77*85) bytes of mapData. Layer 1 follows from offset
        // 6545, packed two cells per byte.
        if (col >= 0 && row >= 0 && col < 77 && row < 85) {
            if (layer == 1) {
                int cell = row * 77 + col;
                // Cell 10 reads the high nibble of byte 6545 + 5, and cell 11 the low nibble of
                // the same byte.
                byte packed = mapData[6545 + (cell >> 1)];
                if ((cell & 1) == 1) {
                    return packed & 0xf;
                }
                return packed >> 4 & 0xf;
            }
            return mapData[row * 77 + col] & 0xff;
        }
        return 0;
    }

	// Draws the 128x128 view from the 136x136 wrap-around tile buffer, redrawing only newly exposed tiles.
	public static final void drawViewport(Graphics g) {
		ensureBuffer();
		// Rounds the view down to whole 8-pixel tiles. The buffer covers 17 tiles, 136 pixels,
		// each way.
		int left = cameraX & -8;
		int top = cameraY & -8;
		int right = left + 136 - 8;
		int bottom = top + 136 - 8;
		// Keeps the last column inside the 616-pixel-wide map. The rows are kept inside its
		// 680-pixel height below.
		if (right >= 616) {
			right -= 8;
		}

		if (bottom >= 680) {
			bottom -= 8;
		}

		// bufferLeft, bufferTop, bufferRight and bufferBottom hold the left, top, right and
		// bottom of the region already in the buffer. If the new region is within 136 pixels of
		// it, only the newly exposed tile columns and rows are drawn. Otherwise, or after
		// ensureBuffer sets them to -1, the whole region is redrawn.
		if (bufferLeft >= 0 && Math.abs(left - bufferLeft) <= 136 && Math.abs(top - bufferTop) <= 136) {
			if (bufferLeft != left) {
				int from;
				int to;
				// Scrolling right draws columns past the old right edge up to the new one.
				// Scrolling left draws from the new left edge up to the old one.
				if (bufferLeft < left) {
					from = bufferRight + 8;
					to = right;
				} else {
					from = left;
					to = bufferLeft - 8;
				}

				drawTileRegion(from, top, to, bottom);
				bufferLeft = left;
				bufferRight = right;
			}

			if (bufferTop != top) {
				int from;
				int to;
				if (bufferTop < top) {
					from = bufferBottom + 8;
					to = bottom;
				} else {
					from = top;
					to = bufferTop - 8;
				}

				drawTileRegion(left, from, right, to);
				bufferTop = top;
				bufferBottom = bottom;
			}
		} else {
			drawTileRegion(left, top, right, bottom);
			bufferLeft = left;
			bufferTop = top;
			bufferRight = right;
			bufferBottom = bottom;
		}

		// Buffer positions wrap at 136. With cameraX 100, srcX is 100 and wrapX is 228 % 136 = 92,
		// so the view takes 36 pixels from buffer x 100 and 92 from x 0.
		int srcX = cameraX % 136;
		int srcY = cameraY % 136;
		int wrapX = (cameraX + VIEW_W) % 136;
		int wrapY = (cameraY + VIEW_H) % 136;
		if (wrapX > srcX) {
			if (wrapY > srcY) {
				drawImageClipped(g, srcX, srcY, VIEW_W, VIEW_H, 0, 0);
			} else {
				drawImageClipped(g, srcX, srcY, VIEW_W, VIEW_H - wrapY, 0, 0);
				drawImageClipped(g, srcX, 0, VIEW_W, wrapY, 0, VIEW_H - wrapY);
			}
		} else if (wrapY > srcY) {
			drawImageClipped(g, srcX, srcY, VIEW_W - wrapX, VIEW_H, 0, 0);
			drawImageClipped(g, 0, srcY, wrapX, VIEW_H, VIEW_W - wrapX, 0);
		} else {
			drawImageClipped(g, srcX, srcY, VIEW_W - wrapX, VIEW_H - wrapY, 0, 0);
			drawImageClipped(g, srcX, 0, VIEW_W - wrapX, wrapY, 0, VIEW_H - wrapY);
			drawImageClipped(g, 0, srcY, wrapX, VIEW_H - wrapY, VIEW_W - wrapX, 0);
			drawImageClipped(g, 0, 0, wrapX, wrapY, VIEW_W - wrapX, VIEW_H - wrapY);
		}
	}

	public static final void drawImageClipped(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
		g.setClip(destX, destY, width, height);
		// While topPanelShown is set, drawing is limited to the lower half, y 64..127.
		if (topPanelShown) {
			g.clipRect(0, 64, VIEW_W, 64);
		}

		g.drawImage(bufferImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
	}

	public static final void drawTileRegion(int left, int top, int right, int bottom) {
		int bufY = top % 136;
		int startBufX = left % 136;
		int tileRow = top >> 3;
		// drawTile reads this field, so it is set for the loop and cleared afterwards.
		directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);

		int y;
		for (y = top; y <= bottom; y += 8) {
			int bufX = startBufX;
			int tileCol = left >> 3;

			for (int x = left; x <= right; x += 8) {
				// Each tile lands at its position modulo 136, wrapping to 0.
				drawTile(tileCol++, tileRow, bufferGraphics, bufX, bufY);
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
		byte tile = (byte) getMapTile(0, tileCol, tileRow);
		int tileIndex = tile & 127;
		// the high bit of a tile marks it as mirrored
		int transform;
		if ((tile & 128) != 0) {
			transform = 8192;
		} else {
			transform = 0;
		}

		// Clips to the tile, so nothing else in the buffer is touched.
		g.setClip(x, y, 8, 8);
		// The tile index selects an 8-pixel column of the 472-wide strip. 444 is the
		// DirectGraphics 12-bit RGB format, with no alpha.
		directGraphics.drawPixels(tilePixels, false, tileIndex << 3, 472, x, y, 8, 8, transform, 444);
	}

	public static final boolean isRecordFlagSet(int recordId) {
		// Byte recordId - 1 of record 1. A missing store or record reads as not set.
		byte[] flags = readRecord(1);
		boolean set = false;
		if (flags != null && flags[recordId - 1] != 0) {
			set = true;
		}

		return set;
	}

	public static final boolean hasRecordStore() {
		try {
			// Opening without create fails when the store is absent, which returns false.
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

		// For record 1, saveRecord first writes the fresh flags with byte 0 set and then replaces
		// record 1 with this array, so the cleared flags are what remain.
		saveRecord(1, flags, flags.length);
	}

	public static final boolean saveRecord(int recordId, byte[] data, int length) {
		// The flag for recordId is set before the data is written. Byte 0 marks record 1 itself.
		byte[] flags;
		(flags = readRecord(1))[recordId - 1] = 1;

		try {
			RecordStore store = RecordStore.openRecordStore(loadString(2093, 0), false);
			try {
				store.setRecord(1, flags, 0, flags.length);
				store.setRecord(recordId, data, 0, length);
			} finally {
				// The store is closed even when a write throws.
				store.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static final byte[] readRecord(int recordId) {
		byte[] data = null;

		try {
			RecordStore store;
			// An id past the record count returns null, the same as a missing store.
			if (recordId <= (store = RecordStore.openRecordStore(loadString(2093, 0), false)).getNumRecords()) {
				data = store.getRecord(recordId);
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}

		return data;
	}

	public static final void saveGameState() {
		if (quickMatch) {
			return;
		}

		// Layout: two team indices, inning, inningCount, balls, strikes, outs, both
		// orderPositions, playerBatting, the batting, fielding, home and away teams, both styles,
		// the round, five opponents, 100 inning runs, both scores and three base entries, which is
		// 127 of the 130 bytes.
		int pos = 0;
		byte[] data;
		(data = new byte[130])[pos++] = selectedTeams[0];
		data[pos++] = selectedTeams[1];
		data[pos++] = (byte) inning;
		data[pos++] = (byte) inningCount;
		data[pos++] = (byte) balls;
		data[pos++] = (byte) strikes;
		data[pos++] = (byte) outs;
		data[pos++] = orderPosition[0];
		data[pos++] = orderPosition[1];
		data[pos++] = (byte) (playerBatting ? 1 : 0);
		data[pos++] = (byte) battingTeam;
		data[pos++] = (byte) fieldingTeam;
		data[pos++] = (byte) homeTeam;
		data[pos++] = (byte) awayTeam;
		data[pos++] = teamStyles[0];
		data[pos++] = teamStyles[1];
		data[pos++] = (byte) tournamentRound;
		if (opponents != null) {
			System.arraycopy(opponents, 0, data, pos, 5);
		}

		// The opponent bytes are reserved even outside a tournament, so the layout stays fixed.
		pos += 5;
		System.arraycopy(inningRuns, 0, data, pos, inningRuns.length);
		pos += inningRuns.length;
		data[pos++] = teamScores[0];
		data[pos++] = teamScores[1];
		// Refreshes baseOccupied from the runners before it is written.
		recordRunners();

		for (int i = 0; i < 3; ++i) {
			if (baseOccupied[i] == 0) {
				data[pos++] = -1;
			} else {
				// Each base stores the runner's player slot, or -1 when empty. loadMatch step 9
				// reads it.
				data[pos++] = (byte) sprites[baseOccupied[i]].slotIndex;
			}
		}

		if (tournament) {
			// Tournament and normal games keep separate records, 4 and 3.
			saveRecord(4, data, data.length);
		} else {
			saveRecord(3, data, data.length);
		}

		System.gc();
	}

	public static final void loadGameState() {
		byte[] data;
		if (tournament) {
			data = readRecord(4);
		} else {
			data = readRecord(3);
		}

		// A missing record leaves the fresh values resetMatch set.
		if (data != null) {
			int pos = 0;
			selectedTeams[0] = data[pos++];
			selectedTeams[1] = data[pos++];
			// loadTeams runs after the two selectedTeams bytes are restored and before the rest is
			// read.
			loadTeams();
			inning = data[pos++];
			inningCount = data[pos++];
			balls = data[pos++];
			strikes = data[pos++];
			outs = data[pos++];
			// orderPosition, inningRuns and teamScores were created by resetMatch in loadMatch
			// step 0, before this call.
			orderPosition[0] = data[pos++];
			orderPosition[1] = data[pos++];
			playerBatting = data[pos++] == 1;
			battingTeam = data[pos++];
			fieldingTeam = data[pos++];
			homeTeam = data[pos++];
			awayTeam = data[pos++];
			teamStyles[0] = data[pos++];
			teamStyles[1] = data[pos++];
			tournamentRound = data[pos++];
			if (opponents != null) {
				System.arraycopy(data, pos, opponents, 0, 5);
			}

			pos += 5;
			System.arraycopy(data, pos, inningRuns, 0, inningRuns.length);
			pos += inningRuns.length;
			teamScores[0] = data[pos++];
			teamScores[1] = data[pos++];

			for (int i = 0; i < 3; ++i) {
				baseOccupied[i] = data[pos++];
			}

			System.gc();
		}
	}

	public static final void saveSettings() {
		// The hints byte is stored as on only when hints are on and none has been confirmed this
		// run. Byte 1 is the ball trail, and bytes 2 to 5 stay 0.
		byte[] settings;
		(settings = new byte[6])[0] = (byte) (hintsOn && hintsShown <= 0 ? 1 : 0);
		settings[1] = (byte) (ballTrailOn ? 1 : 0);
		saveRecord(2, settings, settings.length);
	}

	public static final void drawScrollArrows(int x, int topY, int bottomY, int visibleCount, boolean always) {
		graphics.setClip(0, 0, VIEW_W, VIEW_H);
		// With always, both arrows are drawn. Otherwise the top arrow needs a scrolled list and
		// the bottom arrow needs more items below.
		if (always || scrollOffset > 0) {
			drawLineFan(graphics, x, topY - 6, 1, 0, 4, 16645888, 13176576);
		}

		if (always || scrollOffset < menuCount - visibleCount) {
			drawLineFan(graphics, x, bottomY + 6, -1, 0, 4, 16645888, 13176576);
		}
	}

	public static final void showMessage(String text, int x, int y, int duration, boolean blink) {
		messageText = text;
		messageX = x;
		messageY = y;
		// duration is in frames. A later call replaces a banner that is still showing.
		messageFrames = duration;
		messageBlink = blink;
	}

	public static final void drawMessage(Graphics g) {
		if (messageFrames != 0) {
			// Blinking shows the banner for 5 frames out of every 10.
			if (!messageBlink || messageFrames % 10 < 5) {
				drawTitleBanner(messageText, messageX, messageY);
			}

			--messageFrames;
			if (messageFrames == 0) {
				// The state's timer restarts when the banner ends, so waits after a message count
				// from its end.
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
				// Line i runs from (x + (stepX + stepY) * i, y + (stepY + stepX) * i) to (x +
				// (stepX - stepY) * i, y + (stepY - stepX) * i). With stepY 1, stepX 0 and count
				// 4, these are rows y to y + 3, widening 1, 3, 5 and 7 pixels.
				g.drawLine(x + stepX * i + stepY * i, y + stepY * i + stepX * i, x + stepX * i - stepY * i, y + stepY * i - stepX * i);
			}

			// The inner layer starts one step in and is two lines shorter, leaving a one-pixel rim
			// in the outline colour.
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
		if (bufferImage == null) {
			// backdropPixels is released before the 136x136 buffer is allocated, to free memory
			// first.
			backdropPixels = null;
			System.gc();
			bufferImage = Image.createImage(136, 136);
			bufferGraphics = bufferImage.getGraphics();
			bufferLeft = -1;
			bufferTop = -1;
		}

	}

	public static final void loadResource(String path, int size) {
		resourceBuffer = null;
		System.gc();
		// The old buffer is collected first so the new one fits.
		resourceBuffer = new byte[size];

		try {
			// An absolute path, resolved from the application's resources.
			InputStream stream = path.getClass().getResourceAsStream(path);
			// The first resourceOffset bytes of the resource are skipped. On any failure the buffer
			// stays allocated and zero-filled.
			if (resourceOffset != 0) {
				stream.skip(resourceOffset);
			}

			stream.read(resourceBuffer);
			stream.close();
			System.gc();
		} catch (Exception e) {
			return;
		}
	}

	// Reads a palette followed by a width x height table of palette indices.
	public static final short[] loadShortTable(int offset) {
		loadResource("/a", 13306);
		// Layout at offset: a palette size byte, that many 16-bit colours, the width, the height,
		// then one palette index byte per pixel. Each index is replaced by its colour.
		byte paletteSize = resourceBuffer[offset++];
		int paletteStart = offset;
		int pos = offset + paletteSize * 2;
		short width = readShort(pos);
		pos += 2;
		short height = readShort(pos);
		pos += 2;
		short[] table = new short[width * height];

		for (int i = 0; i < table.length; ++i) {
			table[i] = readShort(paletteStart + resourceBuffer[pos + i] * 2);
		}

		resourceBuffer = null;
		return table;
	}

	public static final void loadSounds() {
		loadResource("/c", 10183);
		sounds = new Sound[5];
		// Five length-prefixed sound blocks start at byte 9820 of "/c", each length a
		// little-endian short.
		int pos = 9820;

		for (int i = 0; i < 5; ++i) {
			short length = readShort(pos);
			pos += 2;
			byte[] soundData = new byte[length];
			System.arraycopy(resourceBuffer, pos, soundData, 0, length);
			sounds[i] = new Sound(soundData, 1);
			// Full gain, 255.
			sounds[i].setGain(255);
			pos += length;
		}

		resourceBuffer = null;
	}

	public static final void playSound(int index) {
		for (int i = 0; i < 5; ++i) {
			// All five sounds are stopped first, so at most one plays. It plays once.
			sounds[i].stop();
		}

		if (soundEnabled) {
			sounds[index].play(1);
		}
	}

	public static final void loadTileData(byte[] data, int pos, int palettePos) {
		byte setId = data[pos];
		// A set whose tile count is nonzero counts as already loaded and is skipped. clearTileSet
		// zeroes that count so the set can be loaded again.
		if (tileCounts[setId] != 0) {
			return;
		}

		++pos;
		// Tile, frame and animation counts, read as unsigned bytes.
		tileCounts[setId] = (short) (data[pos++] & 255);
		frameCounts[setId] = (short) (data[pos++] & 255);
		animCounts[setId] = (short) (data[pos++] & 255);
		tileSizes[setId] = new byte[tileCounts[setId] * 2];

		int i;
		for (i = 0; i < tileCounts[setId]; ++i) {
			tileSizes[setId][i * 2 + 0] = data[pos++];
			tileSizes[setId][i * 2 + 1] = data[pos++];
		}

		frameParts[setId] = new byte[frameCounts[setId]][];
		frameHeaders[setId] = new byte[frameCounts[setId] << 1];

		int j;
		for (i = 0; i < frameCounts[setId]; ++i) {
			// Frame header: the step duration byte, then the part count.
			frameHeaders[setId][i << 1] = data[pos++];
			frameHeaders[setId][(i << 1) + 1] = data[pos++];
			frameParts[setId][i] = new byte[(frameHeaders[setId][(i << 1) + 1] & 255) * 4];

			for (j = 0; j < frameHeaders[setId][(i << 1) + 1]; ++j) {
				System.arraycopy(data, pos, frameParts[setId][i], j * 4, 4);
				pos += 4;
			}
		}

		animSteps[setId] = new byte[animCounts[setId]][];

		for (i = 0; i < animCounts[setId]; ++i) {
			// Each entry keeps its leading length byte. getAnimLength returns that byte and
			// getStepFrame skips past it.
			j = data[pos] & 255;
			animSteps[setId][i] = new byte[j + 1];
			System.arraycopy(data, pos, animSteps[setId][i], 0, animSteps[setId][i].length);
			pos += animSteps[setId][i].length;
		}

		// Palettes are read from palettePos, a separate place in the same data.
		byte paletteCount = data[palettePos++];
		byte paletteSize = data[palettePos++];
		tilePalettes[setId] = new short[paletteCount][paletteSize];

		int k;
		for (i = 0; i < paletteCount; ++i) {
			for (k = 0; k < paletteSize; ++k) {
				tilePalettes[setId][i][k] = readShort(palettePos);
				palettePos += 2;
			}
		}

		int tileCount = data[palettePos++] & 255;
		// Tile start offsets into the pixel bytes, beginning at 0. The last entry is the total
		// pixel byte count, which sizes tileData.
		tileOffsets[setId] = new short[tileCount + 1];
		tileOffsets[setId][0] = 0;

		for (k = 0; k < tileCount; ++k) {
			tileOffsets[setId][k + 1] = readShort(palettePos);
			palettePos += 2;
		}

		// tileData is sized by the last offset.
		tileData[setId] = new byte[tileOffsets[setId][tileCount]];
		System.arraycopy(data, palettePos, tileData[setId], 0, tileData[setId].length);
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

			// One extra entry, because the loop writes two pixels per byte: a 3x3 tile has 9
			// pixels but the loop writes 10.
			if (pixelBuffer == null || pixelBuffer.length < width * height + 1) {
				pixelBuffer = new short[width * height + 1];
			}

			int src = tileOffsets[setId][frame];
			int dest = 0;
			short[] colors = tilePalettes[setId][paletteIndex[setId]];
			int pixelCount = width * height;

			// Each byte holds two palette indices, high nibble first. The row of colors comes from
			// paletteIndex[setId].
			while (dest < pixelCount) {
				byte packed;
				pixelBuffer[dest++] = colors[(packed = tileData[setId][src++]) >> 4 & 15];
				pixelBuffer[dest++] = colors[packed & 15];
			}

			// 4444 is the DirectGraphics ARGB 4-4-4-4 format, so the palette's alpha decides
			// transparency. The transforms 8192 and 16384 are its horizontal and vertical flips.
			DirectGraphics spriteGraphics;
			(spriteGraphics = DirectUtils.getDirectGraphics(g)).drawPixels(pixelBuffer, true, 0, width, x, y, width, height, transform, 4444);
		}
	}

	public static final int getTileWidth(int setId, int frame) {
		return tileSizes[setId][frame * 2 + 0] & 255;
	}

	public static final int getTileHeight(int setId, int frame) {
		return tileSizes[setId][frame * 2 + 1] & 255;
	}

	public static final int getAnimLength(int setId, int anim) {
		return animSteps[setId][anim][0] & 255;
	}

	public static final int getStepFrame(int setId, int anim, int index) {
		return animSteps[setId][anim][1 + index] & 255;
	}

	public static final void clearTileSet(int setId) {
		tileCounts[setId] = 0;
		frameCounts[setId] = 0;
		animCounts[setId] = 0;
		tileSizes[setId] = null;
		frameHeaders[setId] = null;
		frameParts[setId] = null;
		animSteps[setId] = null;
		tileData[setId] = null;
		tileOffsets[setId] = null;
		tilePalettes[setId] = null;
		paletteIndex[setId] = 0;
	}

	public static final void setFrameIndex(int setId, int value) {
		for (int i = 0; i < frameCounts[setId]; ++i) {
			// Sets the first header byte of every frame in the set. drawAnim reads that byte as
			// the step duration, so every step of the set lasts value ticks.
			frameHeaders[setId][i << 1] = (byte) value;
		}

	}

	/**
	 * Draws s with its top at y and returns the width of its widest line; with a null Graphics it
	 * only measures. Anchor 0 is left, 1 centre and 2 right, for each '|' line on its own,
	 * lineHeight px apart. '^' turns the highlight colour on and '~' back off. A space is spaceWidth
	 * px wide.
	 * Style 0 is yellow and any other white, unless textStyle overrides it. A null string, such as
	 * the title that handleMatchUp drops before the next round's match-up, draws nothing.
	 */
	public static final int drawText(String s, int x, int y, int style, int anchor, Graphics g) {
		if (s == null) {
			return 0;
		}

		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		if (textStyle >= 0) {
			style = textStyle;
		}

		int color = style == 0 ? 0xFFE040 : 0xFFFFFF;
		boolean highlight = false;
		int widest = 0;
		int start = 0;
		// The test is <= so that a string ending in '|' still gives an empty last line, matching
		// countTokens.
		while (start <= s.length()) {
			int end = s.indexOf('|', start);
			if (end < 0) {
				end = s.length();
			}

			int width = 0;
			for (int i = start; i < end; i++) {
				width += charWidth(font, s.charAt(i));
			}

			widest = Math.max(widest, width);
			if (g != null) {
				g.setFont(font);
				// The anchor uses the width of the current line only.
				int cx = anchor == 1 ? x - width / 2 : anchor == 2 ? x - width : x;
				for (int i = start; i < end; i++) {
					char c = s.charAt(i);
					if (c == '^' || c == '~') {
						// The highlight state carries over from one line to the next.
						highlight = c == '^';
					} else if (c != ' ') {
						// A dark outline keeps the glyph readable on any background.
						g.setColor(0);
						g.drawChar(c, cx - 1, y, Graphics.TOP | Graphics.LEFT);
						g.drawChar(c, cx + 1, y, Graphics.TOP | Graphics.LEFT);
						g.drawChar(c, cx, y + 1, Graphics.TOP | Graphics.LEFT);
						g.setColor(highlight ? 0xFF6020 : color);
						g.drawChar(c, cx, y, Graphics.TOP | Graphics.LEFT);
					}

					cx += charWidth(font, c);
				}
			}

			// y moves on even when only measuring.
			y += lineHeight;
			start = end + 1;
		}

		return widest;
	}

	public static final int charWidth(Font font, char c) {
		// The colour markers take no room.
		if (c == '^' || c == '~') {
			return 0;
		}

		return c == ' ' ? spaceWidth : font.charWidth(c);
	}

	/** Draws s line by line; with vcenter the block of lines is centred on y, else y is its top. */
	public static final void drawTextLines(String s, int x, int y, int style, int anchor, boolean vcenter) {
		if (vcenter) {
			// Three lines at lineHeight 9 start 13 pixels above y (27 / 2).
			y -= countTokens(s) * lineHeight / 2;
		}

		drawText(s, x, y, style, anchor, graphics);
	}

	/** The number of '|' separated lines in s. */
	public static final int countTokens(String s) {
		int count = 1;
		for (int i = s.indexOf('|'); i >= 0; i = s.indexOf('|', i + 1)) {
			count++;
		}

		return count;
	}

	public static final short readShort(int pos) {
		// Little-endian: the low byte is masked and the high byte signed, so bytes 0x34 and 0x12
		// give 0x1234.
		return (short) (resourceBuffer[pos] & 255 | resourceBuffer[pos + 1] << 8);
	}

	/**
	 * An animation state of tile set setId: [0] set, [2],[3] screen x,y, [4] ticks spent on the
	 * step, [5] animation, [6] 1 when it loops, [7] step, [8] bit 0 mirror and bit 1 flip, [11] 1
	 * running and 2 held.
	 */
	public static final int[] newAnimState(int setId) {
		int[] a = new int[12];
		a[0] = setId;
		a[11] = 1;
		return a;
	}

	public static final void playAnim(int[] a, int anim) {
		queueAnim(a, anim, false);
	}

	/** Switches to animation anim from its first step; without loop it stops on its last step. */
	public static final void queueAnim(int[] a, int anim, boolean loop) {
		a[5] = anim;
		a[6] = loop ? 1 : 0;
		restartAnim(a);
	}

	public static final void restartAnim(int[] a) {
		a[4] = 0;
		a[7] = 0;
		// Marks the animation as running again.
		a[11] = 1;
	}

	public static final void setPosition(int[] a, int x, int y) {
		a[2] = x;
		a[3] = y;
	}

	public static final boolean isLastFrame(int[] a) {
		// True on step length - 1 or any later step.
		return a[7] >= getAnimLength(a[0], a[5]) - 1;
	}

	/** Draws the current step and, while the animation runs, moves it on by one tick. */
	public static final void drawAnim(int[] a, Graphics g) {
		drawAnimFrame(a, getStepFrame(a[0], a[5], a[7]), g);
		// Advances only while running (a[11] is 1). The step changes once its frame's duration
		// byte in ticks has passed, and on the last step it either loops to 0 or stays put.
		if (a[11] == 1 && ++a[4] >= (frameHeaders[a[0]][getStepFrame(a[0], a[5], a[7]) << 1] & 255)) {
			a[4] = 0;
			if (!isLastFrame(a)) {
				a[7]++;
			} else if (a[6] != 0) {
				a[7] = 0;
			}
		}
	}

	/** Draws composite frame of a's set at a's position: its parts are module, dx, dy and flags. */
	public static final void drawAnimFrame(int[] a, int frame, Graphics g) {
		byte[] parts = frameParts[a[0]][frame];
		for (int i = 0; i < parts.length; i += 4) {
			int module = parts[i] & 255;
			int x = parts[i + 1];
			int y = parts[i + 2];
			int flags = parts[i + 3] ^ a[8];
			if ((a[8] & 1) != 0) {
				// Mirroring reflects the part around the anchor: dx 3 for a 10-pixel tile becomes
				// -13. Flags are XORed with a[8], so a part that is already mirrored ends up
				// unmirrored.
				x = -x - getTileWidth(a[0], module);
			}

			if ((a[8] & 2) != 0) {
				y = -y - getTileHeight(a[0], module);
			}

			drawSprite(a[0], module, a[2] + x, a[3] + y, flags, g);
		}
	}

	/** Drops the tile set an animation state draws from. */
	public static final void unloadAnim(int[] a) {
		// Any other animation state that uses the same set loses it too.
		clearTileSet(a[0]);
	}

	/**
	 * The frame's display list, filled by Unit.paint: activeSprites holds the animation states
	 * and activePalettes the palette row each is drawn with. A null Graphics sorts it back to front
	 * by screen y; otherwise it is drawn.
	 */
	public static final void drawSprites(Graphics g) {
		for (int i = 1; g == null && i < activeCount; i++) {
			// An insertion sort by a[3], the screen y, moving both arrays together. Entries with
			// equal y keep their order, and later entries draw on top.
			for (int j = i; j > 0 && activeSprites[j - 1][3] > activeSprites[j][3]; j--) {
				int[] a = activeSprites[j];
				activeSprites[j] = activeSprites[j - 1];
				activeSprites[j - 1] = a;
				int flags = activePalettes[j];
				activePalettes[j] = activePalettes[j - 1];
				activePalettes[j - 1] = flags;
			}
		}

		for (int i = 0; g != null && i < activeCount; i++) {
			int palette = paletteIndex[activeSprites[i][0]];
			// Each entry is drawn with its own palette row, and the set's row is restored
			// afterwards.
			paletteIndex[activeSprites[i][0]] = activePalettes[i];
			drawAnim(activeSprites[i], g);
			paletteIndex[activeSprites[i][0]] = palette;
		}
	}
}
