/*
 * Wraps Nokia Sound objects in a fixed-size array filled in order by addSound and plays one at a
 * time by index. It listens to each sound's state, so while a sound reports playing, further play
 * calls are ignored and return false.
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

public final class SoundPlayer implements SoundListener {
    private Sound[] sounds;
    private int soundCount = 0;
    private boolean muted = false;

    public SoundPlayer(int numSounds) {
        sounds = new Sound[numSounds];
    }

    public final int addSound(byte[] soundData) {
        return createSound(soundData, 5);
    }

    private int createSound(byte[] soundData, int type) {
        try {
            Sound sound = new Sound(soundData, type);
            sound.setSoundListener(this);
            sounds[soundCount] = sound;
        } catch (Exception e) {
            return -1;
        }
        // The index is handed out only after the sound is created, so a failed creation returns -1
        // without using a slot.
        return soundCount++;
    }

    public final void stopAll() {
        for (int i = 0; i < soundCount; i++) {
            sounds[i].stop();
        }
    }

    public final boolean play(int soundIndex, int loop) {
        // Gain is 5 at volume 0 and rises by 50 for each volume step.
        return playWithGain(soundIndex, loop, (BaseCanvas.volume * 50) + 5);
    }

    private boolean playWithGain(int soundIndex, int loop, int gain) {
        if (muted) {
            return false;
        }
        try {
            // Every sound is stopped first, so at most one plays at a time.
            stopAll();
            sounds[soundIndex].setGain(gain);
            sounds[soundIndex].play(loop);
        } catch (Exception e) {
        }
        return true;
    }

    public final void soundStateChanged(Sound sound, int newState) {
        // state 0 is reported while a sound is playing
        if (newState == 0) {
            muted = true;
            return;
        }
        muted = false;
    }
}
