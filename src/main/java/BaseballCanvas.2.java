import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state is shared through static fields. Loops here scan slots 1 to 9 as one group and 12 to
 * 15 as another, while slots 0 and 10 are addressed directly.
 */
public final class BaseballCanvas extends FullCanvas implements Runnable {

    public static GameloftBaseball2006 game;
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
    public static int heldKeys = 0;
    public static int keyState = 0;
    public static int pressedKeys = 0;
    public static int homeScore = 0;
    public static int awayScore;
    public static int ballCount2;
    public static int phase;
    public static int volume = 127;
    public static int flagCount = 0;
    public static byte[] keyMap;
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
    public static byte[] inningRuns;
    public static byte[] baseOccupied;
    public static byte[] baseRunner;
    public static Unit ball;
    public static int messageTimer;
    public static String[] menuItems;
    public static String[][] labelTable;
    public static String titleText;
    public static byte[] optionIndex;
    public static int[] dataBuffer;
    public static int cursorStep = 3;
    public static int fontSize = 64;
    public static int ballCount4;
    public static int batterIndex2;
    public static byte[] teamData = null;
    public static int iterations;
    public static int lastInput = -1;
    public static boolean fieldReady;
    public static int timer;
    public static int stateTimer;
    public static int state;
    public static int fade;
    public static int animFrame;
    public static byte[] dataBytes;
    public static boolean autoPlay;
    public static boolean menuDirty;
    public static boolean canSwing;
    public static Unit activeActor;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int cursorY;
    public static int pitchTimer;
    public static short[][] frameData;
    public static short[][] bonusStats;
    public static String[] teamNames;
    public static byte[] teamChoice = new byte[2];
    public static int homeTeam;
    public static int awayTeam;
    public static int ballSpin;
    public static int awayIndex;
    public static byte[] battingOrder;
    public static boolean batterReady;
    public static int flipped;


    public static final void updateMenu2() {
        if (hasKey(5275840)) {
            ballCount4++;
            menuDirty = false;
        } else if (hasKey(589856)) {
            ballCount4--;
            menuDirty = false;
        }
        // Stepping outside 0 to 6 in either direction leaves this screen for state 2.
        if (ballCount4 >= 7 || ballCount4 < 0) {
            switchState(2, 1);
            return;
        }
        // The screen is redrawn only after a key changed the page or the canvas was hidden.
        if (!menuDirty) {
            drawHeader(-1, -1);
            drawIndicator(0, 6);
            drawTextLines(loadString(612, ballCount4), 64, 64, 2, 1, true);
            menuDirty = true;
        }
    }

    public final void hideNotify() {
        menuDirty = false;
        canSwing = true;
        // States 28 to 34 are left as they are; any other state is moved to 28 when the canvas is
        // hidden.
        if (state < 28 || state > 34) {
            setState(28);
        }
        running2 = true;
    }

    public final void showNotify() {
        // Timing restarts from now so the time spent hidden is not counted into the next frame.
        if (repaintRequested) {
            pressedKeys = 0;
            running2 = false;
            frameStartTime = System.currentTimeMillis();
        }
        batterIndex2 = 0;
    }

