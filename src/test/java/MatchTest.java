/*
 * Drives whole plays of a quick match through Phone. quickMatch reaches the moment the CPU
 * pitches, from start-up or from wherever the last test left the game. Each test then overwrites
 * the count, inning, teams or runners by name, and lets the game's own rules run on to the
 * asserted state. The Random planted in "random" makes the CPU's pitches, swings and hits repeat,
 * so each test's seed and the frame numbers it swings on belong together. pitchAt, swing and pitch
 * are the three ways a pitch is thrown, and inTheField first turns the sides so the player
 * pitches. All tests share one MIDlet, started once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A quick match played with the keys: each test starts a new one from the main menu (leaving the
 * last through the pause menu), sets up its moment in the game's fields and plays it on. The
 * game's random numbers come from the seed each test gives, so its pitches and hits repeat.
 */
public class MatchTest {

	/**
	 * The only start of the MIDlet for the class; every test leaves the game mid-match for the
	 * next quickMatch to take back to the menu.
	 */
	@BeforeClass
	public static void mainMenu() {
		Phone.start();
		Phone.toMainMenu();
	}

	/** A new quick match, the player at bat and the CPU about to pitch; hints off. */
	static void quickMatch(long seed) {
		// Screen 3 is where an earlier test left off: the right soft key opens the pause menu, and
		// DOWN, DOWN, FIRE, DOWN, FIRE walk it out of the match; from start-up the block is
		// skipped.
		if (Phone.i("screen") == 3) {
			// the flash of contact does not pause
			Phone.until(20, () -> Phone.i("state") != 13);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
		}
		assertTrue("main menu", Phone.until(40, () -> Phone.i("screen") == 2 && Phone.i("phase") == 2));
		// The Random is replaced on the main menu, just before FIRE starts the match, so the match
		// draws from this seed.
		Phone.set("random", new Random(seed));
		Phone.press(Phone.FIRE);
		// A fixed frame of the opening, phase 19 at stateTimer 9, puts the press of 5 at the same
		// moment in every test.
		assertTrue(Phone.until(300, () -> Phone.i("phase") == 19 && Phone.i("stateTimer") == 9));
		Phone.press('5');
		Phone.set("hintsOn", false);
		// Ready when phase 23 and state 7 hold together; pitchAt and swing wait on from here.
		assertTrue("the CPU pitches", Phone.until(200, () -> Phone.i("phase") == 23 && Phone.i("state") == 7));
	}

	/** The player's side in the field instead, about to choose the pitch. */
	static void inTheField() {
		// Team 0 is the player's side, whose runs the tests read at teamScores[0]; swapping the
		// two teams, clearing playerBatting and setting state 22 hands the pitch to the player
		// without a change of sides, and toTheMeter waits for that state.
		Phone.set("fieldingTeam", 0);
		Phone.set("battingTeam", 1);
		Phone.set("playerBatting", false);
		Phone.set("state", 22);
	}

	/**
	 * java.lang.reflect.Array reads the element because the array's type belongs to the emulator's
	 * loader and cannot be named here.
	 */
	static Object unit(int slot) {
		return Array.get(Phone.get("sprites"), slot);
	}

	/**
	 * Reads a public int field by reflection for the same reason; a missing field throws
	 * NoSuchFieldException.
	 */
	static int field(Object unit, String name) throws Exception {
		return unit.getClass().getField(name).getInt(unit);
	}

	/** A runner standing on a base, as a saved game restores him. */
	static void runnerOn(int base) throws Exception {
		// The new instance is not kept: the tests count on the constructor itself to put the
		// runner on base, and their runs score from there.
		Phone.load("Unit").getConstructor(int.class, int.class, int.class, int.class, int.class, boolean.class, boolean.class)
				.newInstance(12, 0, 0, base, 0, true, true);
	}

	/** The CPU's pitch, placed x px right of and y px below the zone's centre: slow and on its mark. */
	static void pitchAt(int x, int y) {
		// The aim, flags and score are written once state 1 is reached, so these are the values
		// the pitch goes on with.
		assertTrue(Phone.until(100, () -> Phone.i("state") == 1));
		// Each px is 128 aim units: pitchAt(24, 0) gives aimX 8192 + 3072 = 11264, with aimY at
		// the centre's 10752.
		Phone.set("Unit.aimX", 8192 + (x << 7));
		Phone.set("Unit.aimY", 10752 + (y << 7));
		Phone.set("pitchFlags", 1);
		Phone.set("pitchScore", -10);
	}

	/**
	 * Swings with 5 at a pitch placed y px below the centre, on frame t of its flight of 30, and
	 * leaves the hit to the game: on frame 25 the bat meets the ball one frame before the plate.
	 */
	static void swing(int y, int t) {
		pitchAt(0, y);
		// pressWhen checks between the display's events, so the swing lands on frame t itself
		// rather than whenever a test frame comes round; 25 is on time, and 26, a frame late, is
		// the foul test's.
		assertTrue(Phone.pressWhen(60, () -> Phone.i("state") == 35 && Phone.i("stateTimer") >= t, '5'));
		// Every swing here is timed to hit, so a miss fails at this wait.
		assertTrue("contact", Phone.until(20, () -> Phone.i("state") == 13));
	}

