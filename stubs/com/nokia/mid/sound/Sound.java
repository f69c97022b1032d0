package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player, a device this machine does not have: it keeps the
 * tune and whether it is playing, and makes no sound.
 */
public class Sound {

    private final byte[] data;

    public boolean playing;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new IllegalArgumentException("no tune data");
        }
        this.data = data;
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void resume() {
        playing = true;
    }
}
