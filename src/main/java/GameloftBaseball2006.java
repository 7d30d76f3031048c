/*
 * MIDlet lifecycle entry point that builds one shared BaseballCanvas at construction, shows it on
 * start, marks it paused on pause, and clears the display on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameloftBaseball2006 extends MIDlet
{
	public static long launchState = 0xffffffffL;
	public static BaseballCanvas canvas;

	public GameloftBaseball2006() {
		// Only an exact value of 32 becomes 1; the initial 0xffffffff value passes through
		// unchanged.
		if (launchState == 32L) {
			launchState = 1L;
		}

		canvas = new BaseballCanvas(this);
	}

	public final void startApp() {
		if (canvas != null) {
			canvas.show();
		}
	}

	public final void pauseApp() {
		notifyPaused();
		BaseballCanvas.paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		if (Display.getDisplay(this) != null) {
			Display.getDisplay(this).setCurrent(null);
		}

		notifyDestroyed();
	}
}
