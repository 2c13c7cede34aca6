/*
 * Shows the hand-over screen between turns of a local game. A header transition uses the default
 * click action, and a centred column below it holds the text naming the player in turn, a guide
 * line, spacers and that player's icon at double size. Each time the icon is drawn, it sets the
 * game's viewing player to the seat in turn.
 */
package calnenix.scene.ingame;

import app.battle.Game;
import app.battle.GamePlayer;
import app.chat2.ChatText;
import scene.LabelActor;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.render.Graphics;
import text.StringUtils;
import ui.widget.Alignment;
import ui.widget.Widget;

public class LocalGameSwitchPlayerTurnScene extends GameInBackgroundFullscreenScene {

    public LocalGameSwitchPlayerTurnScene(Game game) {
        super(game);
        titleText = getString(231);
    }

    @Override
    protected void initBackground() {
        super.initBackground();

        headerWidget = createTransitionWith(getDefaultClickListener());

        Game game = gameContext;

        GamePlayer[] players = game.players;
        short turn = game.positionInTurn;

        GamePlayer currentPlayer = players[turn];
        // The screen shows once the turn has moved on: the seat in turn is the next player's.
        GamePlayer nextPlayer = players[turn];

        // The glyph of the player in turn replaces # in string 652.
        String nextUnitText =
                StringUtils.replaceAll(getString(652), "#",
                        "" + ChatText.glyphForCommand(nextPlayer));
        // The leading newline puts a blank line above the guide text.
        String guideText = "\n" + getString(794);

        Widget layoutGroup = new Widget(new VerticalStack()
                .align(Alignment.CENTER));
        // The column fills the parent's width and takes all spare height, and the fillers between
        // items spread them evenly.
        layoutGroup.policyWidth = SizeRule.FROM_PARENT;
        layoutGroup.layoutWeightY = 1.0F;

        layoutGroup.addFiller();
        layoutGroup.addChild(app.createWrappedText(nextUnitText));
        layoutGroup.addFiller();
        layoutGroup.addChild(app.createBlankSprite());
        layoutGroup.addFiller();
        layoutGroup.addChild(app.createWrappedText(guideText));
        layoutGroup.addFiller();

        LabelActor avatarImage = new LabelActor(
                app.createPlayerIcon(gameContext)) {
            @Override
            protected void drawSelf(Graphics g, float x, float y) {
                Game game = gameContext;
                // Set on every draw, so the view follows positionInTurn as it is at drawing time.
                game.setViewingPlayer(game.positionInTurn);
                super.drawSelf(g, x, y);
            }
        };
        // Doubles the icon's size, e.g. 32 by 32 becomes 64 by 64.
        avatarImage.widthProperty.setFloat(avatarImage.widthProperty.getFloatValue() * 2.0F);
        avatarImage.heightProperty.setFloat(avatarImage.heightProperty.getFloatValue() * 2.0F);

        layoutGroup.addChild(avatarImage);

        layoutGroup.addFiller();

        background.addChild(layoutGroup);
    }
}
