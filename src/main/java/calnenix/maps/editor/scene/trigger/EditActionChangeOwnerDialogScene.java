package calnenix.maps.editor.scene.trigger;

import app.ai.Mission;
import app.widget.SelectionModel;
import app.widget.ModelObserver;
import app.widget.Spinner;

import game.rule.ActionChangeOwner;

/**
 * Dialog to choose the previous and the new owner of a change owner action.
 */
public class EditActionChangeOwnerDialogScene extends EditActionOrConstraintDialogScene {

   private Spinner toOwnerSpinner;
   private SelectionModel fromOwnerModel;
   private SelectionModel toOwnerModel;
   private Spinner         fromOwnerSpinner;
   private ActionChangeOwner ownerEditor;
   private Mission   playerSource;

   /**
    * @param ownerEditor the change owner action to edit.
    * @param playerSource the mission providing the players.
    */
   public EditActionChangeOwnerDialogScene(ActionChangeOwner ownerEditor, Mission playerSource) {
      super(1881, -1);
      this.ownerEditor = ownerEditor;
      this.playerSource = playerSource;
   }

   @Override
   void applyChanges() {
      // Subtract one as the player menu positions are shifted by one.
      ownerEditor.setFromOwner((short) (fromOwnerModel.getSelectedIndex() - 1));
      ownerEditor.setToOwner((short) (toOwnerModel.getSelectedIndex() - 1));
   }

   @Override
   void buildContent() {
      // Both menus are built from the same mission, so their positions refer to the same players.
      fromOwnerModel = (fromOwnerSpinner = createPlayerMenu(playerSource)).getModel();
      toOwnerModel = (toOwnerSpinner = createPlayerMenu(playerSource)).getModel();

      // If both spinners show the same player, the other spinner moves one position forward so the
      // two owners differ.
      fromOwnerSpinner.getModel().addListener(new ModelObserver() {
         @Override
         public void onChanged(Object selection) {
            // Make sure to select different players.
            if (fromOwnerModel.getSelectedIndex() == toOwnerModel.getSelectedIndex()) {
               toOwnerModel.next();
            }
         }
      });
      toOwnerSpinner.getModel().addListener(new ModelObserver() {
         @Override
         public void onChanged(Object selection) {
            // Make sure to select different players.
            if (fromOwnerModel.getSelectedIndex() == toOwnerModel.getSelectedIndex()) {
               fromOwnerModel.next();
            }
         }
      });

      addToContent(app.createLabel(app.getLocalizedText(1882)));
      addToContent(fromOwnerSpinner);
      addToContent(app.createLabel(app.getLocalizedText(1883)));
      addToContent(toOwnerSpinner);
   }

   @Override
   void syncFromModel() {
      // Add one to match the player menu positions.
      fromOwnerModel.select(ownerEditor.getFromOwner() + 1);
      toOwnerModel.select(ownerEditor.getToOwner() + 1);
   }
}
