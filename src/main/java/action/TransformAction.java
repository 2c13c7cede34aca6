/*
 * Animates a transform through its base animator's steps. The acting unit plays its transform
 * state from construction, and a move effect from the start cell to the target cell, when one is
 * made, runs until step 0. At step 1 the unit at the target cell and the acting unit, if there is
 * one, return to idle.
 */
package action;

import com.esotericsoftware.spine.AnimationState.TrackEntry;
import app.battle.Game;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.sound.MoveEffect;
import app.animation.OverlayCache;
import app.config.GameConfig;

public class TransformAction extends StepActionAnimator {
    private final WarUnit transformPiece;

    private MoveEffect effect;

    private final WarUnit piece;

    public TransformAction(Action action, Game game) {
        super(action, game);

        piece = game.getUnitAt(action.to);

        createEffect();

        transformPiece = action.getActingUnit(game);
        if (transformPiece != null) {
            transformPiece.playState(game, UnitType.AnimationState.TRANSFORM);
        }
    }

    private void stopEffect() {
        if (effect != null)
            effect.finish();
    }

    private void createEffect() {
        // The move effect is only made for actions that are not from a human and whose target cell
        // the spectator can see; otherwise effect stays null and stopEffect does nothing.
        Action action = this.action;
        if (action.origin != Action.ActionOrigin.HUMAN && game.visibility.isSpectatorVisibleAt(action.to)) {
            effect = new MoveEffect(action.type, game, action.from, action.to);
            game.playback.addEffect(effect);
        }
    }

    @Override
    protected void runStep(int step) {
        super.runStep(step);

        switch (step) {
            case 0:
                stopEffect();

                // In this mode the target unit's sprites are rebuilt, and a looping idle is queued
                // to begin where the transform animation ends.
                if (GameConfig.ogresMode) {
                    piece.initSprites(game);

                    TrackEntry frames = piece.animator.setAnimation(0, OverlayCache.AnimationState.TRANSFORM.name, false);
                    if (frames != null) {
                        piece.animator.addAnimation(0, OverlayCache.AnimationState.IDLE.name, true, frames.getAnimationEnd());
                    }
                }
                break;
            case 1:
                piece.playState(game, UnitType.AnimationState.IDLE);
                if (transformPiece != null) {
                    transformPiece.playState(game, UnitType.AnimationState.IDLE);
                }
                break;
        }
    }
}
