/*
 * Turns sound, music and vibration off one at a time from the settings, checking each switch, then
 * turns them on directly and reloads the stored settings to show all three come back off.
 */
package calnenix.scene.menu.support;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ai.GameSettings;

import calnenix.CalneNixCanvas;

import platform.AudioManager;

/** The settings' sound, music and vibration toggles change their switch and keep it. */
public class SoundSettingsTest {

    @Test
    public void soundMusicAndVibrationAreKeptAcrossARestart() throws Exception {
        try (LoginChoice start = new LoginChoice()) {
            CalneNixCanvas canvas = start.canvas;
            // A device with a vibrator
            start.game.run(() -> canvas.vibrationSupported = true);
            start.openSettings();
            AudioManager audio = canvas.resources.sound.soundPlayer;
            // All three start on, so each tap below is seen turning one of them off.
            assertTrue(audio.isSoundEnabled() && audio.isMusicEnabled() && canvas.vibrationIsEnabled());

            // Sound off leaves music on, so each button drives its own switch.
            start.tap(canvas.getText(141));
            assertFalse(audio.isSoundEnabled());
            assertTrue(audio.isMusicEnabled());
            start.tap(canvas.getText(142));
            assertFalse(audio.isMusicEnabled());
            start.tap(canvas.getText(214));
            assertFalse(canvas.vibrationIsEnabled());

            // The next start reads them back
            start.game.run(() -> {
                // Switching all three on before load() means the checks below pass only if the
                // stored off values are read back.
                audio.setSoundEnabled(true);
                audio.setMusicEnabled(true);
                canvas.vibrationSetEnabled(true);
                new GameSettings(canvas).load();
            });
            assertFalse(audio.isSoundEnabled());
            assertFalse(audio.isMusicEnabled());
            assertFalse(canvas.vibrationIsEnabled());
        }
    }
}
