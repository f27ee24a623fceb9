package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API, which no package serves. There is no speaker here: a
 * Sound keeps only its state, and tells its listener when it starts and stops.
 */
public class Sound {

   public static final int SOUND_PLAYING = 0;
   public static final int SOUND_STOPPED = 1;
   public static final int FORMAT_TONE = 1;
   private int state = SOUND_STOPPED;
   private SoundListener listener = null;

   public Sound(byte[] data, int type) {
   }

   /** Loading new data stops what plays. */
   public void init(byte[] data, int type) {
      this.stop();
   }

   public void setSoundListener(SoundListener listener) {
      this.listener = listener;
   }

   public void play(int loop) {
      this.setState(SOUND_PLAYING);
   }

   public void stop() {
      if(this.state == SOUND_PLAYING) {
         this.setState(SOUND_STOPPED);
      }
   }

   private void setState(int state) {
      this.state = state;
      if(this.listener != null) {
         this.listener.soundStateChanged(this, state);
      }
   }
}
