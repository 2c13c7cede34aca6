/*
 * Edits an objective on a CameraPan action. syncFromModel fills a title field and a wrapped
 * description field from it. isValid accepts only a title that is not blank after trimming, and
 * onRejected shows a message otherwise. applyChanges writes both trimmed texts back with
 * addObjective.
 */
package calnenix.maps.editor.scene.trigger;

import game.rule.CameraPan;

import app.widget.TextConsumer;
import app.widget.WrappedTextLabel;

import game.scene.SceneManager;
import tbs.scene.sprite.gui.TextEditableSprite;

import calnenix.maps.editor.sprite.trigger.TextWrappedEditableSprite;
import calnenix.scene.dialog.DialogScene;

/**
 * Dialog to edit the title and description of an objective action.
 */
public class EditActionAddObjectiveDialogScene extends EditActionOrConstraintDialogScene {

   private TextEditableSprite         titleField;
   private TextWrappedEditableSprite  descriptionField;
   private WrappedTextLabel           titleLabel;
   private WrappedTextLabel           descriptionLabel;
   private CameraPan objectiveEditor;

   /**
    * @param objectiveEditor the objective action to edit.
    */
   public EditActionAddObjectiveDialogScene(CameraPan objectiveEditor) {
      super(519, -1);
      this.objectiveEditor = objectiveEditor;
   }

   @Override
   void applyChanges() {
      objectiveEditor.addObjective(titleField.getInputText().trim(), descriptionField.getText().trim());
   }

   @Override
   void buildContent() {
      titleLabel = app.createLabel("Title");
      descriptionLabel = app.createLabel("Description");
      titleField = app.createTextField();
      titleField.setupInput("Title", 32);
      titleField.setInputListener(new TextConsumer() {
         @Override
         public void accept(String text) {
            // After each input, the cursor moves to the end of the new text.
            titleField.setCursorPosition(text.length());
         }
      });

      descriptionField = new TextWrappedEditableSprite(app);
      descriptionField.editText("Description", 128);
      // The width is 90% of the smaller screen side, so a 1280 x 720 screen gives 0.9 x 720 = 648.
      descriptionField.widthProperty.set(Math.min(SceneManager.getScreenHeight(), SceneManager.getScreenWidth()) * 0.9F);

      addToContent(titleLabel);
      addToContent(titleField);
      addToContent(descriptionLabel);
      addToContent(descriptionField);
   }

   @Override
   void syncFromModel() {
      titleField.setInputText(objectiveEditor.getTitle());
      descriptionField.setText(objectiveEditor.getContent());
   }

   @Override
   void onRejected() {
      DialogScene.showMessage("The title cannot be blank!");
   }

   @Override
   boolean isValid() {
      // A title of only whitespace counts as blank: "  " trims to length 0 and is rejected.
      return titleField.getInputText().trim().length() > 0;
   }
}
