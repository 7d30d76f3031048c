/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: a Canvas that takes the
 * whole screen. Only what the game calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	/**
	 * addCommand is not refused, unlike Nokia's FullCanvas, which throws IllegalStateException.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
