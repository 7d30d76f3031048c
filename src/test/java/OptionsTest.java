/*
 * Checks that changed options outlive a restart: with the file record store it turns off hints and
 * the ball trail, quits through the dialog, starts again and finds both still off once the main
 * menu is reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void changedOptionsAreSavedAndReadAtTheNextStart() throws Exception {
		// The file record store lives under user.home, which the build points into target/.
		Path store = Paths.get(System.getProperty("user.home"), ".microemulator");
		if (Files.exists(store)) {
			// Deleted deepest first, so each folder is empty by the time it is removed; a store
			// left from an earlier run would hide whether this run saved.
			Files.walk(store).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		Phone.start("file");
		Phone.toMainMenu();
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertEquals(4, Phone.i("phase"));
		assertEquals(1, ((byte[]) Phone.get("itemChoices"))[0]);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT);
		assertEquals(0, ((byte[]) Phone.get("itemChoices"))[1]);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue("back in the main menu", Phone.until(5, () -> Phone.i("phase") == 2));
		assertEquals(3, Phone.i("selectedItem"));
		assertFalse(Phone.b("hintsOn"));

		// setState(2, 70) opens the quit dialog straight from the menu, and UP moves its cursor to
		// YES.
		Phone.call("setState", 2, 70);
		Phone.frames(1);
		Phone.press(Phone.UP);
		Phone.confirmQuit();

		Phone.start("file");
		// hintsOn is true before the records are read; only by the main menu has the saved value
		// taken its place.
		assertTrue(Phone.b("hintsOn"));
		Phone.toMainMenu();
		assertFalse("hints stay off", Phone.b("hintsOn"));
		assertFalse("the ball trail stays off", Phone.b("ballTrailOn"));
	}
}
