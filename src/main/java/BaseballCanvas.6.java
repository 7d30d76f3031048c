import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: match setup, pitch resolution, fielding input and in-match drawing.
public final class BaseballCanvas extends FullCanvas implements Runnable {
    public static GameloftBaseball2006 game;
    public static Image backBuffer;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static Graphics graphics;
    public static short[] soundTable;
    public static boolean paused;
    public static volatile boolean stopRequested;
    public static volatile boolean running = true;
    public static long frameStartTime;
    public static int frameCounter;
    public static Unit[] units;
    public static int lastKey;
    public static int keysDown = 0;
    public static int keysReleased = 0;
    public static int keysPressed = 0;
    public static int keysHeld = 0;
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static int volume = 127;
    public static boolean halfInningDone;
    public static byte[] optionBytes = new byte[4];
    public static int pitchCount;
    public static boolean gameOver;
    public static int strikes;
    public static int balls;
    public static int outs;
    public static int inning;
    public static byte[] teamRuns;
    public static byte[] inningRuns;
    public static byte[] baseRunners;
    public static byte[] baseFlags;
    public static Unit umpire;
    public static int playCounter;
    public static int[] palette = {-32961, -32191, -31166, -29372, -27321, -26039, -23733, -22194, -20400};
    public static Image overlayImage;
    public static int[] swingMeter;
    public static int[] swingCursor;
    public static boolean meterActive;
    public static byte swingQuality;
    public static int pitchCall = -1;
    public static boolean tieBreak;
    public static int[] hintData = new int[3];
    public static int shownHints;
    public static boolean hintsEnabled = true;
    public static Image fieldImage;
    public static int stateTimer;
    public static int state;
    public static int previousState;
    public static int difficulty;
    public static int gameMode;
    public static boolean playerAtBat;
    public static boolean pitchResolved;
    public static boolean swingStarted;
    public static boolean pitchEnded;
    public static boolean arrowShown;
    public static boolean struckOut;
    public static Unit focusUnit;
    public static int viewX;
    public static int viewY;
    public static int viewSteps;
    public static int viewStepX;
    public static int viewStepY;
    public static short[][] playerStats;
    public static short[][] pitcherStats;
    public static String[] playerNames;
    public static String[] teamNames;
    public static String[] teamShortNames;
    public static int currentTeam;
    public static int opponentTeam;
    public static int menuTeam;
    public static int menuOpponent;
    public static byte[] teamHits;
    public static byte[] teamIds = {4, 24};
    public static int hitDirection;
    public static int targetBase;
    public static int pitchStartX;
    public static int pitchStartHeight;
    public static int menuCursor;
    public static int menuScroll;
    public static int messageId;
    public static int messageTimer;
    public static int scoreFlash;
    public static int pitchDelay;
    public static int[][] animations;
    public static int loadStep = 0;
    public static byte[] fieldMap;
    public static int fieldOffsetX;
    public static int fieldOffsetY;
    public static int scrollSpeedX;
    public static int scrollSpeedY;
    public static int cameraX;
    public static int cameraY;
    public static int selectedFielder = -1;
    public static byte[] resourceBuffer;
    public static int resourceOffset = 0;

    public static final void setBatterUnitsActive(boolean active) {
        units[11].active = active;
        units[11].visible = active;
        // Unit 11 is put in state 4 whether it is being turned on or off.
        units[11].state = 4;
        units[10].active = active;
        units[10].visible = active;
    }

    // Puts the nine fielders at their starting positions on the field.
    public static final void placeFielders(boolean visible) {
        // Coordinates are in 1/128 pixel. For example, 39424 >> 7 = 308 px and 59776 >> 7 = 467
        // px.
        units[1].x = 39424;
        units[1].y = 59776;
        units[2].x = 39424;
        units[2].y = 75008;
        units[3].x = 50688;
        units[3].y = 56064;
        units[4].x = 46080;
        units[4].y = 49152;
        units[5].x = 27008;
        units[5].y = 57600;
        units[6].x = 32768;
        units[6].y = 49152;
        units[7].x = 21760;
        units[7].y = 31872;
        units[8].x = 39424;
        units[8].y = 24576;
        units[9].x = 56832;
        units[9].y = 31872;
        for (int n = 1; n <= 9; n++) {
            units[n].visible = visible;
            units[n].active = visible;
            // State 0 marks a fielder as idle, and only idle fielders are started by
            // startFielderRuns.
            units[n].state = 0;
        }
        resetFielderFocus();
    }

