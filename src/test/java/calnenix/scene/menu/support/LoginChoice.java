package calnenix.scene.menu.support;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import app.render.AppInstance;
import app.widget.BaseTextWidget;
import app.widget.IconTextButton;

import calnenix.CalneNixCanvas;
import calnenix.HeadlessGame;
import calnenix.scene.menu.offline.SelectLoginMethodScene;
import calnenix.scene.menu.shared.SettingsScene;

import game.scene.SceneManager;

import ui.widget.Widget;

/**
 * The game started with no server up to the login choice, for the tests of its corner buttons
 * (settings and how to play): finds buttons by their text and reads what the top scene shows.
 */
final class LoginChoice implements AutoCloseable {

    final HeadlessGame game;
    final CalneNixCanvas canvas;
    final SelectLoginMethodScene scene;

    LoginChoice() throws Exception {
        game = HeadlessGame.start();
        canvas = (CalneNixCanvas) AppInstance.getApplication();
        scene = game.waitFor(SelectLoginMethodScene.class);
        // The first launch's guest login shows its command scene a moment later, then fails.
        int[] steady = {0};
        assertTrue(game.until(() -> (steady[0] = SceneManager.getInstance().getTop() == scene ? steady[0] + 1 : 0) >= 30));
    }

    void openSettings() throws Exception {
        game.tap(scene.settingsButton);
        game.waitFor(SettingsScene.class);
        game.frames(3);
    }

    /** Taps the button of the top scene whose text starts with the given one. */
    void tap(String text) {
        IconTextButton button = game.call(() -> find(SceneManager.getInstance().getTop().getRootLayer(), text));
        assertNotNull("No button " + text, button);
        game.tap(button);
    }

    /** All the texts that the top scene shows, one a line. */
    String texts() {
        return game.call(() -> texts(SceneManager.getInstance().getTop().getRootLayer()));
    }

    private static IconTextButton find(Widget widget, String text) {
        if (widget instanceof IconTextButton button && button.getText() != null && button.getText().startsWith(text)) {
            return button;
        }
        for (int i = 0; i < widget.getChildCount(); i++) {
            IconTextButton found = find(widget.getChild(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String texts(Widget widget) {
        StringBuilder all = new StringBuilder(widget instanceof BaseTextWidget label ? label.getRawText() + "\n" : "");
        for (int i = 0; i < widget.getChildCount(); i++) {
            all.append(texts(widget.getChild(i)));
        }
        return all.toString();
    }

    @Override
    public void close() {
        game.close();
    }
}
