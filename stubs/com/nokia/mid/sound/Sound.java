// Stand-in for the Nokia UI API's Sound, which no registry serves: only the members SoundPlayer
// calls. The WAV bytes are handed on to MIDP's own media Player, which MicroEmulator serves; its
// errors (no audio device) reach the caller.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays only the WAV data given to init, through a MIDP media Player. The tone constructor ignores
 * its frequency and duration, and init ignores its type argument, unlike the Nokia class.
 */
public class Sound {
    public static final int FORMAT_WAV = 5;

    private byte[] data;
    private int gain = 255;
    private Player player;

    /** A tone of the given frequency and duration; the game replaces it with a wave before playing. */
    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
        this.stop();
        this.data = data;
    }

    /** 0 to 255. */
    public void setGain(int gain) {
        this.gain = gain;
    }

    /** A loop of 0 plays until stop, 1 plays once. */
    public void play(int loop) throws Exception {
        this.stop();
        this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), "audio/x-wav");
        this.player.realize();
        VolumeControl volume = (VolumeControl) this.player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(this.gain * 100 / 255);
        }
        if (loop == 0) {
            this.player.setLoopCount(-1);
        }
        this.player.start();
    }

    public void stop() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