    public static final void setupPitch() {
        setBatterUnitsActive(false);
        umpire = new Unit(12, 39424, 72064, 0, 0, true, true);
        units[0].setMode(4);
        units[0].state = 5;
        units[0].x = pitchStartX;
        units[0].y = 72064;
        Unit.ballHeight = pitchStartHeight;
        units[0].visible = true;
        units[0].startMotion();
        units[0].anim[11] = 1;
        units[10].anim[11] = 1;
        setActionRequested(false);
        setUnitsVisible(true);
        setState(4);
    }

    public static final void hidePitchHelpers() {
        units[11].visible = false;
        units[11].active = false;
        units[0].setMode(4);
        System.gc();
    }

    public static final void flashHit() {
        units[10].anim[11] = 2;
        units[0].anim[11] = 2;
        units[0].visible = false;
        // 16777215 is 0xFFFFFF, which fills the screen white.
        fillScreen(16777215);
        stateTimer = 0;
        setState(13);
    }

    // Reads the names and packed ratings of both teams' players.
    public static final void loadTeams() {
        int unusedStart = 0;
        byte[] nameData = new byte[1963];
        // If the read fails, the exception is ignored and nameData stays all zeros. Loading then
        // goes on.
        try {
            DataInputStream stream;
            (stream = new DataInputStream("".getClass().getResourceAsStream("/9"))).skipBytes(2527);
            stream.read(nameData, 0, nameData.length);
            stream.close();
        } catch (Exception e) {}
        System.gc();
        // Tables are allocated only when null. A later call reuses them until releaseMatch clears
        // them.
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
            int unusedIndex = 0;
            teamNames[team] = loadString(2129, teamIds[team]);
            teamShortNames[team] = loadString(2413, teamIds[team]);
            int firstPlayer = team * 9;
            int unusedCount = 0;
            new Random(-559038737 + teamIds[team]);
            Object unusedObject = null;
            long[] packed = new long[10];
            resourceOffset = 18490;
            loadResource("/b", 40);
            int pos = 0;
            while (pos < 40) {
                // Each stat word is four bytes, least significant first. The index pos / 4 is
                // taken before the four increments, so bytes 0..3 fill packed[0], bytes 4..7 fill
                // packed[1], and so on through packed[9].
                packed[pos / 4] = resourceBuffer[pos++] & 0xff | (resourceBuffer[pos++] & 0xff) << 8 | (resourceBuffer[pos++] & 0xff) << 16
                        | (resourceBuffer[pos++] & 0xff) << 24;
            }
            resourceOffset = 0;
            for (int slot = 0; slot < 9; slot++) {
                int player = firstPlayer + slot;
                String name = readString(nameData, 0, teamIds[team] * 9 + slot);
                // This turns "Xyz" into "X. yz". A name must have at least one character, or
                // substring throws.
                playerNames[player] = new StringBuffer().append(name.substring(0, 1)).append(". ").append(name.substring(1)).toString();
                // Bit layout: bit 31 goes to stat 15, bits 26-30 to 11, 21-25 to 12, 16-20 to 14,
                // 11-15 to 13, 7-10 to 10 and bits 0-1 to 16. Bits 2-6 are not read for batters.
                int bits = (int) packed[slot];
                playerStats[player][15] = (short) ((bits & 0x80000000) >>> 31);
                playerStats[player][11] = (short) ((bits & 0x7c000000) >>> 26);
                playerStats[player][12] = (short) ((bits & 0x3e00000) >>> 21);
                playerStats[player][14] = (short) ((bits & 0x1f0000) >>> 16);
                playerStats[player][13] = (short) ((bits & 0xf800) >>> 11);
                playerStats[player][10] = (short) ((bits & 0x780) >>> 7);
                playerStats[player][16] = (short) (bits & 3);
                // Only slot 8 gets here, so each team has one pitcher, at index team. Its fields
                // reuse the same word with another split: bits 21-25, 16-20, 11-15, 6-10, 1-5 and
                // bit 0.
                if (slot >= 8) {
                    int pitcher = team * 1 + (slot - 8);
                    int pitcherBits = (int) packed[slot];
                    pitcherStats[pitcher][6] = (short) ((pitcherBits & 0x3e00000) >>> 21);
                    pitcherStats[pitcher][7] = (short) ((pitcherBits & 0x1f0000) >>> 16);
                    pitcherStats[pitcher][8] = (short) ((pitcherBits & 0xf800) >>> 11);
                    pitcherStats[pitcher][9] = (short) ((pitcherBits & 0x7c0) >>> 6);
                    pitcherStats[pitcher][10] = (short) ((pitcherBits & 0x3e) >>> 1);
                    pitcherStats[pitcher][11] = (short) (pitcherBits & 1);
                }
            }
        }
        System.gc();
    }

    public static final void startFielderRuns() {
        for (int n = 1; n <= 9; n++) {
            if (units[n].state == 0) {
                units[n].flags = 16;
                units[n].state = 3;
                units[n].facing = 1;
                // The animation is placed in screen pixels: the world position shifted down by 7,
                // minus the camera.
                setAnimPosition(units[n].anim, (units[n].x >> 7) - cameraX, (units[n].y >> 7) - cameraY);
                restartAnim(units[n].anim);
                units[n].anim[5] = 8;
                units[n].animSpeed = 5;
            }
        }
    }

    public static final void resetForPlay() {
        hidePitchHelpers();
        placeFielders(true);
        setUnitsActive(true);
        units[10].visible = false;
        units[10].active = false;
        pitchResolved = false;
        stateTimer = 0;
        swingStarted = false;
        overlayImage = null;
        pitchDelay = 2000;
        // A direction of 97, set by aimView, survives the reset. Any other value goes back to 4.
        if (hitDirection != 97) {
            hitDirection = 4;
        }
        Unit.throwCount = 0;
        for (int base = 2; base >= 0; base--) {
            baseRunners[base] = 0;
            baseFlags[base] = 0;
        }
    }

    public static final void hideBallUnits() {
        units[10].visible = false;
        units[11].visible = false;
        units[0].visible = false;
        units[0].active = false;
    }

    // Counts the pitch as a strike or a ball; returns 1 when play continues in state 25.
    public static final int resolvePitch() {
        pitchEnded = true;
        pitchResolved = true;
        units[10].visible = true;
        // A pitch counts as a strike when unit 10 has a positive anim[7] while anim[5] is not 4,
        // or when Unit.hitResult is 1. Anything else is a ball.
        if (units[10].anim[5] != 4 && units[10].anim[7] > 0 || Unit.hitResult == 1) {
            stateTimer = 0;
            // The third strike ends the at-bat. pitchCall is 2 for a strike, 3 for a strikeout and
            // 0 for a ball.
            if (++strikes > 2) {
                pitchCall = 3;
                swingStarted = false;
                struckOut = true;
                finishAtBat(true);
            } else {
                swingStarted = false;
                pitchCall = 2;
            }
            // The strikeout may make the third out. In that case the half inning ends and no
            // runner play follows.
            if (outs == 3) {
                endHalfInning();
                hideBallUnits();
                return 0;
            }
        } else {
            pitchCall = 0;
            // The fourth ball walks the batter. pitchCall goes back to -1 and the state becomes
            // 40, which the check below uses to return early.
            if (++balls > 3) {
                pitchCall = -1;
                walkBatter();
                setState(40);
            }
            swingStarted = false;
            stateTimer = 0;
            if (state == 40) {
                hideBallUnits();
                return 0;
            }
        }
        if (playerAtBat) {
            stateTimer = 0;
            setAnimation(units[11].anim, 1);
        }
        Unit runner;
        // With a runner to play on, unit 0 is moved to unit 2, which holds it and throws to that
        // runner's base. The method then returns 0 with state 5 instead of 25.
        if ((runner = findLeadRunner()) != null) {
            resetForPlay();
            units[2].holdsBall = true;
            setRunnersRunning(false);
            units[0].x = units[2].x;
            units[0].y = units[2].y;
            units[2].throwTo(runner.base);
            focusUnit = units[0];
            targetBase = -1;
            setState(5);
            return 0;
        }
        setState(25);
        return 1;
    }

    public static final void setState(int newState) {
        // The old state is kept in previousState on every change.
        previousState = state;
        state = newState;
    }

    public static final void handleInput() {
        if (playerAtBat) {
            if (hasKey(256)) {
                notifyRunners(1);
                return;
            }
            if (hasKey(1024)) {
                notifyRunners(2);
                return;
            }
        } else {
            int flagged;
            // Mask 0x7c07fc selects the action keys. A press is taken only when no fielder is
            // flagged and unit 0 has flag 0x100. It either triggers the selected fielder or picks
            // one.
            if ((flagged = findFlaggedFielder()) == 0 && (units[0].flags & 0x100) != 0 && (keysPressed & 0x7c07fc) != 0) {
                if (selectedFielder != 0) {
                    units[selectedFielder].actionRequested = true;
                } else {
                    selectFielder();
                }
            } else if (flagged > 0 && hasKey(2048)) {
                selectFielder();
            }
            drawOffscreenArrow(0);
        }
    }

    public static final void changeState(int newState) {
        setState(newState);
        stateTimer = 0;
        swingStarted = false;
    }

    // Draws an arrow at the screen edge pointing to a unit that is out of view.
    public static final void drawOffscreenArrow(int index) {
        arrowShown = false;
        if (!units[index].isOnScreen()) {
            int top = 0;
            int left = 0;
            int bottom = 0;
            int right = 0;
            int frame = 4;
            int x;
            int y;
            // While unit 0 has flag 1 set, the arrow points at the landing point rather than its
            // current position. Positions use 1/128-pixel units, so >> 7 gives pixels.
            if (index == 0 && (units[index].flags & 1) != 0) {
                x = Unit.landingX >> 7;
                y = Unit.landingY >> 7;
            } else {
                x = units[index].x >> 7;
                y = units[index].y >> 7;
            }
            // An edge is chosen once the point is past the 5-pixel margin of the 128x128 screen.
            // The bottom limit 107 also keeps 11 more pixels clear at the bottom, as the y values
            // below do.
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
                    x = 128 - getTileWidth(7, 3) - 5;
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
                    x = 128 - getTileWidth(7, 2) - 5;
                    y = 128 - getTileHeight(7, 2) - 5 - 11;
                    frame = 6;
                } else if (left != 0) {
                    x = 5;
                    y = 128 - getTileHeight(7, 2) - 5 - 11;
                    frame = 2;
                } else {
                    x = x - cameraX - (getTileWidth(7, 0) >> 1);
                    y = 128 - getTileHeight(7, 0) - 5 - 11;
                    frame = 0;
                }
            } else if (right != 0) {
                x = 128 - getTileWidth(7, 1) - 5;
                y = y - cameraY - (getTileHeight(7, 1) >> 1);
                frame = 5;
            } else if (left != 0) {
                x = 5;
                y = y - cameraY - (getTileHeight(7, 1) >> 1);
                frame = 1;
            }
            graphics.setClip(0, 0, 128, 128);
            // Frames 0-7 map to tile frame % 4. Frames 0-3 draw untransformed, frame 4 uses
            // transform 2 and frames 5-7 use transform 1.
            drawTile(7, frame % 4, x, y, frame > 3 ? frame == 4 ? 2 : 1 : 0, graphics);
            arrowShown = true;
        }
    }

    public static final void resetMatch() {
        currentTeam = menuTeam;
        opponentTeam = menuOpponent;
        // The player's side bats first only when the opponent is team 0.
        playerAtBat = opponentTeam == 0;
        teamHits = new byte[2];
        teamRuns = new byte[2];
        inningRuns = new byte[100];
        umpire = null;
        outs = 0;
        balls = 0;
        strikes = 0;
        inning = 1;
        halfInningDone = false;
        tieBreak = false;
        gameOver = false;
        playCounter = 0;
        baseRunners = new byte[3];
        baseFlags = new byte[3];
    }

    public static final void releaseMatch() {
        // Unit 0 is kept. Only units 1-15 and the shared animations are released.
        for (int n = 1; n < 16; n++) {
            if (units[n] != null) {
                unloadAnim(units[n].anim);
                units[n] = null;
            }
        }
        if (animations != null) {
            for (int n = 0; n < animations.length; n++) {
                unloadAnim(animations[n]);
            }
            animations = (int[][]) null;
        }
        focusUnit = null;
        playerStats = (short[][]) null;
        pitcherStats = (short[][]) null;
        playerNames = null;
        teamNames = null;
        teamShortNames = null;
        overlayImage = null;
        state = 0;
        fieldImage = null;
        clearTileSet(7);
        clearTileSet(9);
        swingMeter = null;
        swingCursor = null;
    }

    public static final void drawSwingMeter() {
        drawText("ACC", swingMeter[2] - 14, swingMeter[3] - 8, 2, 1, graphics);
        drawText("POW", swingMeter[2] + 16, swingMeter[3] - 8, 2, 1, graphics);
        // Bit 1 marks accuracy perfect, bit 2 power perfect and bit 4 good. When bits 1 and 2 are
        // both set, no label is drawn.
        if ((swingQuality & 3) != 3) {
            if ((swingQuality & 2) != 0) {
                drawText("^PERFECT", swingMeter[2] + 33 - 6, swingMeter[3], 2, 0, graphics);
            }
            if ((swingQuality & 1) != 0) {
                drawText("^PERFECT", swingMeter[2] - 40, swingMeter[3] + 10, 2, 0, graphics);
            } else if ((swingQuality & 4) != 0) {
                drawText("^GOOD", swingMeter[2] - 40, swingMeter[3] + 10, 2, 0, graphics);
            }
        }
        drawAnim(swingMeter, graphics);
        if (meterActive) {
            drawAnimFrame(swingMeter, 0, graphics);
        }
        drawAnim(swingCursor, graphics);
    }

    // Picks the view point from the direction (dx, dy); with smooth set it moves there in 15 steps.
    public static final void aimView(int dx, int dy, Unit target, boolean smooth) {
        int targetX;
        int targetY;
        if (dx == 0 && dy == 0) {
            targetX = 64;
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
            // The slope is |dy/dx| scaled by 128. Above 256 means |dy| > 2|dx| and is treated as
            // vertical. Above 64 means |dy| > |dx|/2 and is diagonal. Anything flatter is
            // horizontal. For example, dx=10 and dy=30 gives 384, which is vertical.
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
        // The step is integer-divided by 15 and truncated toward zero. Going from 64 toward 25
        // gives a step of -39/15 = -2.
        if (smooth) {
            viewSteps = 15;
            viewStepX = (targetX - viewX) / viewSteps;
            viewStepY = (targetY - viewY) / viewSteps;
        } else {
            viewX = targetX;
            viewY = targetY;
        }
        if (target != focusUnit) {
            focusUnit = target;
        }
    }

    public static final void drawMatchIntro() {
        // The timeline runs in frames. The title shows from 0, the opponent from 30 and the own
        // team from 60. From 90 a prompt blinks 4 frames on and 4 off, until frame 180 or any key
        // press ends the intro.
        if (stateTimer >= 90) {
            if (stateTimer % 8 < 4) {
                drawText(loadString(1671, 0), 64, 90, 2, 1, graphics);
            }
            if (stateTimer > 180 || keysPressed != 0) {
                endIntro();
                return;
            }
        }
        if (stateTimer < 90) {
            drawText(loadString(2063, 0), 64, 14, 2, 1, graphics);
            if (stateTimer >= 30) {
                drawTeamName(menuOpponent, 34);
            }
            if (stateTimer >= 60) {
                drawTeamName(menuTeam, 96);
            }
        }
    }

    // Shows a hint once, unless hints are off or it was already shown.
    public static final void showHint(int hint, int text) {
        // The hint is a bit in shownHints. The current state is kept in hintData[2] so state 43
        // can return to it. This method does not set the bit.
        if (hintsEnabled && (shownHints & hint) == 0) {
            hintData[0] = hint;
            hintData[1] = text;
            hintData[2] = state;
            setState(43);
        }
    }

    public static final void setCamera(int x, int y) {
        // The limits 488 = 77*8 - 128 and 552 = 85*8 - 128 keep a 128-pixel view inside the 77x85
        // map at 8 pixels per cell.
        cameraX = Math.max(x, 0);
        cameraY = Math.max(y, 0);
        cameraX = Math.min(cameraX, 488);
        cameraY = Math.min(cameraY, 552);
    }

    // Layer 1 holds 4-bit values packed two per byte; the other layer one byte per cell.
    public static final int getMapTile(int layer, int col, int row) {
        // The grid is 77 columns by 85 rows, and any cell outside it reads as 0. Layer 0 takes one
        // byte per cell in the first 6545 (77*85) bytes of fieldMap. Layer 1 follows from offset
        // 6545, packed two cells per byte.
        if (col >= 0 && row >= 0 && col < 77 && row < 85) {
            if (layer == 1) {
                int cell = row * 77 + col;
                byte packed = fieldMap[6545 + (cell >> 1)];
                // Even cells use the high nibble and odd cells the low one. For example, cell 11
                // (row 0, col 11) is byte 6545 + 5, low nibble.
                if ((cell & 1) == 1) {
                    return packed & 0xf;
                }
                return packed >> 4 & 0xf;
            }
            return fieldMap[row * 77 + col] & 0xff;
        }
        return 0;
    }
}
