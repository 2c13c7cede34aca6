/*
 * Draws a terrain's icon and unit layer inside a widget that sizes itself at 160 by 160. Drawing
 * scales the graphics so this 160-unit space fills the widget's current size. The icon uses the
 * secondary animation's sprites and the unit layer uses the main animation's sprites.
 */
package app.effects;

import app.render.Graphics;

import ui.widget.Widget;

import app.layout.SizeRule;

import app.level2.TileType;

import app.maps.Terrain;

import app.config.GameConfig;

import app.animation.SpineAnimPlayer;

public class OverlayActor extends Widget {
    public Terrain game;
    public TileType renderer;

    public OverlayActor(Terrain game, TileType renderer) {
        this.game = game;
        this.renderer = renderer;
        policyWidth = policyHeight = SizeRule.FROM_ITSELF;
        setSizeInternal(160, 160);
    }

    @Override
    protected void drawSelf(Graphics g, float x, float y) {
        super.drawSelf(g, x, y);

        if (renderer == null) return;
        g.saveScale();

        // For example, a widget 320 wide gives twice the current x scale, so the 160-unit artwork
        // fills it.
        float scaleX = g.getScaleX() * widthProperty.get() / 160;
        float scaleY = g.getScaleY() * heightProperty.get() / 160;
        g.setScaleXY(scaleX, scaleY);

        // Dividing by the new scale keeps the drawn position where the caller placed it once
        // scaling applies.
        x /= scaleX;
        y /= scaleY;

        renderer.drawIcon(g, x, y, game.getSecondaryAnimation().getSprites(), -1);
        try {
            if (GameConfig.ogresMode)
                SpineAnimPlayer.applyWorldMatrix(g, 0, 0, 1);
            renderer.drawUnitLayer(g, x, y, game.getAnimation().getSprites(), -1, game.flags, 18);
        } catch (Exception e) {
        } finally {
            // Runs even when the unit layer throws, so the world matrix is always restored before
            // the scale is restored.
            SpineAnimPlayer.restoreWorldMatrix(g);
        }

        g.pushScale();
    }
}
