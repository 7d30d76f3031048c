/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: the speaker. It keeps the
 * tune, gain and playing state it is given and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

	public byte[] data;

	public int type;

	public int gain;

	public boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	/**
	 * Ignores loop, unlike Nokia's Sound, which plays loop times, 0 forever.
	 */
	public void play(int loop) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
