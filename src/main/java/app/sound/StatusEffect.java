/*
 * Plays a sleep animation for EMP or a plague animation for other types on a cell. A sprite
 * animation is ticked on every advance, and custom tile drawing replaces it when available.
 */
package app.sound;

import java.util.Random;

import action.Action.ActionType;
import anim.AnimPlayer;
import app.animation.OverlayCache;
import app.animation.SpineAnimPlayer;
import app.battle.Game;
import app.battle.HexPosition;
import app.level2.Tile;
import app.render.Graphics;

public class StatusEffect extends AbilityEffect {
    private static final int[] SLEEP_FRAMES = {10, 11, 12, 13};
    protected boolean plague;
    protected final AnimPlayer overlay;
    protected int turns;

    public StatusEffect(ActionType type, Game game, HexPosition coord) {
        super(type, game, coord);
        int index = 14;
        SpineAnimPlayer overlay;
        if (type == ActionType.ABILITY_DETONATE_EMP) {
            // Picks one of four sleep frame indices at random for each effect.
            index = SLEEP_FRAMES[new Random().nextInt(SLEEP_FRAMES.length)];
            plague = false;
            overlay = game.uiInput.getOverlay(
                    OverlayCache.SheetType.SLEEP_FX_OVERLAY, true, false);
        } else {
            plague = true;
            overlay = game.uiInput.getOverlay(
                    OverlayCache.SheetType.PLAGUE_FX_OVERLAY, true, false);
        }

        turns = -1;
        this.overlay = new AnimPlayer(game.uiInput.getSpriteBatch(), index);

        // Lifetime is the sprite animation's length, replaced by the overlay's length when that
        // overlay exists; the local overlay is used only for this.
        remainingMillis = this.overlay.getBoxFrame().getAnimSet().getDuration(index);
        if (overlay != null) {
            remainingMillis = overlay.getDurationMs();
        }
    }

    public static void spawn(ActionType type, Game game, HexPosition coord) {
        var ua = new StatusEffect(type, game, coord);
        game.playback.add(ua);
    }

    @Override protected void advanceTime(int elapsedMillis) {
        super.advanceTime(elapsedMillis);
        // Updates the animation without checking isFinished, unlike ProjectileEffect.
        overlay.update(elapsedMillis);
    }

    @Override
    public void drawUnit(Graphics graphics, Tile tile, float x, float y) {
        if (!game.renderingMode.isEnabled()) {
            return;
        } else if (!game.resourcesLoaded) {
            return;
        }
        if (isFinished()) {
            return;
        }
        // && binds tighter than ||, so plague effects try only drawCustomOverlay and sleep effects
        // only drawCustomTile; the sprite is drawn when that call returns false.
        boolean handled = plague && game.uiInput.drawCustomOverlay(graphics, tile, x, y) ||
                !plague &&  game.uiInput.drawCustomTile(graphics, tile, x, y);
        if (!handled) {
            // turns, set to -1 in the constructor, is passed as the last draw argument.
            overlay.draw(graphics, x, y, 0, turns);
        }
    }
}
