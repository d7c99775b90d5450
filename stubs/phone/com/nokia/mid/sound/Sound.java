/*
 * Device stand-in for the phone's Nokia UI sound (com.nokia.mid.sound.Sound), which no registry
 * serves and MicroEmulator lacks. It takes the calls the game makes and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound
{
    public Sound(byte[] data, int type)
    {
    }

    public void play(int loop)
    {
    }

    public void stop()
    {
    }
}