	/**
	 * The player pitches: a pitch breaking up, the target moved right for some frames (none keeps
	 * it at the zone's centre), power and accuracy stopped on the meter's marks.
	 */
	static void pitch(int right) throws Exception {
		toTheMeter(right);
		// power on step 8 while the meter's first part runs, which then goes on to accuracy
		assertTrue(Phone.pressWhen(200, () -> ((int[]) Phone.get("powerMeter"))[7] == 8 && ((int[]) Phone.get("accuracyMeter"))[5] == 1, '5'));
		// Accuracy stops when its meter's elements 5 and 7 read 3 and 7; pitchFlags 3 then shows
		// both stops counted as perfect.
		assertTrue(Phone.pressWhen(60, () -> ((int[]) Phone.get("accuracyMeter"))[5] == 3 && ((int[]) Phone.get("accuracyMeter"))[7] == 7, '5'));
		assertEquals("a perfect pitch", 3, Phone.i("pitchFlags"));
	}

	/** The pitch breaking up and its target chosen, up to the start of the meter. */
	static void toTheMeter(int right) throws Exception {
		// Key 2 picks the pitch, read back as unit 0's state 1; the first FIRE confirms it and
		// opens the target, the second fixes the target and starts the meter.
		assertTrue(Phone.until(200, () -> Phone.i("state") == 22));
		Phone.press('2');
		assertEquals("breaking up", 1, field(unit(0), "state"));
		Phone.press(Phone.FIRE);
		if (right > 0) {
			// Held with keyPressed and keyReleased rather than press, so the target moves for
			// exactly right frames; 20 frames stop it 24 px out.
			Phone.display.keyPressed(Phone.RIGHT);
			Phone.frames(right);
			Phone.display.keyReleased(Phone.RIGHT);
		}
		Phone.press(Phone.FIRE);
	}

	@Test
	public void calledThirdStrikeIsAStrikeout() {
		quickMatch(1);
		Phone.set("strikes", 2);
		// Read before the pitch: the strikeout must move team 0's batting order on by one.
		int order = ((byte[]) Phone.get("orderPosition"))[0];
		// down the middle, and the player does not swing
		pitchAt(0, 0);
		assertTrue("the pitch reaches the plate", Phone.until(60, () -> Phone.i("state") == 25));
		assertEquals(1, Phone.i("outs"));
		assertEquals(0, Phone.i("strikes"));
		assertEquals(order + 1, ((byte[]) Phone.get("orderPosition"))[0]);
		assertTrue("the next batter", Phone.until(100, () -> Phone.i("state") == 6));
	}

	@Test
	public void walkWithTheBasesLoadedWinsInTheLastInning() throws Exception {
		quickMatch(1);
		// the bottom of the third, the player's side at home and at bat, three balls
		Phone.set("inning", 6);
		Phone.set("homeTeam", 0);
		Phone.set("awayTeam", 1);
		Phone.set("balls", 3);
		// Bases loaded, so the walk forces in the runner from third.
		for (int base = 1; base <= 3; base++) {
			runnerOn(base);
		}
		// 24 px right, past the zone's 10, makes ball four.
		pitchAt(24, 0);
		assertTrue("walk", Phone.until(100, () -> Phone.i("state") == 40));
		assertTrue("won", Phone.until(300, () -> Phone.i("state") == 41));
		assertEquals(1, ((byte[]) Phone.get("teamScores"))[0]);
		// inningRuns is indexed by inning - 1: inning 6 gives index 5, and the first inning, where
		// the other tests play, gives 0.
		assertEquals(1, ((byte[]) Phone.get("inningRuns"))[5]);
		// The win screen is left with 5 only after stateTimer passes 90, and the main menu must
		// follow.
		assertTrue(Phone.until(200, () -> Phone.i("stateTimer") > 90));
		Phone.press('5');
		assertTrue("back to the main menu", Phone.until(40, () -> Phone.i("screen") == 2 && Phone.i("phase") == 2));
	}

	@Test
	public void thePitchIsCalledByTheZoneAndTheCpuBatterChases() throws Exception {
		// Seed 45: the CPU batter lets the first two pitches go and swings at the third.
		quickMatch(45);
		inTheField();
		pitch(0);
		assertTrue(Phone.until(100, () -> Phone.i("state") == 25));
		assertEquals("at the zone's centre, a strike", 1, Phone.i("strikes"));
		// held right the target stops 24 px out, past the zone's 10 and the meter's spread
		pitch(20);
		assertTrue(Phone.until(100, () -> Phone.i("state") == 25));
		assertEquals("well outside, a ball", 1, Phone.i("balls"));
		// The same pitch a third time: seed 45's batter swings at it and misses, so strikes reach
		// 2 and balls stay at 1.
		pitch(20);
		assertTrue(Phone.until(100, () -> Phone.i("state") == 25));
		assertEquals("a swing and a miss is a strike", 2, Phone.i("strikes"));
		assertEquals(1, Phone.i("balls"));
	}

