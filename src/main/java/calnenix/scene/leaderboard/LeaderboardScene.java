package calnenix.scene.leaderboard;

import app.command.CommandListener;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.request3.AbstractGameListRequest;
import app.request3.MissionSelectCommand;
import app.widget.IconTextButton;
import game.scene.SceneManager;
import ranking.GameSetup;
import ranking.GameSetupHolder;
import ranking.PlayerRankingScene;
import ui.widget.Widget;

import calnenix.scene.PositionedFullscreenScene;

/**
 * Ranking list of one leaderboard, with a button that picks another board. It opens on the first
 * page that the given request loaded; further pages load as the list scrolls.
 */
public class LeaderboardScene extends PositionedFullscreenScene implements GameSetupHolder {

    private final PlayerRankingScene ranking;
    private final IconTextButton boardButton;

    public LeaderboardScene(AbstractGameListRequest request) {
        ranking = new PlayerRankingScene(this, request.requestOptions, request.games, request.gameCount);
        GameSetup setup = request.requestOptions;
        boardButton = app.createIconTextButton(setup.getIconId(), getString(setup.getNameKey()), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                SceneManager.show(new SelectLeaderboardMenuDialogScene(LeaderboardScene.this, 911, true));
            }
        });
    }

    /** Loads the first page of the board, then shows it. */
    public static void open(GameSetup setup) {
        final MissionSelectCommand command = new MissionSelectCommand(setup);
        command.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    SceneManager.pushScene(new LeaderboardScene(command));
                }
            }
        });
        command.execute();
    }

    @Override
    public GameSetup getSetup() {
        return ranking.getMode();
    }

    @Override
    public void setSetup(GameSetup setup) {
        ranking.setMode(setup);
        boardButton.setIconColor(app.iconSheet.getColor(setup.getIconId()));
        boardButton.setText(getString(setup.getNameKey()));
    }

    @Override
    public void onShow() {
        // Each show builds the layers anew, so a return drops those of the last show first.
        removeLayers();
        super.onShow();
        boardButton.removeFromParent();
        ranking.removeFromParent();
        viewport.addChild(boardButton);
        viewport.addChild(ranking);
        addLayer(0, viewport);
        IconTextButton back = createDefaultTransition();
        if (back != null) {
            addLayer(2, back);
        }
    }
}
