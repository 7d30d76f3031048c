/*
 * Checks, through Phone's call, get and set on the running game, that strings, tile sets, the
 * field map and the key map load as expected. It also checks that drawText measures widths and
 * drawTextLines centres line by line, and that an animation halts on its last step. The game
 * starts once for the whole class, so every test shares the data loaded on the way to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data files through the game's own loaders, and the text and animation helpers. */
public class DataAndDrawingTest {

	/**
	 * Runs once, and the map checks below rely on the state that start-up left.
	 */
	@BeforeClass
	public static void start() {
		Phone.start();
		Phone.toMainMenu();
	}

	@Test
	public void stringsSpritesMapAndKeysLoad() {
		assertEquals("NO", Phone.call("loadString", 389, 0));
		assertEquals("the third help page follows the first two", Phone.call("loadString", 978, 0), Phone.call("loadString", 612, 2));

		Phone.call("loadTileSet", 596, 971);
		assertTrue("the batter's set has its stance", (Integer) Phone.call("getAnimLength", 1, 1) == 1);
		assertTrue((Integer) Phone.call("getTileHeight", 1, 0) > 0);
		Phone.call("loadTileSet", 0, 14);
		assertEquals("the arrow set has five tiles", 5, ((short[]) Phone.get("tileCounts"))[7]);

		// the field map as start-up left it, on the way to the main menu
		assertEquals("grass beyond second base", 2, Phone.call("getMapTile", 1, 38, 40));
		assertEquals("dirt at the mound", 3, Phone.call("getMapTile", 1, 38, 58));
		// Column 77 is one past the 77 tiles across the 616 px field (616 / 8), so it is off the
		// map.
		assertEquals("outside the map", 0, Phone.call("getMapTile", 1, 77, 0));

		// keyMap turns a key code into a bit number in the pressed-keys mask that Unit tests
		// against.
		byte[] keys = (byte[]) Phone.get("keyMap");
		assertEquals("'5' is bit 6", 6, keys['5']);
		assertEquals("fire is bit 22", 22, keys[5]);
		assertEquals("the right soft key is bit 16", 16, keys[7]);
	}

	@Test
	public void textIsMeasuredAndCentredLineByLine() {
		int a = (Integer) Phone.call("drawText", "A", 0, 0, 2, 0, null);
		int b = (Integer) Phone.call("drawText", "B", 0, 0, 2, 0, null);
		// A space adds 3 px, and the ^ and ~ marks add no width.
		assertEquals("a space is 3 px and the highlight marks take none", a + 3 + b, Phone.call("drawText", "^A ~B", 0, 0, 2, 0, null));
		// The | mark splits lines, and the reported width is that of the widest line, here "AB".
		assertEquals("the widest line", a + b, Phone.call("drawText", "A|AB|B", 0, 0, 2, 0, null));
		assertEquals(3, Phone.call("countTokens", "A|AB|B"));

		Image image = Image.createImage(128, 128);
		Graphics g = image.getGraphics();
		g.fillRect(0, 0, 128, 128);
		Phone.set("graphics", g);
		// Draws five lines over a black image, then scans every row for white pixels to find the
		// first and last rows drawn.
		Phone.call("drawTextLines", "I|I|I|I|I", 64, 64, 2, 1, true);
		int[] row = new int[128];
		int first = -1;
		int last = -1;
		for (int y = 0; y < 128; y++) {
			image.getRGB(row, 0, 128, 0, y, 128, 1);
			for (int x = 0; x < 128; x++) {
				if ((row[x] & 0xFFFFFF) == 0xFFFFFF) {
					first = first < 0 ? y : first;
					last = y;
				}
			}
		}
		assertTrue("five lines 9 px apart, centred on 64: tops 42 to 78", first >= 42 && first < 46);
		assertTrue(last > 78 && last < 91);
	}

	@Test
	public void anAnimationStopsOnItsLastStep() {
		Phone.call("loadTileSet", 14409, 14529);
		int[] meter = (int[]) Phone.call("newAnimState", 9);
		Phone.call("queueAnim", meter, 3, false);
		Phone.set("graphics", Image.createImage(128, 128).getGraphics());
		int steps = (Integer) Phone.call("getAnimLength", 9, 3);
		// Bounded at 200 draws, so an animation that never stops fails the test instead of
		// hanging; each drawAnim advances one step.
		for (int i = 0; i < 200 && !(Boolean) Phone.call("isLastFrame", meter); i++) {
			assertFalse(meter[7] >= steps - 1);
			Phone.call("drawAnim", meter, Phone.get("graphics"));
		}
		assertEquals(steps - 1, meter[7]);
		// Twenty more draws show it neither wraps nor moves on.
		for (int i = 0; i < 20; i++) {
			Phone.call("drawAnim", meter, Phone.get("graphics"));
		}
		assertEquals("it holds there", steps - 1, meter[7]);
	}
}
