package calnenix.scene.ingame.unitbuilder;

import java.util.ArrayList;
import java.util.List;

import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.ui2.UnitInfoPanel;
import app.ui2.UnitSelectionScene;
import game.scene.SceneManager;
import ui.ScrollViewport;
import ui.widget.Widget;

import calnenix.scene.games.UndoTurnConfirmationDialogScene;
import calnenix.scene.ingame.GameInBackgroundFullscreenMenuScene;

/**
 * Lists the units the current player may build at the selected base, with the stats of the one
 * picked. Picking one and confirming queues the build; with undo allowed, the turn can be undone from here instead.
 */
public class InGameBuildUnitScene extends GameInBackgroundFullscreenMenuScene {

    private final boolean allowUndo;
    private UnitSelectionScene selection;

    public InGameBuildUnitScene(Game game, boolean allowUndo) {
        super(game);
        this.allowUndo = allowUndo;
    }

    /**
     * The map's units that the terrain at the cursor lets the player build: those that a mission allows its side, as its
     * bots build them (Mission.getUnits), else those of the player's race.
     */
    private ArrayList<UnitType> buildableUnits(GamePlayer player) {
        ArrayList<UnitType> units = new ArrayList<>();
        List<UnitType.UnitKind> allowed = gameContext.mission == null ? List.of() : gameContext.mission.getUnits(player.playerNumber);
        for (UnitType type : gameContext.getMap().getUnitTypes()) {
            if ((allowed.isEmpty() ? type.race == player.race : allowed.contains(type.kind)) && type.isBuildable()
                    && gameContext.getTileData(gameContext.cursor).type.isAvailableFor(type)) {
                units.add(type);
            }
        }
        return units;
    }

    @Override
    protected void initBackground() {
        super.initBackground();
        // Opened from a unit's panel (with no undo), it shows that unit's kind, of its owner, to read and not to buy.
        WarUnit unit = allowUndo ? null : gameContext.actionController.selectedUnit;
        GamePlayer player = unit == null ? gameContext.getCurrentPlayer() : gameContext.getPlayer(unit.owner);
        selection = new UnitSelectionScene(this, 160, player, unit == null, gameContext.cursor);
        // The stats of the unit picked in the list show under the menu.
        UnitInfoPanel info = new UnitInfoPanel();
        selection.setSelectionListener(kind -> {
            UnitType type = gameContext.getMap().getUnitType(kind.ordinal());
            info.showUnitInfo(gameContext, type, selection.canAfford(type));
        });
        selection.showUnits(unit == null ? buildableUnits(player) : new ArrayList<>(List.of(unit.type)), player.getPlayerIndex());
        menuPanel.addChild(selection);
        createButtonWithText(9, "OK", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget caller) {
                if (selection.getSelectedType() != null) {
                    selection.confirmSelection();
                }
            }
        });
        if (allowUndo) {
            createButtonWithText(78, getString(158), new ClickListener() {
                @Override
                public void onClick(PointerInputEvent evt, Widget caller) {
                    SceneManager.pushScene(new UndoTurnConfirmationDialogScene(gameContext, InGameBuildUnitScene.this));
                }
            });
        }
        // Under the buttons, so that a long list of stats leaves them in place: it scrolls in most of the room left,
        // the fillers between the buttons take the rest.
        ScrollViewport infoView = app.createScrollViewport();
        infoView.layoutWeightY = 8;
        infoView.addChild(info);
        menuPanel.addChild(infoView);
        footerWidget = app.createCloseButton(this);
    }
}
