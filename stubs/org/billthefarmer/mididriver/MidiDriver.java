// Stand-in for the MIDI driver library (a native synthesiser, not available here). start() and
// stop() start and stop it, telling the start listener; setVolume takes a control id plus its value in one
// number; stringFromJNI gives the save format's key seed (mode 0) and its two inverse transforms.
package org.billthefarmer.mididriver;

import java.util.HashMap;
import java.util.Map;

public class MidiDriver {
	public interface OnMidiStartListener {
		void onMidiStart();
	}

	private OnMidiStartListener listener;
	/** True between start() and stop(). */
	public boolean running;
	/** The last value sent for each control id (the bits above 0xFF). */
	public final Map<Integer, Integer> controls = new HashMap<>();

	public void setOnMidiStartListener(OnMidiStartListener listener) {
		this.listener = listener;
	}

	public void start() {
		if (running)
			return;
		running = true;
		if (listener != null)
			listener.onMidiStart();
	}

	public void stop() {
		running = false;
	}

	public boolean setVolume(int combined) {
		controls.put(combined & ~0xFF, combined & 0xFF);
		return true;
	}

	/**
	 * Mode 0 folds the text into a 16-digit hex seed. Mode 1 reverses the text and rotates each
	 * printable ASCII character by an amount that depends on its position; mode 2 undoes mode 1.
	 */
	public String stringFromJNI(String text, int mode) {
		if (mode == 0) {
			long hash = 0xcbf29ce484222325L;
			for (int i = 0; i < text.length(); i++)
				hash = (hash ^ text.charAt(i)) * 0x100000001b3L;
			return String.format("%016x", hash);
		}
		StringBuilder out = new StringBuilder(text);
		if (mode == 2)
			out.reverse();
		for (int i = 0; i < out.length(); i++) {
			char c = out.charAt(i);
			if (c >= 0x20 && c < 0x7F) {
				int shift = (i * 7 + 3) % 95;
				out.setCharAt(i, (char) (0x20 + (c - 0x20 + (mode == 1 ? shift : 95 - shift)) % 95));
			}
		}
		return mode == 1 ? out.reverse().toString() : out.toString();
	}
}
