package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API, which no package serves. There is no vibrator here: a
 * request returns at once, so vibration counts as supported.
 */
public class DeviceControl {

   public static void startVibra(int freq, long duration) {
   }
}