    public static final boolean hasKey(int mask) {
        if ((keyState & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final void clearKeys() {
        pressedKeys = 0;
        heldKeys = 0;
    }

    public final void keyPressed(int keyCode) {
        int index;
        // Negative key codes are looked up by their absolute value, and codes past the table are
        // ignored.
        if ((index = Math.abs(keyCode)) >= keyMap.length) {
            return;
        }
        // The press replaces the whole mask, so only the latest pressed key is kept.
        pressedKeys = 1 << keyMap[index];
    }

    public final void keyReleased(int keyCode) {
        int index;
        if ((index = Math.abs(keyCode)) >= keyMap.length) {
            return;
        }
        int bit = 1 << keyMap[index];
        // a held key is cleared right away, any other release is remembered
        if ((heldKeys & bit) != 0) {
            pressedKeys &= ~bit;
        } else {
            homeScore |= bit;
        }
    }

    public static final void loadTeamStats() {
        int team = homeTeam * 1;
        cameraMode = bonusStats[team][11];
        animating = true;
        buffer[0] = (byte) bonusStats[team][7];
        buffer[1] = (byte) bonusStats[team][8];
        buffer[2] = (byte) bonusStats[team][9];
        buffer[3] = (byte) bonusStats[team][10];
        // A zero total throws ArithmeticException. Shares truncate toward zero, so they can sum
        // below 100: stats 1, 1, 1, 0 give 33, 33, 33, 0.
        int total = buffer[0] + buffer[1] + buffer[2] + buffer[3];
        intTable[0] = (byte) (buffer[0] * 100 / total);
        intTable[1] = (byte) (buffer[1] * 100 / total);
        intTable[2] = (byte) (buffer[2] * 100 / total);
        intTable[3] = (byte) (buffer[3] * 100 / total);
    }

    public static final void advanceInning(boolean keepInput) {
        outs++;
        playSound(3);
        if (!keepInput) {
            lastInput = 5;
        }
        stateTimer = 0;
    }

    public static final void setupRound() {
        ball = new Unit(12, 39424, 72064, 0, 0, true, true);
        int i = 12;
        while (i < 16) {
            if (sprites[i] != null && sprites[i].countNeighbours() > 0) {
                sprites[i].state = 1;
                sprites[i].flags = 1;
            }
            i++;
        }
        resetTurn();
        // The turn is reset before slot 10 loses its committed mark.
        sprites[10].committed = false;
    }

    public static final void resetTurn() {
        ballCount3 = 0;
        menuIndex = 0;
        // Each team's batting order cycles through entries 0 to 8.
        if (++battingOrder[awayTeam] > 8) {
            battingOrder[awayTeam] = 0;
        }
        Unit.historyCount = 0;
    }

    public static final void toggleBatter() {
        sprites[10].initFromTable();
        if (sprites[10].side == 1) {
            sprites[10].spriteData[8] &= ~1;
            sprites[10].posX = 13824;
        } else {
            sprites[10].spriteData[8] |= 1;
            sprites[10].posX = 2560;
        }
        // posX is shifted down by 7 to whole units before positioning.
        setPosition(sprites[10].spriteData, sprites[10].posX >> 7, 112);
        playAnim(sprites[10].spriteData, 1);
    }

    public static final void recordPlay(Unit unit, boolean sweep) {
        teamScores[awayTeam]++;
        // inning is 1-based here; inning 0 would index out of bounds.
        inningRuns[inning - 1]++;
        if (sweep) {
            int i = 0;
            while (i < 16) {
                if (sprites[i] != null && sprites[i].kind == 12 && sprites[i].lane == 4 && sprites[i].targetLane == 4) {
                    teamScores[awayTeam]++;
                    inningRuns[inning - 1]++;
                    if (Unit.unitCount > 0) {
                        Unit.unitCount--;
                    }
                    removeSprite(sprites[i]);
                }
                i++;
            }
            // Sweep mode counts one run per matching sprite, so the unconditional run added at the
            // top is taken back here. With two matching sprites the totals rise by 1 + 2 - 1 = 3 -
            // 1 = 2, and with none they end unchanged.
            teamScores[awayTeam]--;
            inningRuns[inning - 1]--;
        }
        if (!fieldReady) {
            showMessage(new StringBuffer().append(teamNames[0]).append("  ").append(teamScores[0]).append("  -  ").append(teamNames[1]).append("  ").append(teamScores[1]).toString(), 64, 64, 30, false);
        }
        checkScoring(false);
    }

    public static final void prepareInning() {
        Unit.hopped = true;
        resetTurn();
        advanceInning(false);
        removeBallSprite();
        int i = 12;
        while (i < 16) {
            if (sprites[i] != null && sprites[i].zoneIndex() == 0) {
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
        // When no fielder qualifies, slot 1 is returned as it is, which may be null.
        int best = 1;
        int i = 1;
        while (i <= 9) {
            int dist;
            if (sprites[i] != null && (sprites[i].flags & 512) == 0 && (dist = ((px >> 7) - (sprites[i].posX >> 7)) * ((px >> 7) - (sprites[i].posX >> 7)) + ((py >> 7) - (sprites[i].posY >> 7)) * ((py >> 7) - (sprites[i].posY >> 7))) < bestDist) {
                bestDist = dist;
                best = i;
            }
            i++;
        }
        return sprites[best];
    }

    public static final void clearFielderFlags() {
        int i = 1;
        while (i <= 9) {
            if (sprites[i] != null) {
                sprites[i].dirty = false;
            }
            i++;
        }
    }

    public static final void setAllRunnersFlag(boolean flag) {
        int i = 12;
        while (i < 16) {
            if (sprites[i] != null) {
                if (flag) {
                    sprites[i].state = 3;
                }
                sprites[i].dirty = flag;
            }
            i++;
        }
    }

    public static final int findFlaggedFielder() {
        int i = 1;
        while (i <= 9) {
            if (sprites[i] != null && sprites[i].dirty) {
                return i;
            }
            i++;
        }
        // 0 is outside the scanned range 1 to 9, so it doubles as the result when nothing is
        // found.
        return 0;
    }

    public static final void notifyRunners(int value) {
        int i = 12;
        while (i < 16) {
            if (sprites[i] != null) {
                sprites[i].tryAdvanceLane(value);
            }
            i++;
        }
    }

    public static final void selectFielder() {
        iterations = 0;
        Unit unit;
        if ((sprites[0].flags & 1) != 0) {
            unit = findClosestFielder(Unit.aimX, Unit.aimY);
        } else {
            unit = findClosestFielder(sprites[0].posX, sprites[0].posY);
        }
        if ((sprites[0].flags & 256) == 0) {
            activeActor = unit;
        }
        clearFielderFlags();
        if (Unit.recentlySpawned) {
            unit.dirty = true;
        }
        unit.aiPhase = 1;
    }

    public static final int countRunners(int zone, boolean byZone) {
        int count = 0;
        int i = 12;
        while (i < 16) {
            if (sprites[i] != null && (byZone && sprites[i].zoneIndex() == zone || !byZone && sprites[i].lane == zone)) {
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
            if (sprites[i] != null && (sprites[i].flags & 4) == 0 && sprites[i].targetLane > bestLane) {
                bestLane = sprites[i].lane;
                best = sprites[i];
            }
            i++;
        }
        return best;
    }

    public static final boolean hasRunnerAt(int lane) {
        int i = 1;
        while (i <= 9) {
            if ((sprites[i].flags & 256) != 0 && sprites[i].targetLane == lane) {
                return true;
            }
            i++;
        }
        return false;
    }

    public static final Unit findFlaggedSprite() {
        int i = 1;
        while (i <= 9) {
            if (sprites[i] != null && sprites[i].attached) {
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
            // lane % 4 + 1 maps lane 3 to 4 and lane 4 back to 1. The result is never below the
            // starting 1.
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

    public static final int findSpriteIndex(int spriteId) {
        if (spriteId > 0) {
            int i = 1;
            while (i <= 9) {
                if (sprites[i] != null && sprites[i].sideZone() == spriteId) {
                    return i;
                }
                i++;
            }
        }
        // Ids of 0 or below, and ids with no match, both return 0.
        return 0;
    }

    public static final Unit findLastRunner() {
        // Starting below zero lets a sprite with zoneCode 0 win. On ties the lowest slot is kept.
        int best = -1;
        Unit unit = null;
        int i = 12;
        while (i < 16) {
            if (sprites[i] != null && sprites[i].zoneCode > best) {
                best = sprites[i].zoneCode;
                unit = sprites[i];
            }
            i++;
        }
        return unit;
    }

    public static final boolean isSlotFree(int slot) {
        // While Unit.hopped is false, every slot reports not free.
        if (Unit.hopped) {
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

    public static final void updateLineup() {
        int i = 2;
        while (i >= 0) {
            baseOccupied[i] = 0;
            baseRunner[i] = 0;
            i--;
        }
        int i2 = 12;
        while (i2 < 16) {
            if (sprites[i2] != null && sprites[i2].lane < 4) {
                // Lanes 1 to 3 map to indexes 0 to 2, so a lane below 1 here indexes out of
                // bounds. A later sprite on the same lane overwrites an earlier one.
                baseOccupied[sprites[i2].lane - 1] = (byte) sprites[i2].slot;
            }
            i2++;
        }
    }

    public static final void applyLineup() {
        int i = 0;
        while (i < 3) {
            // Zero in baseOccupied means empty, so slot 0 can never be restored from this table.
            if (baseOccupied[i] != 0 && sprites[baseOccupied[i]] != null) {
                sprites[baseOccupied[i]].setLaneSpawn(i + 1);
                sprites[baseOccupied[i]].flags = 4;
                sprites[baseOccupied[i]].snapSprite();
            }
            i++;
        }
        int i2 = 12;
        while (i2 < 16) {
            // Sprites on lane 4 are placed back on lane 3, after the lane 1 to 3 pass above.
            if (sprites[i2] != null && sprites[i2].lane == 4) {
                sprites[i2].setLaneSpawn(3);
                sprites[i2].flags = 4;
                sprites[i2].snapSprite();
            }
            i2++;
        }
        removeBallSprite();
    }

    public static final int countAhead(Unit unit) {
        int count = 0;
        int i = 12;
        while (i < 16) {
            if (sprites[i] != null) {
                // A sprite with a lower zoneCode always counts. An equal zoneCode counts only when
                // the given unit has inputKey above 0, and the unit never counts itself.
                if (sprites[i].zoneCode < unit.zoneCode) {
                    count++;
                } else if (sprites[i] != unit && sprites[i].zoneCode == unit.zoneCode && unit.inputKey > 0) {
                    count++;
                }
            }
            i++;
        }
        return count;
    }

    public static final void nextBatter(boolean resetAlerts) {
        // menuIndex climbs freely up to 2, but goes past 2 only when spriteData[5] is 2. For
        // example, 2 becomes 3, which starts a new turn below. Otherwise it stays at 2 and play
        // continues with lastInput 1.
        if (menuIndex < 2 || sprites[10].spriteData[5] == 2) {
            menuIndex++;
        }
        setSpritesActive(false);
        updateLineup();
        applyLineup();
        sprites[0].flags = 1024;
        if (resetAlerts) {
            sprites[0].alerted = false;
            sprites[0].committed = false;
        }
        batterReady = false;
        int i = 1;
        while (i <= 9) {
            sprites[i].state = 0;
            i++;
        }
        if (menuIndex > 2) {
            resetTurn();
            advanceInning(false);
        } else {
            lastInput = 1;
        }
    }

    public static final void endGame() {
        System.gc();
        fieldReady = true;
        int i = 12;
        while (i < 16) {
            if (sprites[i] != null) {
                // fieldReady is set before this loop so recordPlay skips its score message for
                // every sprite counted here.
                recordPlay(sprites[i], false);
            }
            i++;
        }
        sprites[0].alerted = false;
        sprites[0].committed = false;
        batterReady = false;
        int i2 = 1;
        while (i2 <= 9) {
            sprites[i2].state = 3;
            i2++;
        }
        resetTurn();
        cameraOffsetX = 64;
        cameraOffsetY = 64;
        setState(26);
    }

    public static final void removeBallSprite() {
        if (ball != null) {
            int i = 12;
            while (i < 16) {
                if (sprites[i] != null && sprites[i] == ball) {
                    // unitCount is never taken below zero.
                    if (Unit.unitCount > 0) {
                        Unit.unitCount--;
                    }
                    ball = null;
                    sprites[i] = null;
                    // Only the first slot holding the ball is cleared. If the ball sits in no slot
                    // from 12 to 15, the ball field keeps its reference.
                    return;
                }
                i++;
            }
        }
    }

    public static final void clearFielderFocus() {
        int i = 1;
        while (i <= 9) {
            sprites[i].attached = false;
            i++;
        }
    }

    public static final void flagOthers(boolean sticky, int except) {
        int i = 1;
        while (i <= 9) {
            // 1152 tests bits 1024 and 128. Assigning 16 wipes every other flag. The 0x8000 sticky
            // bit stays until clearFlagOthers removes it.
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

    public static final boolean isRunnerOut(int base) {
        int i = 12;
        while (i < 16) {
            if (sprites[i] != null && sprites[i].lane == base && (sprites[i].flags & 4) != 0) {
                return true;
            }
            i++;
        }
        return false;
    }

    public static final void placeFielders(boolean reset) {
        // These are fixed-point positions. 39424 >> 7 = 308 and 72064 >> 7 = 563, the same point
        // where setupRound spawns the ball.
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
            if (sprites[i] != null && sprites[i].lane != 4) {
                // Sprites already on lane 4 are not moved further.
                sprites[i].targetLane = sprites[i].lane + 1;
                sprites[i].state = 1;
            }
            i++;
        }
    }

    public static final boolean checkScoring(boolean apply) {
        int event = 0;
        // halfCount << 1 with the 3 set in initBatting means this can fire only on even innings
        // from 6 onward, and only while side ballSpin leads. Event 41 or 42 records which side
        // that is.
        if (inning >= halfCount << 1 && (inning & 1) == 0 && teamScores[ballSpin] > teamScores[awayIndex]) {
            if (ballSpin == 0) {
                event = 41;
            } else {
                event = 42;
            }
        }
        if (event > 0) {
            if (apply) {
                setStateResetTimer(event);
            } else {
                messageTimer = event;
            }
        }
        if (event > 0) {
            return true;
        }
        return false;
    }

    public static final void cycleMenuItem(int back, int forward) {
        if (hasKey(forward)) {
            // The highlighted item wraps at both ends of menuItems.
            if (++animFrame >= menuItems.length) {
                animFrame = 0;
            }
            menuDirty = false;
        } else if (hasKey(back)) {
            if (--animFrame < 0) {
                animFrame = menuItems.length - 1;
            }
            menuDirty = false;
        }
    }

    public static final void updateMenuOption() {
        cycleMenuItem(262152, 2097664);
        if (hasKey(524320)) {
            // Options wrap within each item's own label list, so optionIndex stays within 0 and
            // length - 1.
            if (--optionIndex[animFrame] < 0) {
                optionIndex[animFrame] = (byte) (labelTable[animFrame].length - 1);
            }
            menuDirty = false;
        } else if (hasKey(1048704)) {
            if (++optionIndex[animFrame] >= labelTable[animFrame].length) {
                optionIndex[animFrame] = 0;
            }
            menuDirty = false;
        }
    }

    public static final void initMenu() {
        loadResource(7316, 9473);
        menuItems = new String[4];
        labelTable = new String[4][];
        optionIndex = new byte[4];
        titleText = loadString(0, 0);
        menuDirty = false;
        animFrame = 0;
        phase = 15;
    }

    public static final void initBatting() {
        int pick;
        // nextInt() % 2 yields -1, 0 or 1, and abs folds that to 0 or 1. The same pick sets
        // autoPlay and ballSpin, and awayIndex is always the other side.
        autoPlay = (pick = Math.abs(random.nextInt() % 2)) != 0;
        ballSpin = pick;
        awayIndex = ballSpin == 1 ? 0 : 1;
        homeTeam = ballSpin;
        awayTeam = awayIndex;
        halfCount = 3;
        menuDirty = false;
        phase = 16;
    }

    public static final void initFielding() {
        titleText = loadString(13, 0);
        if (dataBytes != null) {
            // With dataBytes present only one option slot exists, so teamChoice[1] is left
            // untouched.
            optionIndex = new byte[1];
        } else {
            optionIndex = new byte[2];
        }
        menuItems = new String[] { loadString(1679, 0), loadString(1687, 0) };
        labelTable = new String[1][30];
        for (byte index = 0; index < 30; index++) {
            labelTable[0][index] = loadString(2129, index);
        }
        optionIndex[0] = 4;
        // teamData must hold at least 25 entries when the second slot is used.
        teamChoice[0] = teamData[(int) optionIndex[0]];
        if (dataBytes == null) {
            optionIndex[1] = 24;
            teamChoice[1] = teamData[(int) optionIndex[1]];
            if (ballSpin == 0) {
                // The side picked in initBatting gets its team choice moved up by one.
                teamChoice[0]++;
            } else {
                teamChoice[1]++;
            }
        }
        dataBuffer = newAnimState(3);
        queueAnim(dataBuffer, 1, true);
        animFrame = 0;
        menuDirty = false;
        phase = 17;
    }
}
