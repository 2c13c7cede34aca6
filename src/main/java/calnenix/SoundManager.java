/*
 * Wraps the AudioManager in soundPlayer, which must be assigned before any method that uses it. It
 * remembers the current music track name, so play starts music only when a different track is
 * asked for. replay sets forceReplay around play to restart the same track. Effects play only
 * while sound is enabled, and the GUI button effect first stops other effects. The static arrays
 * list per-race effect paths.
 */
package calnenix;

import app.render.GameApplication;

import platform.AudioManager;

public class SoundManager
    {
// <editor-fold defaultstate="collapsed" desc="Constants">

    public static final String[] reprogramSounds = new String[]
        {
        "sfx/race1_engineer_reprograms.wav",
        "sfx/race2_assimilate.wav",
        "sfx/race3_infect.wav"};
    /**
     * One path per race, in the same order as reprogramSounds.
     */
    public static final String[] explosionSounds = new String[]
        {
        "sfx/race1_explosion.wav",
        "sfx/race2_explosion.wav",
        "sfx/race3_explosion.wav"};
    public static final String[] killSounds = new String[]
        {
        "sfx/race1_kill.wav",
        "sfx/race2_kill.wav",
        "sfx/race3_kill.wav"};
// </editor-fold>
    private String currentSound = "";
    private final CalneNixCanvas canvas;

    public SoundManager(CalneNixCanvas canvas)
        {
        this.canvas = canvas;
        }

// <editor-fold defaultstate="collapsed" desc="SoundPlayer">
    public AudioManager soundPlayer;
    // <editor-fold defaultstate="collapsed" desc="replay()">
    private boolean forceReplay;

    /**
     * The flag lets play bypass its same-track check and is cleared right after; with no current
     * track, play returns without doing anything.
     */
    public void replay()
        {
        forceReplay = true;
        play(currentSound);
        forceReplay = false;
        }
// </editor-fold>

    public void play(String s)
        {
        GameApplication.isEmulator();
        // An empty name is ignored, which is why clearing currentSound makes replay a no-op.
        if (s.equals(""))
            return;
        // Starts only when another sound is requested or a replay is forced
        if (!s.equals(currentSound) || forceReplay)
            {
            // The track is remembered even while music is disabled, so enabling music later and
            // replaying plays it.
            currentSound = s;
            if (soundPlayer.isMusicEnabled())
                {
                soundPlayer.playMusic(s);
                }
            }
        }

    public void playSfx(String s)
        {
        if (s.equals(""))
            return;
        // Other effects are cut before the button sound plays, even when effects are disabled.
        if (s.equals("sfx/gui_button.wav"))
            {
            soundPlayer.stopSounds();
            }
        if (soundPlayer.isSoundEnabled())
            soundPlayer.playSound(s);
        }

// <editor-fold defaultstate="collapsed" desc="setVolume()">
    public void setVolume(float volume)
        {
        // Volume changes are dropped while music is disabled.
        if (soundPlayer.isMusicEnabled())
            soundPlayer.setMusicVolume(volume);
        }
// </editor-fold>
    public void reset()
        {
        stopAll();
        currentSound = "";
        }
    public void stopAll()
        {
        soundPlayer.stopSounds();
        soundPlayer.stopMusic();
        }
    public void stop()
        {
        if (soundPlayer.isMusicEnabled())
            soundPlayer.stopMusic();
        currentSound = "";
        }
    public void stopMusic()
        {
        // Stops sound effects, and only when effects are enabled; music is not touched.
        if (soundPlayer.isSoundEnabled())
            soundPlayer.stopSounds();
        }
    public boolean toggleMusic()
        {
        // Only flips the flag and returns the new state; it neither starts nor stops playback.
        soundPlayer.setMusicEnabled(!soundPlayer.isMusicEnabled());
        return soundPlayer.isMusicEnabled();
        }
    public boolean toggleSfx()
        {
        soundPlayer.setSoundEnabled(!soundPlayer.isSoundEnabled());
        // Turning effects off also stops any that are playing.
        if (!soundPlayer.isSoundEnabled())
            {
            soundPlayer.stopSounds();
            }
        return soundPlayer.isSoundEnabled();
        }

//</editor-fold>
    }
