/*
 * Lists the members of one team as reusable UnitItem rows over a UnitList model. Selecting a
 * human-owned member that cannot be controlled here opens a PlayerInteractionDialogScene, and
 * unloading it clears the selection. Each row rebuilds its children in onBeforeLayout from the
 * bound member: a name, an optional race image, an owner button or a read-only owner label, a
 * status line and, for controllable members, a race selector. The owner button runs a
 * PlayerSyncCommand and opens friend selection only on success; picking a friend or a race writes
 * straight into the bound member.
 */
package roster;

import app.battle.CommandType;
import app.battle.Team;
import app.battle.Team.Seat;
import app.battle.Team.TeamState;
import app.battle.UnitRace;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.maps.Terrain;
import app.pointer.PointerInputEvent;
import app.request3.PlayerSyncCommand;
import app.scene.setup.PlayerSetupScene;
import app.seats.TextBuilder;
import app.widget.BitmapLabel;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.StateBackground;
import app.widget.WrappedTextLabel;
import anim.MarkupFont;
import game.scene.Scene;
import game.scene.SceneManager;
import scene.LabelActor;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.scene.list.CalneNixScene;
import calnenix.scene.player.PlayerInteractionDialogScene;
import calnenix.scene.player.SelectPlayerDialogScene;

public class UnitListScene extends CalneNixScene {
  private final Scene parentScene;
  public final Team player;
  public final UnitList unitList;

  public UnitListScene(Scene parentScene, Team player) {
    this.parentScene = parentScene;
    this.player = player;
    setAlignment(Alignment.MIN);
    unitList = new UnitList(player);
    unitList.addObserver(new ModelObserver<Team.Member>() {
      @Override
      public void onChanged(Team.Member unit) {
        // Both checks must pass; controllable members and members without a human owner do nothing
        // here.
        if(hasHumanOwner(unit)) {
          if(!canControl(unit)) {
            Scene dialog = new PlayerInteractionDialogScene(unit.player);
            dialog.onUnload = new Runnable() {
              
              @Override
              public void run() {
                // Runs when the dialog is unloaded, leaving the list with nothing selected.
                unitList.setSelectedIndex(-1);
              }
            };
            SceneManager.show(dialog);
          }
        }
      }
    });
    setModel(unitList);
  }

  private boolean canControl(Team.Member unit) {
    // False once the team is disbanded, even for local members.
    return player.state != TeamState.DISBANDED && unit.isLocal();
  }

  private boolean hasHumanOwner(Team.Member unit) {
    return unit.player.isHuman();
  }

  @Override
  public Widget obtainItemSprite(Widget canvas, int index, Object userData) {
    // The index is set when the item is built and updated whenever a canvas is reused.
    if(canvas != null) ((UnitItem) canvas).index = index;
    return (canvas == null) ? new UnitItem(index) : canvas;
  }

  private class UnitItem extends StateBackground {
    private final Widget divider;
    private final BitmapLabel detailLabel, statusLabel;
    private final MarkupFont font;
    private final IconTextButton ownerLabel;
    private final LabelActor unitImage;
    private final Widget actionPanel;
    private final WrappedTextLabel nameLabel;
    private final TextBuilder textBuilder;

    private Team.Member unit;
    private final PlayerSetupScene typeSelector;

    /**
     * Row position, handed to the race selector as its level; obtainItemSprite updates it on reuse
     * and showTypeSelection passes it again.
     */
    private int index;

    public UnitItem(int index) {
      this.index = index;
      gameData.applyBackground(getChildOverlay());
      this.font = gameData.baseFont;
      textBuilder = new TextBuilder();
      divider = gameData.createDivider();

      unitImage = new LabelActor(null);
      unitImage.needsRelayout = false;
      float maxWidth = 0;

      // the image column is as wide as the widest of these images
      int[] imageIds = { 305, 327, 320 };
      for(int id:imageIds) {
        maxWidth = Math.max(maxWidth, gameData.iconSheet.get(id).width);
      }
      // A fixed width from the widest candidate icon keeps the image column the same width in
      // every row, whichever icon is shown.
      unitImage.widthProperty.setWidthAdjustment(maxWidth);
      unitImage.resetWidthPolicy();

      actionPanel = new Widget(new HorizontalStack().setAlignment(Alignment.CENTER));

      ownerLabel = gameData.createButton(parentScene, -1, null, new ClickListener() {

        @Override
        public void onClick(PointerInputEvent event, Widget canvas) {
          openConfirmDialog();
        }
      });

      nameLabel = new WrappedTextLabel(font, "");
      detailLabel = new BitmapLabel(font, "");
      statusLabel = new BitmapLabel(font, "");
      typeSelector = new PlayerSetupScene(parentScene, UnitRace.PLAYABLE);
      typeSelector.setActive(true);
      typeSelector.setStyle(Terrain.SPRING);
      typeSelector.setLevel(this.index);
      typeSelector.addRaceListener(new ModelObserver<UnitRace>() {

        @Override
        public void onChanged(UnitRace race) {
          // Writes into the member bound by the latest onBeforeLayout, then refreshes the tile
          // icon by race index.
          unit.race = race;
          unitImage.setIcon(gameData.canvas.unitResources.tileSprites.get(unit.race.index()));
          layoutIfNeeded();
        }
      });

      setLayout(new VerticalStack());
      actionPanel.padding.left = gameData.spaceWidth;
      statusLabel.padding.right = gameData.spaceWidth;
      typeSelector.padding.right = gameData.spaceWidth;

      policyWidth = SizeRule.FROM_PARENT;
      policyHeight = SizeRule.FROM_CHILDREN;
    }

