import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		long stamp = (Long) Phone.get("frameStartTime");
		Phone.sleep(500);
		assertEquals("no frame is drawn while paused", stamp, Phone.get("frameStartTime"));
		midlet.startApp();
		assertTrue("frames go on", Phone.until(20, () -> (Long) Phone.get("frameStartTime") != stamp));
		assertEquals(2, Phone.i("phase"));
		assertEquals(1, Phone.i("animFrame"));
	}
}
