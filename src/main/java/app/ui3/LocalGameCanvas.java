/*
 * UI factory for local games. Boards are drawn by a UnitLayerRenderer, and unit icons are
 * SpineAnimPlayer sprites at scale 0.8 that play one animation per unit sheet and team. The player
 * icon is built from the icon path for the player whose turn it is, and the font colours are
 * adjusted once the parent's styles exist.
 */
package app.ui3;

import app.animation.BoardRenderer;
import app.animation.ScaledSprite;
import app.animation.SpineAnimPlayer;
import app.animation.UnitLayerRenderer;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.UnitType;
import anim.ColorUtil;
import calnenix.CalneNixCanvas;

public class LocalGameCanvas extends UiFactory {
    public LocalGameCanvas(CalneNixCanvas canvas) {
        super(canvas);
    }

    @Override
    public BoardRenderer createGameView(Game game) {
        return new UnitLayerRenderer(game);
    }

    @Override
    public ScaledSprite createUnitIcon(int type, int team) {
        // type is looked up as a UnitType id, the sheet's ordinal picks the animation, and team is
        // passed as its second argument.
        UnitType ut = UnitType.forId((short)type);
        SpineAnimPlayer anim = new SpineAnimPlayer(0.8f);
        anim.playAnimIndex(ut.sheet.ordinal(), team);
        return anim;
    }

    @Override
    public ScaledSprite createPlayerIcon(Game game) {
        // The icon shows the player at the current turn position, using the unit type that forRace
        // gives for that player's race with code 1.
        GamePlayer player = game.getPlayer(game.positionInTurn);
        UnitType type = UnitType.forRace(player.race, (short)1);
        return this.createUnitIcon(type.ordinal(), player.getPlayerIndex());
    }

    @Override
    public void initStyles() {
        // The parent runs first so these colours replace its defaults; the base and gray fonts
        // become white at 95% and 75% opacity.
        super.initStyles();
        this.baseFont.setColor(ColorUtil.withOpacity(0xFFFFFF, 0.95f));
        this.fontGray.setColor(ColorUtil.withOpacity(0xFFFFFF, 0.75f));
        this.fontPlain.setColor(0x8B4513);
    }

    @Override
    public ScaledSprite createEmptyPanel() {
        return new SpineAnimPlayer();
    }

    @Override
    public boolean isModal() {
        return true;
    }

    @Override
    public float getDefaultScaleX() {
        return 0.15f;
    }

    @Override
    public float getDefaultScaleY() {
        return 1.0f;
    }
}
