package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound API (the phone's sound device, which no registry serves). It makes
 * no noise: play reports state 0 (playing) to the listener and then 1 (stopped), as the silent
 * placeholder sounds are done at once, so there is never a sound left to stop.
 */
public class Sound {
    private SoundListener listener;
    private int gain;

    public Sound(byte[] data, int type) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        listener.soundStateChanged(this, 0);
        listener.soundStateChanged(this, 1);
    }

    public void stop() {
    }
}
