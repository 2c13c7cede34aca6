package calnenix.maps.editor.scene;

import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.Spinner;
import app.widget.WrappedTextLabel;

import ui.widget.Widget;

import calnenix.scene.menu.support.MenuDialogScene;

/**
 * Dialog to pick the mission map loaded by the developer map options.
 */
public class SelectMissionMapDialog extends MenuDialogScene {
   /**
    * The spinner containing the mission list.
    */
   private Spinner           missionSpinner;
   /**
    * The button to confirm the selected mission.
    */
   private IconTextButton    confirmButton;
   /**
    * The editor map dialog used to load the mission.
    */
   private final DeveloperMapOptionsDialog developerOptionsDialog;

   /**
    * The dialog cannot be cancelled, so it only closes through the confirm button.
    */
   SelectMissionMapDialog(DeveloperMapOptionsDialog developerOptionsDialog) {
      this.developerOptionsDialog = developerOptionsDialog;
      title = app.getText(1217);
      setCancelable(false);
   }

   @Override
   public void onInit() {
      super.onInit();

      // Add a spinner for selecting the mission map.
      missionSpinner = app.createSpinner(this);
      missionSpinner.setChangeListener(new WrappedTextLabel(app.defaultFont, getString(516)));
      // Spinner positions run from 1 to 30 in steps of 1.
      missionSpinner.setRange(1, 30, 1);
      missionSpinner.getModel().addListener(new ModelObserver() {
         @Override
         public void onChanged(Object selection) {
            // Spinner positions are one based and mission indexes zero based, so position 1 loads
            // mission 0.
            developerOptionsDialog.loadMission(missionSpinner.getModel().getSelectedIndex() - 1);
         }
      });

      // Add the button closing the dialog.
      confirmButton = app.createSizedButton(this, getString(614), new ClickListener() {
         @Override
         public void onClick(PointerInputEvent evt, Widget sprite) {
            SelectMissionMapDialog.this.close();
         }
      });

      dialogPanel.getContent().addChild(missionSpinner);
      dialogPanel.getContent().addChild(confirmButton);

      // Loads mission 0 as soon as the dialog opens, before the spinner is ever changed.
      developerOptionsDialog.loadMission(0);
   }

}
