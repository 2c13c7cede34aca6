/*
 * Builds a horizontal bar of five buttons that move the game's history backward or forward. Each
 * listener calls game.history.stepBack or stepForward and reports the outcome in a toast. On
 * success the toast shows the "past/redoable" counter from describeScore plus a fixed text; on
 * failure it shows a randomly chosen text that carries the same counter. The buttons must exist
 * before initLayout adds them, so the constructor creates them first. The static firstRun flag is
 * raised on every construction and by the fifth button.
 */
package app.animation;

import app.battle.Game;
import app.layout.SizeRule;
import app.pointer.PointerInputEvent;
import app.widget.IconTextButton;
import app.input.ClickListener;
import ui.widget.Widget;
import calnenix.game.ui.Toast;
import calnenix.maps.editor.sprite.MapEditorPanel;

public class BuildPanel extends MapEditorPanel {
    private final Game game;
    public static boolean firstRun = true;
    private IconTextButton upgradeButton;
    private IconTextButton buyButton;
    private IconTextButton multiBuyButton;
    private IconTextButton upgradeAllButton;
    private IconTextButton resetButton;

    public BuildPanel(Game game) {

        super(game.scene, 128);
        this.game = game;
        // The flag is static, so constructing any panel raises it again for every reader of
        // BuildPanel.firstRun.
        firstRun = true;
        // createButtons has to run before initLayout, which adds the button fields as children; in
        // the other order those fields would still be null when passed to addChild.
        createButtons();
        initLayout();
        getMainOverlay().setVisible(false);
        getFirstOverlay().setVisible(false);
        // This runs after initLayout, so it replaces the app.margin top padding set there with
        // three margins.
        padding.top = app.margin * 3.0F;
        setScene(game.scene);
    }

    private IconTextButton createButton(int captionId, ClickListener actionListener) {
        return app.createSizedButton(game.scene, app.getText(captionId), actionListener);
    }

    private void createButtons() {
        multiBuyButton = createButton(96, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // ttl counts successful steps. The bound is tested before stepBack, so stepBack is
                // not called again once 1000 is reached, and a count of zero means the very first
                // call failed.
                int ttl = 0;
                // step back repeatedly, at most 1000 times
                while (ttl < 1000 && game.history.stepBack()) {
                    ttl++;
                }
                // One toast covers the whole run: undoing twelve steps shows the counter and text
                // 175 once, not twelve times.
                if (ttl > 0) {
                    Toast.show(describeScore() + " " + app.getText(175));
                } else {
                    Toast.show(randomFlavorText());
                }
            }
        });
        buyButton = createButton(94, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // A single step back, with the same success and failure messages as the loop
                // above.
                if (game.history.stepBack()) {
                    Toast.show(describeScore() + " " + app.getText(175));
                } else {
                    Toast.show(randomFlavorText());
                }
            }
        });
        upgradeButton = createButton(95, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // stepForward gets true here and false on the next button; both report text 176 on
                // success.
                if (game.history.stepForward(true)) {
                    Toast.show(describeScore() + " " + app.getText(176));
                } else {
                    Toast.show(randomFlavorText());
                }
            }
        });
        upgradeAllButton = createButton(97, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                if (game.history.stepForward(false)) {
                    Toast.show(describeScore() + " " + app.getText(176));
                } else {
                    Toast.show(randomFlavorText());

                }
            }
        });
        resetButton = createButton(69, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // Only the static flag changes; the history is left as it is.
                firstRun = true;
            }
        });
    }

    /**
     * Builds "last/skillc". skillc is the addAffectedUnitRecord of the newest redoable action, and
     * last is that of the newest past step, or 0 if there is none. For example, past steps ending
     * at 3 and redoable actions ending at 7 give "3/7". With no redoable actions the result is
     * empty, so the messages then begin with a space.
     */
    private String describeScore() {
        if (!game.redoableActions.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            int skillc = game.redoableActions.get(game.redoableActions.size() - 1).addAffectedUnitRecord;
            int last = 0;
            if (!game.pastSteps.isEmpty()) {
                last = game.pastSteps.get(game.pastSteps.size() -
                        1).addAffectedUnitRecord;
            }

            return sb.append(last).append("/").append(skillc).toString();

        }
        return "";
    }

    private String randomFlavorText() {
        int[] msgmutable = {1947, 1950, 1949, 1948};
        // Math.random() is below 1, so the product truncates to 0 through 3 and each of the four
        // text ids is equally likely.
        return describeScore() + " " + app.getText(msgmutable[(int) (Math.random() * 4)]);
    }


    @Override
    protected void initLayout() {
        super.initLayout();
        addFiller();
        addChild(multiBuyButton);
        addHorizontalSpacer(app.spacing);
        addChild(buyButton);
        addHorizontalSpacer(app.spacing);
        addChild(upgradeButton);
        addHorizontalSpacer(app.spacing);
        addChild(upgradeAllButton);
        addHorizontalSpacer(app.spacing);
        addChild(resetButton);
        addFiller();
        padding.top = app.margin;
        setPolicies(SizeRule.FROM_PARENT, SizeRule.FROM_CHILDREN);

    }
}
