package calnenix.scene.menu.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.ai.GameSettings;
import app.ui3.Language;

import calnenix.scene.chat.SelectLanguageDialogScene;
import calnenix.scene.menu.shared.SettingsScene;

/** The settings' language button: the chosen language is the one setting, kept for the next start. */
public class LanguageSettingsTest {

    @Test
    public void aChosenLanguageIsKept() throws Exception {
        try (LoginChoice start = new LoginChoice()) {
            start.openSettings();
            start.tap(start.canvas.getText(143));
            start.game.waitFor(SelectLanguageDialogScene.class);
            start.game.frames(3);
            // French: its texts file is not shipped, so the texts stay English
            start.tap("Français");
            start.game.waitFor(SettingsScene.class);
            assertEquals(2, start.canvas.settings.language);
            assertEquals("Settings sfx", start.canvas.getText(141));

            GameSettings restarted = new GameSettings(start.canvas);
            start.game.run(restarted::load);
            assertEquals(2, restarted.language);
        }
    }

    /** Chinese traditional writes a count as Chinese does, with its thousands marked by a comma. */
    @Test
    public void chineseTraditionalWritesCountsAsChineseDoes() {
        Language.initAll();
        assertEquals("1,234 games", Language.get((byte) 13).plural(1234, "# games"));
    }
}
