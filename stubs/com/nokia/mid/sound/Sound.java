package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound API (the phone's sound device, which no registry serves). It makes
 * no noise: play reports state 0 (playing) to the listener, and 1 (stopped) once the sound is done,
 * which for the silent placeholder sounds is at once; stop reports 1 for a sound still playing.
 */
public class Sound {
    private SoundListener listener;
    private int gain;
    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        report(0);
        report(1);
    }

    public void stop() {
        if (state == 0) {
            report(1);
        }
    }

    private void report(int newState) {
        state = newState;
        if (listener != null) {
            listener.soundStateChanged(this, newState);
        }
    }
}
