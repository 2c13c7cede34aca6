/*
 * Draws a sprite marking the cell of a move, teleport, attack or transform, and only when the
 * destination cell is visible.
 */
package app.sound;

import action.Action.ActionType;
import anim.Drawable2;
import app.battle.Game;
import app.battle.HexPosition;
import app.config.GameConfig;
import app.level2.Tile;
import app.render.Graphics;

public class MoveEffect extends AbilityEffect {
    private Drawable2 anim;
    private final boolean enabled;
    public int targetId;

    public MoveEffect(ActionType type, Game game, HexPosition from, HexPosition to) {
        super(type, game, to);
        enabled = game.view.isVisible(to);

        // When disabled or when GameConfig.ogresMode is set, anim stays null, so drawUnit draws
        // nothing and remainingMillis keeps the superclass value.
        if (enabled && !GameConfig.ogresMode) {
            var target = from;
            var index = 3;
            switch (type) {
            case ATTACK -> {
                // ATTACK and TRANSFORM keep the marker up for Integer.MAX_VALUE ms and take their
                // colour from the destination; MOVE and TELEPORT run 1300 and 1200 ms, coloured
                // from the origin.
                remainingMillis = Integer.MAX_VALUE;
                target = to;
            }
            case TRANSFORM -> {
                remainingMillis = Integer.MAX_VALUE;
                target = to;
                index = 4;
            }
            case MOVE -> {
                remainingMillis = 1300;
                index = 4;
            }
            case TELEPORT -> {
                remainingMillis = 1200;
                index = 4;
            }
            default -> throw new UnsupportedOperationException();
            }

            // Passed to drawWithState as its last argument on each frame.
            this.targetId = game.uiInput.getCursorColor(target);
            var sprites = game.uiInput.getSpriteBatch();
            this.anim = sprites.getAnim(index);
        }
    }

    @Override
    public void drawUnit(Graphics graphics, Tile tile, float x, float y) {
        if (!game.renderingMode.isEnabled()) {
            return;
        } else if (!game.resourcesLoaded) {
            return;
        }
        if (!enabled) {
            return;
        }
        if (anim != null) {
            anim.drawWithState(graphics, x, y, 0, targetId);
        }
    }
}
