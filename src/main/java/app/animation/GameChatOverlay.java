/*
 * Draws a scene that adds a label with a colour animation at its centre whenever the game reports
 * the overlay visible, and also draws a shared static dialog scene there when the game id is -10;
 * updateFrame advances the label's animation.
 */
package app.animation;

import app.battle.Category;
import app.battle.Game;
import app.chat2.MapDetailsScene;
import app.render.Graphics;
import app.shop.IapOfferDialogScene;
import app.ui3.UiFactory;

import game.scene.Scene;

import scene.LabelActor;

public class GameChatOverlay extends MapDetailsScene {

    private LabelActor overlayView;
    /**
     * Must be assigned before the first draw, because drawSelf reads it without a null check.
     */
    public Game gameState;

    public static IapOfferDialogScene overlayTarget;

    public GameChatOverlay(Scene parentScene, Category category) {
        super(parentScene, category);

        overlayView = new LabelActor(UiFactory.getInstance2().guiSheet.getFrames()[40]);
        // The colour value runs from 128 to 255 over 700, and only moves because updateFrame
        // forwards each frame to the label.
        overlayView.colorProperty.startAnimation(128, 255, 700);
    }

    @Override
    protected void drawSelf(Graphics g, float x, float y) {
        super.drawSelf(g, x, y);
        if (gameState.isOverlayVisible()) {
            overlayView.draw(g, this.getInnerWidth() / 2 + x, this.getInnerHeight() / 2 + y);
        }
        if (gameState.gameId == -10 && overlayTarget != null) {
            overlayTarget.drawWithEffects(g, x + this.getInnerWidth() / 2, y + this.getInnerHeight() / 2);
        }
    }

    @Override
    public void updateFrame(int flags) {
        super.updateFrame(flags);
        overlayView.updateFrame(flags);
    }
}
