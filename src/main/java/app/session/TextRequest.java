/*
 * Sends either a search query or a message; the choice is fixed at construction by whether the
 * query is non-empty. createWithName and createWithMessage execute the command only for non-empty
 * input, and otherwise show an error text. The payload holds the query as a single child, or a
 * flag of 1 followed by the message. On response, hasPayload shows a confirmation dialog whose
 * text depends on the mode.
 */
package app.session;

import app.command.ServerCommand;
import protocol.Request;
import protocol.RequestNode;
import calnenix.CalneNixCanvas;
import calnenix.scene.dialog.DialogScene;

/** Sends either a search query or a message to the server. */
public class TextRequest extends ServerCommand {
   
   private final boolean hasText;
   private final String primaryText;
   private final String fallbackText;

   public TextRequest(String query, String message) {
      super((byte) 34);
      
      // createWithMessage passes a null query, so hasText is false and the message branch is used
      // in both the payload and the dialog texts.
      this.hasText = CalneNixCanvas.isNotEmpty(query);
      sceneMode = hasText ? 353 : 355;
      this.primaryText = query;
      this.fallbackText = message;
   }

   public static void createWithName(String query) {
      // The request is built even for empty input, because its getText supplies the error message.
      ServerCommand request = new TextRequest(query, null);

      if (CalneNixCanvas.isNotEmpty(query))
         request.execute();
      else
         DialogScene.showMessage(request.getText(77));
   }

   public static void createWithMessage(String message) {
      
      ServerCommand request = new TextRequest(null, message);

      if (CalneNixCanvas.isNotEmpty(message))
         request.execute();
      else
         DialogScene.showMessage(request.getText(80));
   }

   @Override
protected Request buildRequestPayload() {
      Request request = buildRequest(commandType);
      RequestNode root = addRootNode(request);
      if (hasText)
         addStringChild(root, (short) 20, primaryText);
      else {
         // The flag child with value 1 always precedes the message text.
         addIntChild(root, (short) 14, 1);
         addStringChild(root, (short) 190, fallbackText);
      }
      return request;
   }

   @Override
public boolean hasPayload() {
      String title, message;

      if (hasText)
         message = getText(354);
      else
         message = getText(356);

      title = getText(613);

      showDialog(title, message);
      
      // The response body is never read; any answer counts as accepted.
      return true;
   }

}