	@Test
	public void hitAndTheRunnerSentHomeScores() throws Exception {
		// Seed 17, on time: 13 px a frame, 17/256 of a turn up and 20 right of centre, a line
		// drive into right centre field.
		quickMatch(17);
		runnerOn(3);
		swing(0, 25);
		assertTrue("in play", Phone.until(30, () -> Phone.i("state") == 5));
		// Key 7 sends the runner from third; the run must come within 300 frames, with no out made
		// on the play.
		Phone.press('7');
		assertTrue("run", Phone.until(300, () -> ((byte[]) Phone.get("teamScores"))[0] == 1));
		assertEquals(1, ((byte[]) Phone.get("inningRuns"))[0]);
		assertEquals(0, Phone.i("outs"));
	}

	@Test
	public void groundBallToThePitcherIsAForceOutAtFirst() throws Exception {
		// Seed 252, on time at a pitch 18 px low: 7 px a frame, 5/256 of a turn down, straight back.
		quickMatch(252);
		swing(18, 25);
		assertTrue("out at first", Phone.until(300, () -> Phone.i("outs") == 1));
		// No batter-runner and a unitCount of 0 after the force out: the play leaves no unit
		// behind.
		assertNull(Phone.get("batterRunner"));
		assertEquals(0, Phone.i("Unit.unitCount"));
		assertTrue("the next batter", Phone.until(300, () -> Phone.i("state") == 6));
	}

	@Test
	public void flyOutForTheThirdOutChangesSides() throws Exception {
		// Seed 427, on time at a pitch 6 px high: 13 px a frame, 29/256 of a turn up, to centre.
		quickMatch(427);
		// Two outs already, so the catch ends the half-inning.
		Phone.set("outs", 2);
		swing(-6, 25);
		assertTrue("caught", Phone.until(100, () -> Phone.i("outs") == 3));
		assertTrue("line score", Phone.until(300, () -> Phone.i("state") == 19));
		// The inning goes from 1 to 2, and the player's side takes the field.
		assertEquals(2, Phone.i("inning"));
		assertEquals(0, Phone.i("outs"));
		assertTrue("the player pitches", !Phone.b("playerBatting"));
		byte[] styles = (byte[]) Phone.get("teamStyles");
		int[] palettes = (int[]) Phone.get("paletteIndex");
		// After the change of sides, palettes 0 and 3 take team 0's style and palette 1 takes team
		// 1's.
		assertEquals(styles[1], palettes[1]);
		assertEquals(styles[0], palettes[0]);
		assertEquals(styles[0], palettes[3]);
		// 5 leaves the line score, and state 0 must follow within 20 frames.
		Phone.press('5');
		assertTrue(Phone.until(20, () -> Phone.i("state") == 0));
	}

	@Test
	public void foulWithFewerThanTwoStrikesIsAStrike() {
		// Seed 1, a frame late: 43/256 of a turn right of centre, past the line at 32.
		quickMatch(1);
		int order = ((byte[]) Phone.get("orderPosition"))[0];
		// t = 26, one frame after the on-time 25, sends the ball foul.
		swing(0, 26);
		assertTrue("foul", Phone.until(300, () -> Phone.i("state") == 7));
		assertEquals(1, Phone.i("strikes"));
		assertEquals("the batter stays", order, ((byte[]) Phone.get("orderPosition"))[0]);
		assertEquals(0, Phone.i("outs"));
	}

	@Test
	public void homeRunScoresTheBatterAndEveryRunner() throws Exception {
		// Seed 119, on time: 15 px a frame, the most there is, 26/256 of a turn up, over the fence.
		quickMatch(119);
		runnerOn(1);
		runnerOn(2);
		swing(0, 25);
		// The two runners and the batter make 3 runs, counted in both the total and the inning.
		assertTrue("home run", Phone.until(100, () -> Phone.i("state") == 26));
		assertTrue(Phone.until(300, () -> Phone.i("state") == 6));
		assertEquals(3, ((byte[]) Phone.get("teamScores"))[0]);
		assertEquals(3, ((byte[]) Phone.get("inningRuns"))[0]);
		assertEquals(0, Phone.i("outs"));
	}

	@Test
	public void pauseInThePitchMeterResumesThere() throws Exception {
		quickMatch(1);
		inTheField();
		toTheMeter(0);
		int[] meter = (int[]) Phone.get("powerMeter");
		// Pressed between the display's events once element 7 of the power meter reads 5, so the
		// pause falls on a known step.
		assertTrue(Phone.pressWhen(30, () -> meter[7] == 5, Phone.RIGHT_SOFT));
		assertEquals(28, Phone.i("state"));
		Phone.frames(5);
		// Five frames with no change show the meter standing still in the pause menu.
		assertEquals("the meter waits", 5, meter[7]);
		Phone.press(Phone.FIRE);
		assertEquals("resumed", 44, Phone.i("state"));
		// The same array after resuming means the meter goes on rather than starting over; 5 to 7
		// allows for the frames painted after FIRE.
		assertSame(meter, Phone.get("powerMeter"));
		assertTrue("where it was", meter[7] >= 5 && meter[7] < 8);
	}
}
