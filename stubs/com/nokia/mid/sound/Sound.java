// Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's tone player
// is not rebuilt: the calls the game makes are accepted and nothing is heard.
package com.nokia.mid.sound;

public class Sound {

	public static final int FORMAT_TONE = 1;

	public Sound(int freq, long duration) {
	}

	public void init(byte[] data, int type) {
	}

	public void play(int loop) {
	}

	public void stop() {
	}
}
