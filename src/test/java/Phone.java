/*
 * Every test drives the game only through these statics. start comes first, then toMainMenu, then
 * press, pressWhen and until, which move time on by painting frames and waiting for frameStartTime
 * to change. get, set and call reach BaseballCanvas, or a class named before a dot, through the
 * emulator's class loader. display and canvas are set by start and used by every call after it.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in the emulator without a window, as org.microemu.app.Headless starts it: its
 * classes from target/classes through the emulator's own class loader (which rewrites them as it
 * does for a jar), the JAD's attributes, the record store in memory. The game's statics are read
 * and set by name, since the test sees other copies of its classes. Each test class gets a fresh
 * JVM.
 */
public final class Phone {

	/**
	 * Key codes as the emulator's display takes them: negative for the arrow, fire and soft keys,
	 * while digit keys are sent as their characters, such as '5'.
	 */
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int FIRE = -5;
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	/**
	 * Set by start; every key and repaint goes through it.
	 */
	static DisplayAccess display;

	/**
	 * BaseballCanvas as the emulator loaded it: the owner of names without a dot, and the class
	 * call searches.
	 */
	static Class<?> canvas;

	public static void start() {
		start("memory");
	}

	/** Starts the MIDlet with the record store kind given, "memory" or "file" (kept on disk). */
	public static void start(String rms) {
		Headless.main(new String[] {"--rms", rms, "--propertiesjad", "target/baseball.jad", "--appclasspath", "target/classes", "GameloftBaseball2006"});
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		canvas = load("BaseballCanvas");
		// Waits until a Displayable is current, so later display calls have a screen to reach; the
		// result is not checked.
		until(100, () -> display.getCurrent() != null);
	}

	/** The game's class of that name, as the emulator loaded it. */
	public static Class<?> load(String name) {
		try {
			// Loaded through the current MIDlet's loader, because the test's own copies of the
			// game classes are not the ones running.
			return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A static field of BaseballCanvas, or of another game class given as "Unit.unitCount". */
	public static Object get(String name) {
		try {
			return field(name).get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int i(String name) {
		return ((Number) get(name)).intValue();
	}

	public static boolean b(String name) {
		return (Boolean) get(name);
	}

	public static void set(String name, Object value) {
		try {
			Field f = field(name);
			// Field.set does not narrow an Integer to byte or short, so such values are converted
			// first: set("strikes", 2) works whatever the field's width.
			if (f.getType() == byte.class) {
				value = ((Number) value).byteValue();
			} else if (f.getType() == short.class) {
				value = ((Number) value).shortValue();
			}
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls a static method of BaseballCanvas by name and arguments. */
	public static Object call(String name, Object... args) {
		try {
			// Only public methods are searched; an overload with the same count whose types do not
			// fit throws IllegalArgumentException and the next one is tried, and when none fits
			// the name is thrown back as IllegalArgumentException.
			for (Method m : canvas.getMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						return m.invoke(null, args);
					} catch (IllegalArgumentException otherOverload) {
						continue;
					}
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException(name);
	}

	static Field field(String name) throws ReflectiveOperationException {
		// With no dot, indexOf gives -1 and substring(0) is the whole name, so "strikes" reads
		// BaseballCanvas.strikes, while "Unit.aimX" loads Unit and reads aimX.
		int dot = name.indexOf('.');
		Class<?> owner = dot < 0 ? canvas : load(name.substring(0, dot));
		return owner.getField(name.substring(dot + 1));
	}

	/**
	 * Paints n frames through the emulator's display, besides those the game's own loop paints:
	 * each waits until the game has stamped a new frame start time. Not for a destroyed MIDlet,
	 * whose display never answers.
	 */
	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			long stamp = (Long) get("frameStartTime");
			// After 2 s the frame counts as done even with an unchanged stamp, so a stalled game
			// slows a test rather than hanging it.
			long limit = System.currentTimeMillis() + 2000;
			sleep(1);
			display.repaint();
			display.serviceRepaints();
			while ((Long) get("frameStartTime") == stamp && System.currentTimeMillis() < limit) {
				sleep(1);
			}
		}
	}

	/** Paints frames until the condition holds, at most max of them; true when it held. */
	public static boolean until(int max, BooleanSupplier condition) {
		// Checked before each frame and once after the last, so max frames allow max + 1 checks,
		// and until(0, c) only tests c.
		for (int i = 0; i < max; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			frames(1);
		}
		return condition.getAsBoolean();
	}

	/** From start-up to the main menu, answering the sound question with NO. */
	public static void toMainMenu() {
		until(300, () -> i("phase") == 9);
		// The 3 s wait is for the timed screen; DOWN then picks item 1, NO, which StartUpTest
		// shows by going back UP for YES.
		sleep(3000);
		press(DOWN);
		press(FIRE);
		// Waits a few frames into the title, stateTimer past 3, before FIRE.
		until(20, () -> i("screen") == 2 && i("stateTimer") > 3);
		press(FIRE);
		until(20, () -> i("phase") == 2);
	}

	/** Answers YES in the quit dialog; the game's own loop paints that frame, the last one. */
	public static void confirmQuit() {
		display.keyPressed(FIRE);
		// Polls the running flag for up to 5 s rather than painting, since frames would wait on a
		// display that no longer answers.
		for (int i = 0; i < 50 && b("running"); i++) {
			sleep(100);
		}
		sleep(500);
	}

	/** Presses and releases a key as the phone's keypad does, a frame apart. */
	public static void press(int keyCode) {
		display.keyPressed(keyCode);
		release(keyCode);
	}

	/** Releases a pressed key after two frames, a frame before the next press. */
	static void release(int keyCode) {
		frames(2);
		display.keyReleased(keyCode);
		frames(1);
	}

	/**
	 * Presses a key between the first two frames after which the condition holds, whoever paints
	 * them: it is checked on the display's event thread between its events, for at most max
	 * frames. Then releases it; true when it was pressed.
	 */
	public static boolean pressWhen(int max, BooleanSupplier condition, int keyCode) {
		Object canvas = display.getCurrent();
		Display screen = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		AtomicBoolean pressed = new AtomicBoolean();
		AtomicBoolean waiting = new AtomicBoolean(true);
		// A false check queues itself again with callSerially, so it is tried between each pair of
		// the display's events rather than once per test frame; clearing waiting ends the loop
		// once until gives up.
		screen.callSerially(new Runnable() {
			public void run() {
				if (!waiting.get()) {
					return;
				}
				if (condition.getAsBoolean()) {
					try {
						canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
					pressed.set(true);
				} else {
					sleep(1);
					screen.callSerially(this);
				}
			}
		});
		until(max, pressed::get);
		waiting.set(false);
		// Released through release, two frames on, as press holds a key.
		release(keyCode);
		return pressed.get();
	}

	/** Waits as a user waits, for the game's timed screens. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
