/*
 * Checks the two ways the phone can interrupt the game. The first is pauseApp and startApp called
 * through the emulator, which must stop frames and keep the menu as it was. The second is the
 * canvas hidden by another Displayable mid-match, which must bring the game back in its pause
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {

	@Test
	public void pausedByThePhoneTheGameStopsAndCarriesOnWhereItWas() throws Exception {
		Phone.start();
		Phone.toMainMenu();
		Phone.press(Phone.DOWN);
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		midlet.pauseApp();
		// frameStartTime is stamped every frame, so a value unchanged after 500 ms shows that no
		// frame ran.
		long stamp = (Long) Phone.get("frameStartTime");
		Phone.sleep(500);
		assertEquals("no frame is drawn while paused", stamp, Phone.get("frameStartTime"));
		midlet.startApp();
		assertTrue("frames go on", Phone.until(20, () -> (Long) Phone.get("frameStartTime") != stamp));
		assertEquals(2, Phone.i("phase"));
		assertEquals(1, Phone.i("selectedItem"));
	}

	@Test
	public void hiddenInAMatchTheGameComesBackInThePauseMenu() {
		Phone.start();
		Phone.toMainMenu();
		Phone.press(Phone.FIRE);
		// Sleeps rather than painting frames, so only the game's own loop runs while the match
		// loads.
		for (int i = 0; i < 200 && Phone.i("phase") != 23; i++) {
			Phone.sleep(50);
		}
		Phone.frames(3);
		Displayable canvas = Phone.display.getCurrent();
		Phone.display.setCurrent(new Form(""));
		Phone.sleep(300);
		assertTrue(Phone.b("paused"));
		Phone.display.setCurrent(canvas);
		assertTrue(Phone.until(20, () -> !Phone.b("paused")));
		Phone.frames(2);
		assertEquals("the pause menu", 28, Phone.i("state"));
		Phone.press(Phone.FIRE);
		assertTrue("resume", Phone.until(5, () -> Phone.i("state") != 28));
	}
}
