/*
 * Plays a colour-faded flash on a board cell, or a sprite overlay for the UV type. spawnAll
 * spreads the effect over a list of cells and routes EMP and plague types to StatusEffect instead.
 * Each effect's lifetime is remainingMillis, which drawUnit uses to fade the sprite.
 */
package app.sound;

import action.Action;
import action.Action.ActionType;
import anim.ColorUtil;
import anim.Drawable2;
import app.animation.BoardRenderer;
import app.animation.OverlayCache;
import app.animation.SpineAnimPlayer;
import app.battle.CellListPool;
import app.battle.Game;
import app.battle.HexPosition;
import app.level2.Tile;
import app.render.Graphics;

public class DetonateEffect extends AbilityEffect {
    /**
     * Static and shared: each UV effect that gets an overlay overwrites it with that overlay's
     * length, so a later UV effect without one reuses the last value, or 500 before any has been
     * set.
     */
    public static int overlayDuration = 500;

    protected final int animId;
    protected int duration;
    private final Drawable2 anim;
    SpineAnimPlayer overlay;

    public DetonateEffect(ActionType type, Game game, HexPosition coord) {
        super(type, game, coord);

        boolean uv = type == ActionType.ABILITY_DETONATE_UV;
        // UV effects take no command colour and store -1.
        this.animId = !uv ? BoardRenderer.getCommandColor(type) : -1;

        var sprites = game.uiInput.getSpriteBatch();
        this.anim = uv ? sprites.getAnim(2) : sprites.getGob(3);

        if (uv) {
            overlay = game.uiInput.getOverlay(
                    OverlayCache.SheetType.UV_FX_OVERLAY, true, false);
            if (overlay != null) {
                overlayDuration = overlay.getDurationMs();
            }
        }

        // Non-UV flashes last a fixed 350 ms.
        this.duration = uv ? overlayDuration : 350;
        remainingMillis = this.duration;
    }

    public static void spawn(ActionType type, Game game, HexPosition coord) {
        DetonateEffect ua = new DetonateEffect(type, game, coord);
        game.playback.add(ua);
    }

    public static void spawnAll(ActionType type, Game game, CellListPool<HexPosition> cells) {
        for (int i = 0; i < cells.size(); i++) {
            var c = cells.get(i);
            // Skips cells that hold a unit when the type's toRequirement is FORBIDDEN, and skips
            // the selected unit's own cell for ability actions.
            if (type.toRequirement == Action.Requirement.FORBIDDEN && game.hasUnitAt(c)) {
                continue;
            }
            if (type.isAbilityAction() && c.equals(game.selectedUnitCoord)) {
                continue;
            }
            boolean plague = type == ActionType.ABILITY_DETONATE_EMP || type == ActionType.ABILITY_DELIVER_PLAGUE;
            if (!plague) {
                spawn(type, game, c);
            } else {
                StatusEffect.spawn(type, game, c);

                if (type == ActionType.ABILITY_DETONATE_EMP) {
                    game.uiInput.getOverlay(
                            OverlayCache.SheetType.SLEEP_FX_OVERLAY, true, false);
                }
                if (type == ActionType.ABILITY_DELIVER_PLAGUE) {
                    game.uiInput.getOverlay(
                            OverlayCache.SheetType.PLAGUE_FX_OVERLAY, true, false);
                }
            }
        }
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
        // An overlay is drawn tinted with the tile colour and skips the fade.
        if (overlay != null) {
            overlay.drawWithState(graphics, x, y, 0, game.uiInput.getTileColor(tile));
            return;
        }
        // Fades alpha linearly with the remaining time, multiplying before dividing to keep
        // integer precision; e.g. 175 of 350 ms at alpha 255 gives 127.
        var colorized = ((this.remainingMillis * ColorUtil.extractAlpha(animId)) / duration);
        colorized = ColorUtil.applyAlpha(colorized, animId);

        anim.drawWithState(graphics, x, y, 0, colorized);
    }
}
