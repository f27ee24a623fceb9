/*
 * Plays a fixed tone-format melody through one reusable Sound object and drives the device
 * vibrator. playMelody hands the byte array to playSound, which creates the Sound on first use,
 * registers this object as its listener, stops any playback it believes is running, then reloads
 * the data and plays it once. The ready field holds that belief: playSound sets it to playing, and
 * the listener callback sets it back to stopped when this player reports a stop.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

public class SoundPlayer implements SoundListener
{
   
    private Sound player = null;
    /**
     * Written only through setReady; volatile so a change made in the listener callback is seen by
     * playSound.
     */
    private volatile int ready = Sound.SOUND_STOPPED;

    /**
     * Tone-format data passed unchanged to Sound.init; being public, callers can replace its
     * contents before calling playMelody.
     */
    public byte[] melodyData =
        {
            2, 74, 58, 64, 4, 1, -1, 24, -125, 77, 52, -61, 117, 52, -108, -107,
            105, 86, 22, -87, 84, -109, 105, 22, -96, -37, 77, 52, -85, 77, 48,
            -43, 77, 36, -45, 77, 48, -35, 77, 37, 37, 90, 85, -123, -86, 85,
            36, -30, 70, 40, 55, 19, 81, 73, 56, -111, -118, 13, -60, -44, 74,
            -76, -45, 13, 84, -46, 77, 16, -124, 8, 80, -83, 73, -44, -107, 73,
            -44, -79, 10, -60, -76, 76, 68, -45, 77, 48, -35, 77, 36, -61, 76,
            48, -59, 76, 36, -45, 77, 48, -35, 77, 85, 36, 106, 90, -90, -86,
            90, -90, -86, -94, 53, 45, 84, -107, 105, 86, 22, -87, 90, -104,
            -86, -120, -43, 37, 106, 106, -91, 106, 110, -90, -86, 78, 37, -94,
            70, 37, -94, -125, 113, 73, 104, -96, -44, 82, 90, 36, -102, 73,
            -120, 37, 82, 85, 43, 83, 85, 37, 82, -75, 53, 84, -107, -87, -86,
            -96, -45, 77, 48, -35, 82, 90, -92, 106, 90, -86, 35, 84, -106,
            -87, -86, -88, -115, 75, 85, 37, 90, 85, -123, -86, -94, -75, 73,
            -118, -88, -115, 82, 86, -90, -86, 86, -90, -22, 106, -92, -30, 90,
            36, 98, 90, 40, 55, 20, -106, -118, 13, 69, 37, -94, 105, 40, 37,
            82, -75, 53, 82, -75, 53, 84, -110, -87, 90, -102, -87, 102, 26,
            -87, 58, -102, -87, 58, 18, -95, 58, 18, -95, 58, 18, -95, 54,
            -106, -87, -118, -102, -87, -74, -88, -99, 82, 90, -86, 39, 82,
            -43, 73, 104, -107, -119, 104, -104, -118, 13, 52, -45, 13, -44,
            -44, 77, 68, -36, 82, 70, 37, 98, 90, 38, 16, 66, -124, 40, -94,
            53, 73, -86, -101, -87, -86, -104, -87, 106, -106, 97, -86, -109,
            -87, -86, -109, -95, 42, 19, -95, 42, 19, -95, 42, 19, 98, 10,
            -44, -99, 73, 84, -99, 73, -75, 36, -22, -126, -43, 73, 58, -101,
            -86, 11, 53, 37, -94, 98, 37, -102, 89, -123, -86, 90, 40, 53, 19,
            113, 0
        };

    public SoundPlayer()
    {
    }

    public void soundStateChanged (Sound sound, int event)
    {
        // Events from other Sound instances, or any event other than a stop, leave the flag
        // untouched.
        if ((sound == player) && (event == Sound.SOUND_STOPPED))
            setReady (Sound.SOUND_STOPPED);
    }

    private synchronized void setReady (int state)
    {
        ready = state;
    }

   
    public void stop()
    {
        if (player != null)
            player.stop();
    }

    private void playSound (byte[] snddata)
    {
        try
        {
            if (player == null)
            {
                // The constructor already takes the data, but init below reloads it on every call,
                // so repeated playMelody calls reuse this one instance.
                player = new Sound (snddata, Sound.FORMAT_TONE);
                player.setSoundListener (this);
            }

            if (ready == Sound.SOUND_PLAYING)
                player.stop();

            player.init (snddata, Sound.FORMAT_TONE);
            player.play (1);
            setReady (Sound.SOUND_PLAYING);
        }
        catch (Exception e)
        {
            // A failure in creation, init or play marks the state as stopped, so the next call
            // does not try to stop a player that never started.
            setReady (Sound.SOUND_STOPPED);
        }
    }

    public void playMelody()
    {
        playSound (melodyData);
    }
    
    public void vibrate() {
    	
        try
        {
            // Intensity 50 for 100 milliseconds; where vibration is unavailable the
            // IllegalStateException is swallowed and nothing happens.
            DeviceControl.startVibra(50, 100L);
        }
        catch (IllegalStateException e) { }
    }
    
    // Probes vibration support with a zero-length, zero-intensity request
    public boolean isVibrationSupported() {
        try
        {
            DeviceControl.startVibra(0, 0L);
            // The call returning without an exception is taken as proof of support.
            return true;
        }
        catch (IllegalStateException e)
        {
            return false;
        }    	
    }
}
