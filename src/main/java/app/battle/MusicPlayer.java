package app.battle;

import app.ui3.UiFactory;

/**
 * Starts the menus' music tracks through the canvas's sound.
 */
public class MusicPlayer {

    /** A music track and the file it plays. */
    public enum Track {
        J("music/music_title.mp3");

        public final String path;

        Track(String path) {
            this.path = path;
        }
    }

    /** Plays the track; a track that already plays goes on without restarting. */
    public static void play(Track track) {
        UiFactory.getCanvas().resources.playSound(track.path);
    }
}
