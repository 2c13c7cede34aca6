/*
 * Shows a floating number over a unit that rises as its time runs out; spawn creates one effect
 * for the attacker and one for the defender of an action. The font depends on whether the unit
 * belongs to the team of the logged player, or of difficultyLevel() when that player is inactive.
 * shouldWait also holds for zero amounts and for inactive or dead units.
 */
package app.sound;

import action.Action;
import action.Action.ActionType;
import app.animation.OverlayCache;
import app.battle.Game;
import app.battle.WarUnit;
import app.diagnostics.ObjectPool;
import app.level2.Tile;
import app.render.Graphics;

public class StatDisplayEffect extends AbilityEffect {
    /**
     * Static and shared: every constructor overwrites it with the overlay's length when that
     * overlay exists, and computeYOffset reads the current value.
     */
    private static int overlayDuration = 1600;
    private final WarUnit source;
    private final boolean mirrored;

    public int amount;

    public StatDisplayEffect(ActionType type, Game game, WarUnit unit, int amount) {
        super(type, game, unit.position);

        this.source = unit;
        var player = game.getLoggedPlayer();
        if (!player.isActive()) {
            player = game.difficultyLevel();
        }
        var anim = game.uiInput.getOverlay(OverlayCache.SheetType.MED_BASE_OVERLAY, true, true);
        if (anim != null) {
            overlayDuration = anim.getDurationMs();
        }

        mirrored = game.isOwnedBy(unit, player.teamPos);
        this.amount = amount;
        remainingMillis = overlayDuration;
    }

    private int computeYOffset() {
        var evaluated = overlayDuration - this.remainingMillis;
        // Rises one pixel per 200 ms elapsed; e.g. with duration 1600 and 600 remaining, 1000 ms
        // have elapsed and the offset is -5.
        var result = evaluated/200;
        return -result;
    }

    public static void spawn(Game game, Action action) {
        var type = action.type;
        var attacker = action.attacker;
        var defender = action.defender;
        // Damage is capped at current health and negated, so health 3 with damage 5 shows -3.
        var attackerEffect = new StatDisplayEffect(type, game, attacker, -Math.min(attacker.getHealth(), action.damageToAttacker));
        game.playback.add(attackerEffect);

        var defenderEffect = new StatDisplayEffect(type, game, defender, -Math.min(defender.getHealth(), action.damageToDefender));
        game.playback.add(defenderEffect);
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

        // Pooled builder; it is released at the end of this method.
        var text = ObjectPool.builderPool.acquire();
        if (amount > 0) {
            text.append('+');
            game.uiInput.drawTileDecoration(graphics, tile, x, y);
        }
        text.append(amount);

        // Text starts three quarters across the tile, e.g. 48 for a tile size of 64.
        var textX = x + (game.tileSize * 3 >> 2);
        var textY = y + this.computeYOffset();

        var font = game.uiInput.deltaPositiveFont;
        if (!mirrored) {
            font = game.uiInput.deltaNegativeFont;
        }
        font.drawText(graphics, text, textX, textY, 1);

        ObjectPool.builderPool.release(text);
    }

    @Override protected boolean shouldWait() {
        return super.shouldWait() || amount == 0 || !source.isActive() || source.getHealth() <=  0;
    }
}
