/*
 * Stand-in for the native MIDI synthesiser library "midi" (a device driver, not available here).
 * MidiPlayer loads it with System.loadLibrary("midi"); the stand-in MidiDriver does its work in
 * Java, so this library only has to exist and load.
 */
int midi_stand_in(void)
{
    return 1;
}
