/*
 * Wraps a native MIDI driver and steers it with control codes sent through setVolume, while
 * tracking whether sound is on, the app is in the foreground, playback is prepared and active, and
 * the driver is running. setup must run before any control call, because sendControl and
 * getNativeString use the driver without a null check. The driver reports its start through
 * onMidiStart; setForeground, resumePlayback and stopPlayback then start or stop it as those flags
 * allow.
 */
package com.dortadex.makyu;

import org.billthefarmer.mididriver.MidiDriver;

public class MidiPlayer implements MidiDriver.OnMidiStartListener {
	protected MidiDriver driver = null;

	boolean soundEnabled = true;
	boolean driverPlaying = false;
	boolean prepared = false;
	boolean active = false;
	boolean inForeground = false;

	static {
		// Loads the native library named midi when the class is first initialized, before any
		// driver is created.
		System.loadLibrary("midi");
	}

	/**
	 * Control ids are separate powers of two from 0x100 up, and a value is added to them; while a
	 * value stays below 0x100 the id's bit stays apart. Example: music volume 160 sends 0x200 +
	 * 160 = 672.
	 */
	private static int masterVolumeControl = 0x100;
	private static int musicVolumeControl  = 0x200;
	private static int fadeInControl       = 0x400;
	private static int fadeOutControl      = 0x800;
	private static int stopControl         = 0x1000;

	private static int muteControl         = 0x2000;

	private static int speedControl = 0x4000;

	/**
	 * Last speed level sent; setSpeedLevel skips sending when it is unchanged, and setup resets it
	 * to 0.
	 */
	int speedLevel = 0;

	private boolean sendControl(int controlID) {
		return sendControl(controlID, 0);
	}

	// The driver reads the control id and its value from one combined number
	private boolean sendControl(int controlID, int value) {
		return driver.setVolume(controlID + value);
	}

	private void fadeInIfReady() {
		if (soundEnabled && inForeground) {
			sendControl(fadeInControl);
		}
	}

	/**
	 * The first call only marks prepared and may fade in. Later calls start the driver in the
	 * foreground and then send the fade-in control.
	 */
	@Override
	public void onMidiStart() {
		active = true;

		if (!prepared) {
			prepared = true;
			fadeInIfReady();
			return;
		}

		if (!inForeground) {
			return;
		}

		if (driver != null && !driverPlaying) {
			driverPlaying = true;
			driver.start();
		}

		sendControl(fadeInControl);
	}

	public void setup() {
			if (driver == null)
				driver = new MidiDriver();

			if (driver != null)
			{
				driver.setOnMidiStartListener(this);
			}

			speedLevel = 0;
	}

	public void stopPlayback() {
		active = false;

		if (driver != null) {
			sendControl(stopControl);

			driver.stop();
			driverPlaying = false;
		}
	}

	public void resumePlayback() {
		// Does nothing before the first onMidiStart or while already active; in the background it
		// only marks active, and the driver then starts through setForeground(true).
		if (!prepared || active) {
			return;
		}
		active = true;

		if (driver != null && inForeground && !driverPlaying) {
			driverPlaying = true;
			driver.start();
		}
	}

	public void setForeground(boolean isForeground) {
		inForeground = isForeground;
		// Going to the background, or any call before prepared and active are both set, stops the
		// driver and clears active, so a later foreground call will not restart it until
		// onMidiStart or resumePlayback sets active again.
		if (isForeground && prepared && active) {
			onMidiStart();
		} else {
			stopPlayback();
		}
	}

	public void setHighMusicVolume(boolean enabled) {
		sendControl(musicVolumeControl, enabled ? 160 : 120);
	}

	public void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		sendControl(muteControl, enabled ? 1 : 0);
	}

	// Delegates to the native driver
	public String getNativeString(String text, int mode) {
		return driver.stringFromJNI(text, mode);
	}

	public void setSpeedLevel(int newLevel)
	{
		// With BuildFlags.unlockAll set, every requested level becomes 3.
		if (BuildFlags.unlockAll == true)
			newLevel = 3;
		if (speedLevel != newLevel)
			sendControl(speedControl, newLevel);
		speedLevel = newLevel;
	}

	public void setMasterVolume(int volume)
	{
		sendControl(masterVolumeControl, volume);
	}

	public void startDriver()
	{
		if (driver != null && !driverPlaying) {
			driverPlaying = true;
			driver.start();
		}
	}

	public void resetPrepared()
	{
		prepared = false;
	}
}