    private void openConfirmDialog() {
      ServerCommand cmd = new PlayerSyncCommand();
      cmd.addListener(new CommandListener() {

        @Override
        public void onResult(boolean success) {
          // A failed sync result leaves the row unchanged; only success opens the selection
          // dialog.
          if(!success) return;
          showPlayerSelection();
        }
      });
      cmd.execute();
    }

    private String buildUnitLabel() {
      // textBuilder is shared by all of the row's label builders, so each resets it and returns
      // its string before the next one runs.
      textBuilder.reset();
      textBuilder.appendPlayerIcon(unit.player).appendPlayer(unit.player);
      if(!unit.isLocal()) {
        textBuilder.appendValueWithParens(unit.player);
      }
      return textBuilder.toString();
    }

    private String buildStatusText() {
      textBuilder.reset();
      textBuilder.appendText("      ");
      textBuilder.appendText(gameData.getText(1053));
      textBuilder.append('\u2002');
      // LEFT and REFUSED seats are wrapped in a colored box padded with spaces, while other seats
      // end with a period. A REFUSED seat, for example, gives text 1053, an en space, the boxed
      // seat text, then a space and text 1042.
      boolean match = (unit.seat == Seat.LEFT || unit.seat == Seat.REFUSED);
      if(match) {
        textBuilder.openColorRgb(128, 0xFF0000);
        textBuilder.append(' ');
      }
      // A confirmed member in the first position shows text 1014 in place of the seat's own code.
      textBuilder.appendLocalText(unit.isFirstPosition() && unit.seat == Seat.CONFIRMED ? 1014:unit.seat.code);
      if(match) {
        textBuilder.append(' ');
        textBuilder.closeBox();
      } else {
        textBuilder.append('.');
      }
      if(unit.seat == Seat.REFUSED) {
        textBuilder.appendText(" ");
        textBuilder.appendLocalText(1042);
      }
      return textBuilder.toString();
    }

    private void showPlayerSelection() {
      // The current owner is preselected only when human; otherwise the dialog gets null.
      final SelectPlayerDialogScene dialog = new SelectPlayerDialogScene(UnitListScene.this.canvas.loggedPlayer.friends, unit.player.isHuman() ? unit.player: null);
      dialog.showAddFriend = true;
      dialog.playerList.items.addObserver(new ModelObserver<CommandType>() {

        @Override
        public void onChanged(CommandType type) {
          // A null change is ignored; any other pick closes the dialog, reassigns the member's
          // player and refreshes the owner button text.
          if(type == null) return;
          dialog.close();
          unit.player = type;
          ownerLabel.setText(buildUnitLabel());
        }
      });

      SceneManager.show(dialog);
    }

    private void showTypeSelection() {
      if(canControl(unit)) {
        // Only for controllable members: scene input and focus are turned off, and the selector is
        // refreshed with the member's race and current index.
        getScene().setInputEnabled(false).setFocusable(false);
        typeSelector.setRace(unit.race);
        typeSelector.setLevel(index);
        typeSelector.rebuildIconGrid();
      }
    }

    @Override
    public void onBeforeLayout() {
      setLoaded(true);

      unit = (Team.Member) userData;
      nameLabel.setText(textBuilder.reset().append(' ').appendIndexedItem(unit).append(' ').toString());

      statusLabel.setText(buildStatusText());

      // Children are rebuilt from scratch on each layout because rows are reused for different
      // members.
      actionPanel.detachAllChildren();
      actionPanel.addChild(nameLabel);
      // The race image is shown only for non-local members of a human team.
      boolean showUnitImage = !unit.isLocal() && player.isHuman();
      actionPanel.setChildAttached(unitImage, showUnitImage);
      unitImage.setIcon(gameData.canvas.unitResources.tileSprites.get(unit.race.index()));
      // Expanding the negation, the owner button appears only when the team is not active, the
      // local player is leader, the member is neither first nor local, and the seat is INVITED or
      // REFUSED. For a member without a human owner it shows text 1052 in upper case; every other
      // case gets the read-only detail label.
      if (!(player.isActive() || !player.isLocalLeader() || unit.isFirstPosition() || unit.isLocal()) && (unit.seat == Seat.INVITED || unit.seat == Seat.REFUSED)) {
        ownerLabel.setText(unit.player.isHuman() ? buildUnitLabel():getText(1052).toUpperCase());
        actionPanel.addChild(ownerLabel);
      } else {
        detailLabel.setText(buildUnitLabel());
        actionPanel.addChild(detailLabel);
      }

      showTypeSelection();

      detachAllChildren();
      addChild(divider);
      addChild(actionPanel);
      addChild(statusLabel);
      // Uses the same test as showTypeSelection, so the selector is attached only for members it
      // was refreshed for.
      setChildAttached(typeSelector, canControl(unit));
    }
  }
}
