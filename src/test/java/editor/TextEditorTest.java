/*
 * Drives a headless game to the login screen and checks desktop typing into its text fields. The
 * first editable field found depth-first takes the typed keys until Enter, with backspace removing
 * one character. The editor's typing line echoes the text, or stars for the field whose inputType
 * is 7.
 */
package editor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.ui3.UiFactory;
import calnenix.HeadlessGame;
import calnenix.scene.account.LoginScene;
import calnenix.scene.menu.offline.SelectLoginMethodScene;
import game.scene.SceneManager;
import tbs.scene.sprite.gui.TextEditableSprite;
import ui.widget.Widget;

public class TextEditorTest {

    /** On a desktop a tapped field takes the keys typed up to Enter, shown while typed (a password as stars); Backspace deletes one. */
    @Test
    public void typedTextFillsTheField() throws Exception {
        try (HeadlessGame game = HeadlessGame.start()) {
            game.waitFor(SelectLoginMethodScene.class);
            // Making the canvas's login scene the first scene leaves the login-method choice, so
            // editable fields are on screen.
            game.run(() -> SceneManager.setFirstScene(UiFactory.getCanvas().loginScene));
            game.waitFor(LoginScene.class);
            game.frames(5);
            TextEditableSprite name = game.call(() -> field(SceneManager.getInstance().getTop().getRootLayer()));
            game.tap(name);
            game.frames(5);
            // The backspace removes the x, so the typing line ends ": alice".
            game.type("alicex\b");
            assertEquals(true, game.call(() -> UiFactory.getCanvas().getTextEditor().typing).endsWith(": alice"));
            // Enter commits the typed text to the field.
            game.type("\n");
            assertEquals("alice", game.call(name::getText));
            // A password field's line shows stars.
            TextEditableSprite password = (TextEditableSprite) game.call(() -> HeadlessGame.find(SceneManager.getInstance().getTop().getRootLayer(),
                    w -> w instanceof TextEditableSprite && (int) HeadlessGame.field(w, "inputType") == 7));
            game.tap(password);
            game.frames(5);
            game.type("pw1");
            // Three typed characters show as three stars.
            assertEquals(true, game.call(() -> UiFactory.getCanvas().getTextEditor().typing).endsWith(": ***"));
        }
    }

    /**
     * Depth-first search in child order that returns the first editable sprite, or null when the
     * subtree holds none.
     */
    private static TextEditableSprite field(Widget widget) {
        if (widget instanceof TextEditableSprite field) {
            return field;
        }
        for (Widget child : widget.children) {
            TextEditableSprite found = field(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
