/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: the backlight. It keeps the
 * last level set and lights nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static int lightLevel;

	/**
	 * Ignores num, which on Nokia phones picks the light.
	 */
	public static void setLights(int num, int level) {
		lightLevel = level;
	}
}
