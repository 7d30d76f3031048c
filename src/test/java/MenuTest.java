/*
 * Checks the main menu's cursor and the screens it opens, each test from a fresh start: wrapping
 * and scrolling over the seven entries, the help pages, the about screen with the JAD's version,
 * and the quit dialog ending the MIDlet. Entries are reached by key presses or by setting
 * selectedItem before FIRE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void menuScrollsWrapsAndKeepsTheLastEntry() {
		Phone.start();
		Phone.toMainMenu();
		Phone.press(Phone.UP);
		assertEquals("up from the first entry wraps to the last", 6, Phone.i("selectedItem"));
		assertEquals("with the last three rows in view", 4, Phone.i("scrollOffset"));
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.i("selectedItem"));
		assertEquals(0, Phone.i("scrollOffset"));
		// Key 8 moves down as DOWN does: four presses reach entry 4, shown in row 2 with
		// scrollOffset 4 - 2 = 2.
		for (int i = 0; i < 4; i++) {
			Phone.press('8');
		}
		assertEquals(4, Phone.i("selectedItem"));
		assertEquals(2, Phone.i("menuRow"));
		assertEquals(2, Phone.i("scrollOffset"));
		Phone.press('5');
		assertEquals("help opens", 7, Phone.i("screen"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.until(5, () -> Phone.i("phase") == 2));
		assertEquals("the chosen entry is kept", 4, Phone.i("selectedItem"));
		assertEquals(2, Phone.i("scrollOffset"));
	}

	@Test
	public void helpTurnsSevenPagesAndLeavesAtBothEnds() {
		Phone.start();
		Phone.toMainMenu();
		Phone.set("selectedItem", 4);
		Phone.press(Phone.FIRE);
		// The pages run 0 to 6; RIGHT from page 6 leaves help, and so does LEFT on page 0.
		for (int page = 1; page < 7; page++) {
			Phone.press(Phone.RIGHT);
			assertEquals(page, Phone.i("helpPage"));
		}
		Phone.press(Phone.LEFT);
		assertEquals(5, Phone.i("helpPage"));
		// From page 5 to 6, then one past the last.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertEquals("past the last page", 2, Phone.i("screen"));
		Phone.set("selectedItem", 4);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT);
		assertEquals("before the first page", 2, Phone.i("screen"));
	}

	@Test
	public void aboutShowsTheVersionOfTheJad() {
		Phone.start();
		Phone.toMainMenu();
		Phone.set("selectedItem", 5);
		Phone.press(Phone.FIRE);
		assertEquals(6, Phone.i("screen"));
		// The version comes from target/baseball.jad, which Phone.start hands to the emulator.
		assertEquals("1.0.0", ((MIDlet) Phone.get("midlet")).getAppProperty("MIDlet-Version"));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.until(5, () -> Phone.i("phase") == 2));
	}

	@Test
	public void quitAsksAndEndsTheMidletOnYes() {
		Phone.start();
		Phone.toMainMenu();
		Phone.set("selectedItem", 6);
		Phone.press(Phone.FIRE);
		assertEquals(70, Phone.i("phase"));
		Phone.press(Phone.FIRE);
		assertEquals("NO returns to the menu", 2, Phone.i("phase"));
		Phone.press(Phone.FIRE);
		// DOWN moves the dialog's cursor off NO, so the FIRE in confirmQuit answers YES.
		Phone.press(Phone.DOWN);
		Phone.confirmQuit();
		assertFalse(Phone.b("running"));
		assertEquals("the MIDlet is destroyed and the emulator's launcher is back", "org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
	}
}
