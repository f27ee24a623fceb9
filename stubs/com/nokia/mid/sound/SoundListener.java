package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API, which no package serves: told when a Sound starts or
 * stops.
 */
public interface SoundListener {

   void soundStateChanged(Sound sound, int event);
}
