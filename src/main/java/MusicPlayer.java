/*
 * Plays a looping MIDI track, chosen by level or set to the death track, and keeps a playing flag
 * that is also saved as the on/off setting. Track changes restart playback only when the flag is
 * set; otherwise they just record the name for the next play. Its playing methods are
 * synchronized, so the timer and UI threads cannot interleave a stop and a play.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Handles looping songs.
 */
final class MusicPlayer {

    int trackIndex = 0;

    /**
     * Set by playLevel, nextTrack or playDeath; play needs it set first.
     */
    String trackName;

    private Player player;

    public boolean playing = false;

    private static final String[] tracks = {
        "tetris1.mid",
        "tetris2.mid",
        "tetris3.mid",
        "tetris4.mid",
        "tetris6.mid"
    };

    public MusicPlayer(DataInputStream dis)
    throws IOException {
        this(dis.readBoolean());
    }

    public MusicPlayer() {
        this(true);
    }

    private MusicPlayer(boolean playing) {
        this.playing = playing;
    }

    public final synchronized void play() {
        playing = true;
        try {
            player = Manager.createPlayer(
                getClass().getResourceAsStream(trackName), "audio/midi");
            // A loop count of -1 repeats the track until the player is stopped.
            player.setLoopCount(-1);
            player.start();
        } catch(MediaException me) {
            // Closes the player that was created before the failure
            stop();
        } catch(IOException ioe) {
            // No player was created, so only the flag needs clearing.
            playing = false;
        }
    }

    public final synchronized void stop() {
        playing = false;
        if(player != null) {
            player.close();
            player = null;
        }
    }

    public final synchronized void playDeath() {
        // trackIndex is kept, so nextTrack carries on from the level's track.
        trackName = "death.mid";
        if(playing) {
            stop();
            play();
        }
    }

    public final synchronized void playLevel(int level) {
        // Levels cycle through the five tracks: level 7 gives index 1, tetris2.mid.
        trackIndex = (level - 1) % tracks.length;
        trackName = tracks[trackIndex];
        if(playing) {
            stop();
            play();
        }
    }

    public final synchronized void nextTrack() {
        // Wraps from the last track back to the first.
        trackIndex = (trackIndex + 1) % tracks.length;
        trackName = tracks[trackIndex];
        if(playing) {
            stop();
            play();
        }
    }
}

// vim:ts=4:sw=4:expandtab
