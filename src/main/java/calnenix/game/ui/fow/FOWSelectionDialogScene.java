/*
 * Builds a non-cancellable dialog around a level select page for the game's players. The page
 * preselects the current playback player when replay info is being built, and the empty level
 * otherwise. The constructor creates the page and its content panel, then records and clears
 * sessionInfo.visibleProperty. onInit wraps the content in a scroll viewport sized by player count
 * and installs it in the dialog panel. close turns the property back on only if it was on before.
 */
package calnenix.game.ui.fow;

import app.animation.ReplayPlayerList;
import app.battle.Game;
import app.battle.GamePlayer;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.levels2.LevelSelectPage;
import game.scene.SceneManager;
import ui.ScrollViewport;
import ui.widget.Widget;
import calnenix.scene.dialog.DialogScene;

/**
 * Shows a level select page for the game's players in a dialog that cannot be cancelled. It
 * switches sessionInfo.visibleProperty off while open and restores it on close.
 */
public class FOWSelectionDialogScene extends DialogScene {
    public LevelSelectPage selectionList;
    private Widget contentPanel;

    private final Game gameSettings;
    private final ReplayPlayerList sessionInfo;

    // state of the player flag before this dialog switched it off, restored on close
    private final boolean wasEnabled;

    public FOWSelectionDialogScene(final Game gameSettings, final ReplayPlayerList sessionInfo) {
        this.gameSettings = gameSettings;
        this.sessionInfo = sessionInfo;

        // Runs before onInit, which adds contentPanel to the scroll viewport, and after
        // gameSettings is assigned, because the selection reads it.
        setupSelectionList(gameSettings.players);

        this.setCancelable(false);

        // The flag is read before the next line clears it; swapping the two lines would always
        // record false and close would never restore it.
        this.wasEnabled = sessionInfo.visibleProperty.get();
        sessionInfo.visibleProperty.set(false);
    }

    @Override
    public void close() {
        super.close();
        // If the flag was already off when the dialog opened, it is left off.
        if (wasEnabled) {
            sessionInfo.visibleProperty.set(true);
        }
    }

    protected void setupSelectionList(final GamePlayer[] team) {
        selectionList = new LevelSelectPage(team);
        selectionList.levelList.select(gameSettings.buildReplayInfo ?
                 gameSettings.playback.getCurrentPlayer() : LevelSelectPage.EMPTY_LEVEL);

        contentPanel = new Widget();
        contentPanel.setLayout(new VerticalStack(app.smallPadding).setChildrenForcedToMaxWidth(true));
        contentPanel.addChild(selectionList);
    }

    @Override
    protected void onInit() {
        super.onInit();

        final ScrollViewport scroll = app.createScrollViewport();
        scroll.policyWidth = SizeRule.FROM_CHILDREN;
        // Fewer than five players lets the height follow the content. Five or more fixes it at
        // 0.41666666 of the shorter screen side, so a 1920x1200 screen gives a height of about 500
        // pixels.
        if(gameSettings.players.length < 5) {
            scroll.policyHeight = SizeRule.FROM_CHILDREN;
        } else {
            scroll.heightProperty.set((int) (Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight()) * 0.41666666F));
        }
        scroll.layoutWeightX = 0;
        scroll.layoutWeightY = 0;
        scroll.addChild(contentPanel);
        scroll.padding.set(0, 5, 4, 5);

        // Clears whatever the base onInit put in the panel and hides its buttons, so the scroll
        // viewport added at priority 1 is the only content.
        dialogPanel.clear();
        dialogPanel.hideButtons();
        dialogPanel.addChildWithPriority(1, scroll);
        dialogPanel.setFirstImage(app.guiSheet.getFrame(36).copy());
        dialogPanel.setMainImage(null);
    }
}
