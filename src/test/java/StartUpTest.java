/*
 * Follows start-up from a fresh record store to the main menu: the four records made before the
 * sound question, YES turning sound on and starting the title tune, and 5 opening the menu's seven
 * entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartUpTest {

	@Test
	public void splashSoundQuestionTitleAndMenu() throws Exception {
		Phone.start();
		assertTrue("the records are made, then the sound question", Phone.until(300, () -> Phone.i("phase") == 9));
		// The store's name comes from the game's own loadString, so the test keeps no copy of it.
		RecordStore store = RecordStore.openRecordStore((String) Phone.call("loadString", 2093, 0), false);
		assertEquals(4, store.getNumRecords());
		store.closeRecordStore();
		Phone.sleep(3000);

		Phone.press(Phone.DOWN);
		assertEquals(1, Phone.i("selectedItem"));
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.b("soundEnabled"));
		assertTrue("title", Phone.until(20, () -> Phone.i("screen") == 2 && Phone.i("phase") == 0 && Phone.i("stateTimer") > 3));
		Object[] sounds = (Object[]) Phone.get("sounds");
		// playing is read from the Sound class the emulator loaded, whose play sets it.
		assertTrue("the title tune plays", Phone.load("com.nokia.mid.sound.Sound").getField("playing").getBoolean(sounds[0]));
		Phone.press('5');
		assertTrue("main menu", Phone.until(10, () -> Phone.i("phase") == 2 && ((Object[]) Phone.get("menuItems")).length == 7));
	}
}
