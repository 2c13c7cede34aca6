package calnenix.maps.editor.scene;

import app.battle.UnitRace;
import app.battle.UnitType;
import app.input.ClickListener;
import app.layout.ColumnGridLayout;
import app.pointer.PointerInputEvent;
import app.ui2.UnitSelectionScene;
import app.widget.Button;

import java.util.ArrayList;
import java.util.List;

import ui.widget.Widget;

import calnenix.scene.dialog.DialogScene;

/**
 * Dialog listing unit types to choose from.
 */
public class UnitSelectorDialogScene extends DialogScene {

   private final List<UnitType> unitTypes;
   private final int            unitIconSize;

   public UnitSelectorDialogScene(List<UnitType> unitTypes, int unitIconSize) {
      this.unitTypes = unitTypes;
      this.unitIconSize = unitIconSize;
      title = app.getText(154);
      setCancelable(false);
   }

   /**
    * Builds the panel holding one button per unit type.
    * 
    * @return the unit panel.
    */
   private Widget buildUnitPanel() {
      Widget content = new Widget();
      // Add the unit buttons.
      for (final UnitType unitType : unitTypes) {
         // Each button is built for the dialog's fixed icon size.
         Button selectionButton = UnitSelectionScene.createUnitButton(this, 160, unitIconSize, unitType);
         selectionButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent evt, Widget sprite) {
               onUnitSelected(unitType);
               close();
            }
         });
         content.addChild(selectionButton);
      }

      // Custom layout to avoid expanding the buttons vertically.
      int length = (int) Math.sqrt(unitTypes.size());
      int columns = length * length < unitTypes.size() ? length + 1 : length;
      content.setLayout(new ColumnGridLayout(columns, 0, app.spaceWidth, app.smallPadding) {
         @Override
         public boolean forcesChildHeight(Widget widget, int line, int column) {
            // The buttons keep their own height.
            return false;
         }
      });
      return content;
   }

   @Override
   protected void onInit() {
      super.onInit();

      // Build the content of the dialog.
      Widget panel = buildUnitPanel();
      dialogPanel.getContent().addChild(panel);
   }

   /**
    * Build a race based unit selector.
    * 
    * @param race
    * @param unitIconSize
    */
   public UnitSelectorDialogScene(UnitRace race, int unitIconSize) {
      unitTypes = new ArrayList<UnitType>();
      this.unitIconSize = unitIconSize;
      title = app.getText(154);

      // Get all the unit types for the specified unit race.
      UnitType[] units = UnitType.getAll();
      for (UnitType type : units) {
         if (type.race == race) {
            unitTypes.add(type);
         }
      }
   }

   /**
    * It is executed when the user selects a unit.
    * 
    * @param unitType the selected unit type.
    */
   public void onUnitSelected(UnitType unitType) {
      // Subclasses must override this; the base version throws, so a click only reaches close()
      // when it is overridden.
      throw new NullPointerException();
   }
}
