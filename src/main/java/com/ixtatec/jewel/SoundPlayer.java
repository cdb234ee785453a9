package com.ixtatec.jewel;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound player. Entry 0 is the menu tune, 1 to 4 the stage music and 5 to 8 the effects (select,
 * idle hint, clear, swap). One sound plays at a time; where the host cannot play a file, nothing
 * is heard and nothing else changes.
 */
public final class SoundPlayer {
    public static final String[] soundFiles = {"/menu.mid", "/stage1.mid", "/stage2.mid", "/stage3.mid", "/stage4.mid", "/select.mid", "/hint.mid", "/clear.mid", "/swap.mid"};
    private String[] paths;
    private Player player;
    public boolean enabled = false;
    /**
     * True while a tune loops, so finishStep does not restart the menu tune over it.
     */
    public boolean looping = false;
    private int level = 4;

    public final void init(int count) {
        paths = new String[count];
    }

    public final void set(int index, String path) {
        paths[index] = path;
    }

    public final void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stop();
        }
    }

    /**
     * Volume level 0 to 4, applied to the sound playing and to every later one.
     */
    public final void setVolume(int volume) {
        level = volume;
        applyVolume();
    }

    /**
     * Loops a stage's music, 1 to 4.
     */
    public final void playMusic(int index) {
        play(index, -1);
    }

    /**
     * Plays an effect once, 5 to 8.
     */
    public final void playEffect(int index) {
        play(index, 1);
    }

    /**
     * Loops a tune; 0 is the menu tune.
     */
    public final void playTune(int index) {
        play(index, -1);
    }

    /**
     * Plays a sound once, as a sample of the volume just chosen.
     */
    public final void playSample(int index) {
        play(index, 1);
    }

    /**
     * Keeps the tune going: restarts it when nothing loops.
     */
    public final void resumeTune(int index) {
        if (enabled && !looping) {
            playTune(index);
        }
    }

    public final void stop() {
        looping = false;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    public final void close() {
        stop();
        if (player != null) {
            player.close();
            player = null;
        }
    }

    private void play(int index, int loops) {
        if (!enabled) {
            return;
        }
        close();
        looping = loops < 0;
        try {
            InputStream in = getClass().getResourceAsStream(paths[index]);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            applyVolume();
            player.start();
        } catch (Exception e) {
        }
    }

    private void applyVolume() {
        if (player == null) {
            return;
        }
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(level * 25);
        }
    }
}
