/*
 * Two looping MIDI tracks are kept as players that loadMusic creates once each. playSound and
 * stopSound take a track index 0 or 1. loadMusic must run first; a null or failing player is
 * caught and logged in playSound, and any error is ignored in stopSound.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
    /**
     * Index 0 is game.mid and index 1 is game1.mid.
     */
    private Player[] players = new Player[2];
    boolean[] playing = new boolean[2];

    public final void loadMusic() {
        try {
            if (players[0] == null) {
                players[0] = Manager.createPlayer(getClass().getResourceAsStream("/game.mid"), "audio/midi");
                players[0].realize();
                players[0].getControl("VolumeControl");
                players[0].prefetch();
                // A loop count of -1 makes the track repeat until it is stopped.
                players[0].setLoopCount(-1);
            }
            if (players[1] == null) {
                players[1] = Manager.createPlayer(getClass().getResourceAsStream("/game1.mid"), "audio/midi");
                players[1].realize();
                players[1].prefetch();
                players[1].setLoopCount(-1);
            }
        } catch (Exception e) {
            System.out.println("load music = " + e);
        }
    }

    public final void playSound(int idx) {
        try {
            // A track that is already started is left running, not restarted.
            if (players[idx].getState() == Player.STARTED) {
                System.out.println("sound " + idx + " is started!!!");
                return;
            }
            players[idx].prefetch();
            players[idx].start();
            playing[idx] = true;
        } catch (Exception e) {
            System.err.println("music err: " + e + " " + idx);
        }
    }

    public final void stopSound(int idx, boolean b) {
        try {
            players[idx].stop();
        } catch (Exception ex) {
        }
    }

}
