/*
 * Replays a unit's own icon animation at its position, fading out over 350 ms in the colour of the
 * action type. spawn adds it to playback unless GameConfig.ogresMode is set.
 */
package app.sound;

import action.Action.ActionType;
import anim.AnimPlayer;
import anim.ColorUtil;
import app.animation.BoardRenderer;
import app.battle.Game;
import app.battle.WarUnit;
import app.config.GameConfig;
import app.level2.Tile;
import app.render.Graphics;

public class ProjectileEffect extends AbilityEffect {
    private final int animId;
    private final AnimPlayer anim;
    private final int duration;
    private final WarUnit source;

    public ProjectileEffect(ActionType type, Game game, WarUnit source) {
        super(type, game, source.position);

        animId = BoardRenderer.getCommandColor(type);
        this.duration = 350;
        this.remainingMillis = this.duration;

        this.source = source;

        var icon = source.getIcon(game);
        this.anim = new AnimPlayer(icon.getAnimSet());
        // Starts from the icon's current absolute frame rather than the set's first frame.
        this.anim.setAnimIndex2(icon.getAbsFrameIndex());
    }

    public static void spawn(ActionType type, Game game, WarUnit unit) {
        if (GameConfig.ogresMode) {
            return;
        }
        var effect = new ProjectileEffect(type, game, unit);
        game.playback.add(effect);
    }

    @Override protected void advanceTime(int elapsedMillis) {
        super.advanceTime(elapsedMillis);
        // Advances the icon animation only while the effect is unfinished and time has actually
        // passed.
        if (!isFinished() && elapsedMillis > 0) {
            anim.update(elapsedMillis);
        }
    }

    @Override
    public void drawUnit(Graphics graphics, Tile tile, float x, float y) {
        if (!game.renderingMode.isEnabled()) {
            return;
        } else if (!game.resourcesLoaded) {
            return;
        }

        if (!game.view.isVisible(coord)) {
            return;
        }

        if (isFinished()) {
            return;
        }

        // Same linear fade as DetonateEffect, alpha times remaining over duration; e.g. 70 of 350
        // ms at alpha 200 gives 40.
        var colorized = ((this.remainingMillis * ColorUtil.extractAlpha(animId)) / duration);
        colorized = ColorUtil.applyAlpha(colorized, animId);

        // Priority units are drawn with transformation flag 2 and shifted 160 pixels right.
        int transformation = source.priority ? 2 : 0;
        float drawX = source.priority ? x + 160 : x;

        anim.draw(graphics, drawX, y, transformation, colorized);
    }
}
