package app.animation;

import anim.AnimPlayer;
import anim.Animation;
import anim.ColorUtil;
import anim.GobSet;
import app.battle.Game;
import app.level2.Tile;
import app.maps.ColorScheme;
import app.render.Graphics;
import app.ui3.UiFactory;

/**
 * Draws the bases (tile type 2) and harbour flags (tile type 8) of the plain board in their owner's
 * colour. The sprites are two animations of the effects sheet, after its ten marker layers; each
 * colour index gets its own player, tinted with the scheme's fill colour, and unowned tiles get an
 * untinted one.
 */
public class BaseRenderer {
    /** Animation of the effects sheet that shows a base. */
    public static final int BASE_ANIMATION = 10;
    /** Animation of the effects sheet that shows a harbour flag. */
    public static final int FLAG_ANIMATION = 11;

    /** Players per colour index plus one; slot 0 is the unowned one. */
    private final TintedPlayer[] bases = new TintedPlayer[ColorScheme.values().length + 1];
    private final TintedPlayer[] flags = new TintedPlayer[ColorScheme.values().length + 1];

    /** The base in a colour; -1 gives the unowned base. */
    public AnimPlayer getBaseAnimation(int colorIndex) {
        return getPlayer(bases, BASE_ANIMATION, colorIndex);
    }

    /** The harbour flag in a colour; -1 gives the unowned flag. */
    public AnimPlayer getFlagAnimation(int colorIndex) {
        return getPlayer(flags, FLAG_ANIMATION, colorIndex);
    }

    private static TintedPlayer getPlayer(TintedPlayer[] players, int animIndex, int colorIndex) {
        TintedPlayer player = players[colorIndex + 1];
        // Built on first use, once the board has loaded the effects sheet.
        if (player == null) {
            GobSet effects = UiFactory.getCanvas().resources.getEffects();
            player = new TintedPlayer(effects.getAnimSet(), animIndex,
                    colorIndex >= 0 ? 0xFF000000 | ColorScheme.values()[colorIndex].fillRgb : -1);
            players[colorIndex + 1] = player;
        }
        return player;
    }

    /** Draws the tile's base or flag in its owner's colour, multiplied by color. */
    public void draw(Game game, Graphics g, Tile tile, float x, float y, int color) {
        int colorIndex = tile.owner == -1 ? -1 : game.getPlayerInfo(tile.owner).getColorIndex();
        AnimPlayer player = tile.type.typeId == 8 ? getFlagAnimation(colorIndex) : getBaseAnimation(colorIndex);
        player.drawWithState(g, x, y, 0, color);
    }

    /** Advances every base and flag player that has been built. */
    public void update(int elapsed) {
        for (TintedPlayer player : bases) {
            if (player != null) {
                player.update(elapsed);
            }
        }
        for (TintedPlayer player : flags) {
            if (player != null) {
                player.update(elapsed);
            }
        }
    }

    /** A player that multiplies the paint colour by its tint while it draws. */
    private static class TintedPlayer extends AnimPlayer {
        private final int tint;

        TintedPlayer(Animation animation, int animIndex, int tint) {
            super(animation, animIndex);
            this.tint = tint;
        }

        @Override
        public void drawContent(Graphics graphics, float x, float y, int transform) {
            int paint = graphics.getPaintARGB();
            graphics.setPaintARGB(ColorUtil.multiply(paint, tint));
            super.drawContent(graphics, x, y, transform);
            graphics.setPaintARGB(paint);
        }
    }
}
