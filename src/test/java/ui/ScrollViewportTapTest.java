package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.badlogic.gdx.Gdx;

import app.render.AppInstance;
import app.widget.IconTextButton;
import calnenix.CalneNixCanvas;
import calnenix.HeadlessGame;
import calnenix.scene.chat.SelectLanguageDialogScene;
import calnenix.scene.menu.offline.SelectLoginMethodScene;
import calnenix.scene.menu.shared.SettingsScene;
import game.scene.SceneManager;
import ui.widget.Widget;

/** Taps on the buttons of a scrolled list, as a finger gives them. */
public class ScrollViewportTapTest {

    /** A tap on a button of a scrolled list, whose finger slips a few pixels sideways and rests a while, still presses it. */
    @Test
    public void aTapThatSlipsSidewaysStillPresses() throws Exception {
        try (HeadlessGame game = HeadlessGame.start()) {
            SelectLoginMethodScene login = game.waitFor(SelectLoginMethodScene.class);
            CalneNixCanvas canvas = (CalneNixCanvas) AppInstance.getApplication();
            // The first launch's guest login shows its command scene a moment later, then fails.
            int[] steady = {0};
            assertTrue(game.until(() -> (steady[0] = SceneManager.getInstance().getTop() == login ? steady[0] + 1 : 0) >= 30));
            game.tap((Widget) HeadlessGame.field(login, "settingsButton"));
            game.waitFor(SettingsScene.class);
            game.frames(3);
            String language = canvas.getText(143);
            game.tap(game.call(() -> HeadlessGame.find(SceneManager.getInstance().getTop().getRootLayer(),
                    w -> w instanceof IconTextButton b && b.getText() != null && b.getText().startsWith(language))));
            game.waitFor(SelectLanguageDialogScene.class);
            game.frames(3);
            IconTextButton french = game.button("Français");
            float[] at = game.call(() -> {
                var position = french.getAbsolutePosition();
                return new float[]{position.x + french.getWidth() / 2, position.y + french.getHeight() / 2};
            });
            int x = (int) at[0], y = (int) at[1];
            game.run(() -> Gdx.input.getInputProcessor().touchDown(x, y, 0, 0));
            game.frames(2);
            game.run(() -> Gdx.input.getInputProcessor().touchDragged(x + 3, y, 0));
            game.frames(20);
            game.run(() -> Gdx.input.getInputProcessor().touchUp(x + 3, y, 0, 0));
            game.frames(5);
            assertEquals(2, canvas.settings.language);
        }
    }
}
