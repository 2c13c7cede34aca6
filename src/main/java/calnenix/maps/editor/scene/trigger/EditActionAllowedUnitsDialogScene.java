/*
 * Lets the user pick a player and tick which of that player's race's unit types the allowed units
 * action permits. buildContent creates one selectable button per unit type of the action's current
 * player's race, together with a parallel list of unit icons. Changing the player spinner calls
 * updateUnitButtons, which reuses those buttons for the new race. applyChanges stores the kinds
 * tagged on the ticked buttons along with the chosen player index, and isValid requires at least
 * one ticked button.
 */
package calnenix.maps.editor.scene.trigger;

import app.battle.UnitRace;
import app.battle.UnitType;
import app.ai.Mission;
import app.layout.SizeRule;
import app.ui2.UnitSelectionScene;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.Spinner;
import app.widget.WrappedTextLabel;

import game.rule.ActionAllowedUnits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import scene.LabelActor;

import game.scene.SceneManager;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.dialog.DialogScene;

/**
 * Dialog to choose the units allowed for a player.
 */
public class EditActionAllowedUnitsDialogScene extends EditActionOrConstraintDialogScene {

   private Spinner                       factionSpinner;
   private WrappedTextLabel              unitsLabel;
   private ActionAllowedUnits allowedUnitsEditor;
   private Mission           factions;
   /**
    * Parallel lists: the button and the icon at the same position belong to the same unit type.
    */
   private ArrayList<IconTextButton>     unitButtons;
   private ArrayList<LabelActor>         unitSprites;

   /**
    * @param allowedUnitsEditor the allowed units action to edit.
    * @param factions the mission providing the players.
    */
   public EditActionAllowedUnitsDialogScene(ActionAllowedUnits allowedUnitsEditor, Mission factions) {
      super(1855, -1);
      this.allowedUnitsEditor = allowedUnitsEditor;
      this.factions = factions;
      unitButtons = new ArrayList<>();
      unitSprites = new ArrayList<>();
   }

   /**
    * @param factionId
    */
   private void updateUnitButtons(int factionId) {
      // Update units to select based on the faction currently
      // selected.
      UnitRace faction = factions.getPlayerStats(factionId);
      UnitType[] allUnits = UnitType.getAll();
      int unitsDisplayed = 0;
      for (UnitType unit : allUnits) {
         // Only include units belonging to selected faction.
         if (unit.race == faction) {
            // Buttons are reused in order, so the n-th matching unit takes the n-th button. Their
            // ticked states are left as they were.
            IconTextButton button = unitButtons.get(unitsDisplayed);
            button.setText(unit.getName());
            button.setTag(unit.kind);
            button.setIcon(unitSprites.get(unitsDisplayed));

            // Scale the unit icon to the height of the button's icon.
            Widget unitSprite = UnitSelectionScene.createUnitIcon(unit, factionId);
            // The scale is the current icon's height over the new sprite's height, so 32 / 64 =
            // 0.5 makes the new icon match the old one's height.
            float scale = button.getIcon().heightProperty.getCurrent() / unitSprite.heightProperty.getCurrent();
            unitSprite.scaleSize(scale, scale);
            // Set this unit sprite as icon for the current button.
            button.setIcon(unitSprite);
            ((ArrayList) unitSprites).set(unitsDisplayed++, unitSprite);
         }
         // Stops once every button is filled. If the new race has fewer units, the remaining
         // buttons keep their previous text, tag and icon.
         if (unitsDisplayed >= unitButtons.size())
            break;
      }
   }

   @Override
   void applyChanges() {
      ArrayList<UnitType.UnitKind> unitList = new ArrayList<UnitType.UnitKind>(unitButtons.size());
      for (IconTextButton unit : unitButtons) {
         if (unit.isSelected()) {
            // Each button's tag is its unit kind, so the list holds the kinds of the ticked
            // buttons.
            unitList.add((UnitType.UnitKind) unit.getTag());
         }
      }
      allowedUnitsEditor.setUnits(unitList.toArray(new UnitType.UnitKind[unitList.size()]));
      // Spinner positions are one above player indices, so position 3 stores player 2.
      allowedUnitsEditor.setPlayerIndex(factionSpinner.getModel().getSelectedIndex() - 1);
   }

   @Override
   void buildContent() {
      int currentPlayerIndex = allowedUnitsEditor.getPlayerIndex();
      unitsLabel = app.createLabel(getString(404));
      factionSpinner = createPlayerMenu(factions);
      // The player menu positions are shifted by one from the player index.
      factionSpinner.getModel().select(currentPlayerIndex + 1);
      factionSpinner.getModel().addListener(new ModelObserver() {
         @Override
         public void onChanged(Object selection) {
            updateUnitButtons(factionSpinner.getModel().getSelectedIndex() - 1);
         }
      });

      addToContent(unitsLabel);
      addToContent(factionSpinner);

      // Add unit selection checkboxes.
      UnitRace faction = factions.getPlayerStats(currentPlayerIndex);
      List<UnitType.UnitKind> allowedUnits = Arrays.asList(allowedUnitsEditor.getUnits());
      // An action with no units yet starts with every listed unit ticked.
      boolean select = allowedUnits.size() == 0;
      UnitType[] allUnits = UnitType.getAll();
      for (UnitType unit : allUnits) {
         // Only include units belonging to selected faction.
         if (unit.race == faction) {
            IconTextButton unitButton = app.createLabelButton(this, unit.getName());
            Widget unitSprite = UnitSelectionScene.createUnitIcon(unit, currentPlayerIndex);
            // Icons start at half size and are added as a child of the button.
            unitSprite.scaleSize(0.5f, 0.5f);
            unitButton.addChild(unitSprite);
            ((ArrayList) unitSprites).add(unitSprite);
            
            unitButton.setSelected(select || allowedUnits.contains(unit.kind));
            unitButton.setTag(unit.kind);
            unitButton.policyWidth = SizeRule.FROM_PARENT;
            unitButtons.add(unitButton);
            addToContent(unitButton);
         }
      }

      // Center the content and limit its width to the screen.
      layout.setHorizontalAnchor(Alignment.CENTER);
      contentPanel.policyWidth = SizeRule.FROM_ITSELF;
      // The width is the smaller screen side times DialogScene.maxHeightRatio.
      contentPanel.widthProperty.set(Math.min(SceneManager.getScreenHeight(), SceneManager.getScreenWidth()) * DialogScene.maxHeightRatio);
      contentPanel.resetWidthPolicy();
   }

   @Override
   void syncFromModel() {
   }

   @Override
   void onRejected() {
      DialogScene.showMessage(1859);
   }

   @Override
   boolean isValid() {
      // Returns true as soon as one button is ticked, and false when there are no buttons at all.
      for (IconTextButton unit : unitButtons) {
         if (unit.isSelected()) {
            return true;
         }
      }
      return false;
   }
}
