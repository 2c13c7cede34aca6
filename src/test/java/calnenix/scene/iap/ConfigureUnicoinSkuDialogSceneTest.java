/*
 * Shows a coin purchase dialog for the unit-build token in a headless game once the login-method
 * choice is on screen, then relayouts it twice and checks that the cancel button keeps the same
 * parent row.
 */
package calnenix.scene.iap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;


import org.junit.Test;

import app.shop2.ItemType;
import calnenix.HeadlessGame;
import calnenix.scene.menu.offline.SelectLoginMethodScene;
import game.scene.SceneManager;
import ui.widget.Widget;

/** The coin purchase dialog rebuilds its content on each relayout and keeps its buttons. */
public class ConfigureUnicoinSkuDialogSceneTest {

    @Test
    public void relayoutRebuildsTheContentAndKeepsTheButtons() throws Exception {
        try (HeadlessGame game = HeadlessGame.start()) {
            game.waitFor(SelectLoginMethodScene.class);
            final ConfigureUnicoinSkuDialogScene dialog = game.call(() -> {
                ConfigureUnicoinSkuDialogScene scene = new ConfigureUnicoinSkuDialogScene(ItemType.BUILD_UNIT_TOKEN);
                SceneManager.show(scene);
                return scene;
            });
            assertSame(dialog, game.waitFor(ConfigureUnicoinSkuDialogScene.class));
            // Both relayouts and the read of the cancel button's parent happen in one call, so the
            // row captured is the one left after the second rebuild.
            Widget row = game.call(() -> {
                dialog.relayout();
                dialog.relayout();
                return dialog.cancelButton.getParent();
            });
            // After two more frames the row must still hold the button and still sit under a
            // parent, so the rebuild has not dropped it.
            game.frames(2);
            assertNotNull(row);
            assertSame(row, dialog.cancelButton.getParent());
            assertNotNull(row.getParent());
        }
    }
}
