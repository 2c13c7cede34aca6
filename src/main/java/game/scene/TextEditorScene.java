package game.scene;

import editor.TextEditor;

public class TextEditorScene extends OverlayScene {

   protected boolean editorOpened;
   private String text;
   private int keyboardType = 0;
   private int maxLength;
   private String title;
   private final TextEditor.Callback callback;


   public TextEditorScene(TextEditor.Callback callback) {
      this.callback = callback;
      this.clipEnabled = true;
   }

   private void showEditorIfReady() {
      // Waits until drawCount exceeds 2 so the overlay is drawn before the editor appears.
      // editorOpened stops the editor from opening again on later updates.
      if(this.drawCount > 2 && !this.editorOpened) {
         this.editorOpened = true;
         this.openEditor();
      }
   }

   private void openEditor() {
      SceneManager.getApp().getTextEditor().open(this.title, this.text, this.maxLength, this.keyboardType, new TextEditor.Callback() {
         @Override
         public void onResult(boolean cancelled, String result) {
            // The scene removes itself before the callback runs, whether the edit was cancelled or
            // confirmed.
            TextEditorScene.this.remove();
            if(!cancelled) {
               // Only confirmed text is trimmed. A cancelled result is passed on as given.
               result = TextEditorScene.this.trimToLength(result);
            }

            TextEditorScene.this.callback.onResult(cancelled, result);
         }
      });
   }

   private String trimToLength(String input) {
      String result = input;
      if(input != null) {
         // Truncates and then trims, and a maxLength of 0 or less means no limit. Example:
         // maxLength 5 and "  abcdef" give "  abc", then "abc".
         if(this.maxLength > 0 && input.length() > this.maxLength) {
            result = input.substring(0, this.maxLength);
         }

         result = result.trim();
      }

      return result;
   }

   @Override
   public void updateOverlay(int delta) {
      super.updateOverlay(delta);
      this.showEditorIfReady();
   }

   public void resetEditorOpened() {
      // Lets the next updateOverlay open the editor again.
      this.editorOpened = false;
   }

   public void setTitle(String title) {
      if(title == null) {
         title = "";
      }

      this.title = title;
   }

   public void setKeyboardType(int keyboardType) {
      this.keyboardType = keyboardType;
   }

   public void setMaxLength(int maxLength) {
      this.maxLength = maxLength;
   }

   public void setText(String text) {
      this.text = text;
   }
}
