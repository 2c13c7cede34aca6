package platform;

import java.util.HashMap;
import java.util.Map;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

/**
 * The device's audio: sound effects kept loaded by path, one music track at a time, and the
 * switches for both.
 */
public class AudioManager {

    private final Map<String, Sound> sounds = new HashMap<>();
    private Music music;
    private float musicVolume = 1f;
    private boolean musicEnabled = true;
    private boolean soundEnabled = true;

    /** Loads a sound effect once; a file that can't be read stays unloaded. */
    public void loadSound(String path) {
        if (sounds.containsKey(path) || Gdx.audio == null) {
            return;
        }
        try {
            sounds.put(path, Gdx.audio.newSound(Gdx.files.internal(path)));
        } catch (Throwable t) {
            Gdx.app.error("AudioManager", "Cannot load " + path, t);
        }
    }

    public boolean isSoundCached(String path) {
        return sounds.containsKey(path);
    }

    public void playSound(String path) {
        if (!soundEnabled) {
            return;
        }
        loadSound(path);
        Sound sound = sounds.get(path);
        if (sound != null) {
            sound.play();
        }
    }

    public void stopSounds() {
        for (Sound sound : sounds.values()) {
            sound.stop();
        }
    }

    /** Plays a track in a loop in place of the current one. */
    public void playMusic(String path) {
        stopMusic();
        if (!musicEnabled || Gdx.audio == null) {
            return;
        }
        try {
            music = Gdx.audio.newMusic(Gdx.files.internal(path));
            music.setLooping(true);
            music.setVolume(musicVolume);
            music.play();
        } catch (Throwable t) {
            Gdx.app.error("AudioManager", "Cannot play " + path, t);
            music = null;
        }
    }

    public void stopMusic() {
        if (music != null) {
            music.stop();
            music.dispose();
            music = null;
        }
    }

    public void setMusicVolume(float volume) {
        musicVolume = volume;
        if (music != null) {
            music.setVolume(volume);
        }
    }

    public boolean isMusicEnabled() {
        return musicEnabled;
    }

    public void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
        if (!enabled) {
            stopMusic();
        }
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stopSounds();
        }
    }

    /** Called each frame: a track that an interruption stopped plays on. */
    public void update() {
        if (music != null && musicEnabled && !music.isPlaying()) {
            music.play();
        }
    }

    public void dispose() {
        stopMusic();
        for (Sound sound : sounds.values()) {
            sound.dispose();
        }
        sounds.clear();
    }

    /** Whether sound effects play: the widgets ask it before a click sound. */
    public boolean isSupported() {
        return soundEnabled;
    }

    /** Plays the sound effect at the path, as the widgets' click sound. */
    public void openLink(String path) {
        playSound(path);
    }
}
