import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A quick match played with the keys: each test starts a new one from the main menu (leaving the
 * last through the pause menu), sets up its moment in the game's fields and plays it on.
 */
public class MatchTest {

	@BeforeClass
	public static void mainMenu() {
		Phone.start();
		Phone.toMainMenu();
	}

	/** A new quick match, the player at bat and the CPU about to pitch; hints off. */
	static void quickMatch() {
		if (Phone.i("ballCount2") == 3) {
			// the flash of contact does not pause
			Phone.until(20, () -> Phone.i("state") != 13);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
		}
		assertTrue("main menu", Phone.until(40, () -> Phone.i("ballCount2") == 2 && Phone.i("phase") == 2));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.until(300, () -> Phone.i("phase") == 19 && Phone.i("stateTimer") == 9));
		Phone.press('5');
		Phone.set("musicOn", false);
		assertTrue("the CPU pitches", Phone.until(200, () -> Phone.i("phase") == 23 && Phone.i("state") == 7));
	}

	static Object unit(int slot) {
		return Array.get(Phone.get("sprites"), slot);
	}

	static int field(Object unit, String name) throws Exception {
		return unit.getClass().getField(name).getInt(unit);
	}

	/** A runner standing on a base, as a saved game restores him. */
	static void runnerOn(int base) throws Exception {
		Phone.load("Unit").getConstructor(int.class, int.class, int.class, int.class, int.class, boolean.class, boolean.class)
				.newInstance(12, 0, 0, base, 0, true, true);
	}

	/** Waits for the pitch and leaves the hit to the swing key, pitchFrame 4 before the plate. */
	static void swing() {
		assertTrue(Phone.until(100, () -> Phone.i("state") == 1));
		// a slow pitch down the middle
		Phone.set("Unit.aimX", 8192);
		Phone.set("Unit.aimY", 10752);
		Phone.set("pitchFlags", 1);
		Phone.set("pitchScore", -10);
		assertTrue(Phone.until(100, () -> Phone.i("state") == 35 && Phone.i("stateTimer") >= 25));
		Phone.press('5');
		assertTrue("contact", Phone.until(20, () -> Phone.i("state") == 13));
	}

	/** The ball off the bat: speed in px a frame, angles in 256ths of a turn (up, right of centre). */
	static void hit(int speed, int angle, int dir) throws Exception {
		Class<?> unit = Phone.load("Unit");
		String[] names = {"hitSpeed", "hitAngle", "hitDir"};
		int[] values = {speed << 7, angle, dir};
		for (int i = 0; i < 3; i++) {
			Field f = unit.getDeclaredField(names[i]);
			f.setAccessible(true);
			f.setInt(null, values[i]);
		}
		assertTrue("in play", Phone.until(30, () -> Phone.i("state") == 5));
	}

	@Test
	public void calledThirdStrikeIsAStrikeout() {
		quickMatch();
		Phone.set("menuIndex", 2);
		int order = ((byte[]) Phone.get("byteO"))[0];
		assertTrue(Phone.until(100, () -> Phone.i("state") == 35));
		Phone.set("Unit.hitResult", 1);
		assertTrue("the pitch reaches the plate", Phone.until(60, () -> Phone.i("state") == 25));
		assertEquals(1, Phone.i("outs"));
		assertEquals(0, Phone.i("menuIndex"));
		assertEquals(order + 1, ((byte[]) Phone.get("byteO"))[0]);
		assertTrue("the next batter", Phone.until(100, () -> Phone.i("state") == 6));
	}

	@Test
	public void walkWithTheBasesLoadedWinsInTheLastInning() throws Exception {
		quickMatch();
		// the bottom of the third, the player's side at home and at bat, three balls
		Phone.set("inning", 6);
		Phone.set("ballSpin", 0);
		Phone.set("awayIndex", 1);
		Phone.set("ballCount3", 3);
		for (int base = 1; base <= 3; base++) {
			runnerOn(base);
		}
		assertTrue(Phone.until(100, () -> Phone.i("state") == 35));
		Phone.set("Unit.hitResult", 0);
		assertTrue("walk", Phone.until(60, () -> Phone.i("state") == 40));
		assertTrue("won", Phone.until(300, () -> Phone.i("state") == 41));
		assertEquals(1, ((byte[]) Phone.get("teamScores"))[0]);
		assertEquals(1, ((byte[]) Phone.get("inningRuns"))[5]);
		assertTrue(Phone.until(200, () -> Phone.i("stateTimer") > 90));
		Phone.press('5');
		assertTrue("back to the main menu", Phone.until(40, () -> Phone.i("ballCount2") == 2 && Phone.i("phase") == 2));
	}

	@Test
	public void hitAndTheRunnerSentHomeScores() throws Exception {
		quickMatch();
		runnerOn(3);
		swing();
		// a drive into the right field corner, short of the fence
		hit(14, 18, 28);
		Phone.press('7');
		assertTrue("run", Phone.until(300, () -> ((byte[]) Phone.get("teamScores"))[0] == 1));
		assertEquals(1, ((byte[]) Phone.get("inningRuns"))[0]);
		assertEquals(0, Phone.i("outs"));
	}

	@Test
	public void groundBallToThePitcherIsAForceOutAtFirst() throws Exception {
		quickMatch();
		swing();
		hit(7, -6, 0);
		assertTrue("out at first", Phone.until(300, () -> Phone.i("outs") == 1));
		assertNull(Phone.get("ball"));
		assertEquals(0, Phone.i("Unit.unitCount"));
		assertTrue("the next batter", Phone.until(300, () -> Phone.i("state") == 6));
	}

	@Test
	public void flyOutForTheThirdOutChangesSides() throws Exception {
		quickMatch();
		Phone.set("outs", 2);
		swing();
		// a high fly to centre field
		hit(14, 32, 0);
		assertTrue("caught", Phone.until(100, () -> Phone.i("outs") == 3));
		assertTrue("line score", Phone.until(300, () -> Phone.i("state") == 19));
		assertEquals(2, Phone.i("inning"));
		assertEquals(0, Phone.i("outs"));
		assertTrue("the player pitches", !Phone.b("autoPlay"));
		byte[] styles = (byte[]) Phone.get("teamStyles");
		int[] palettes = (int[]) Phone.get("drawArgs");
		assertEquals(styles[1], palettes[1]);
		assertEquals(styles[0], palettes[0]);
		assertEquals(styles[0], palettes[3]);
		Phone.press('5');
		assertTrue(Phone.until(20, () -> Phone.i("state") == 0));
	}

	@Test
	public void pauseInThePitchMeterResumesThere() throws Exception {
		quickMatch();
		// the player's side in the field: choose the pitch and its target
		Phone.set("homeTeam", 0);
		Phone.set("awayTeam", 1);
		Phone.set("autoPlay", false);
		Phone.set("state", 22);
		Phone.press('2');
		assertEquals(1, field(unit(0), "state"));
		Phone.press(Phone.FIRE);
		assertEquals(23, Phone.i("state"));
		int x = Phone.i("Unit.aimX");
		Phone.press(Phone.RIGHT);
		assertTrue(Phone.i("Unit.aimX") > x);
		Phone.press(Phone.FIRE);
		assertEquals(44, Phone.i("state"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(28, Phone.i("state"));
		Phone.press(Phone.FIRE);
		assertEquals("resumed", 44, Phone.i("state"));
		assertTrue(Phone.until(30, () -> ((int[]) Phone.get("swingMeter"))[7] >= 4));
		Phone.press('5');
		assertTrue("power taken", Phone.b("swingStarted"));
		assertTrue("the delivery", Phone.until(60, () -> Phone.i("state") == 1));
		assertTrue("the pitch", Phone.until(60, () -> Phone.i("state") == 35));
		assertTrue("reaches the batter", Phone.until(60, () -> Phone.i("state") != 35));
	}
}
