/*
 * Sends a command with no payload through the network layer and routes the login answer back into
 * LoginScene2. sendRequest marks the command active and passes a callback to the network request
 * with the chosen LoginMethod. The callback ignores any answer that arrives once the command has
 * stopped waiting. Otherwise it runs handleResponse and then finishIfWaiting with the success
 * flag.
 */
package app.session;

import app.render.AppInstance;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.command.SimpleCommand;
import calnenix.CalneNixCanvas;
import calnenix.scene.dialog.DialogScene;

public class FriendsRequest extends SimpleCommand {
   
   private final LoginMethod mode;
   private final LoginScene2.LoginParams loginParams;
   
   public FriendsRequest(LoginMethod mode, LoginScene2.LoginParams loginParams) {
      super((byte) 78, null);
      this.mode = mode;
      this.loginParams = loginParams;
      sceneMode = 344;
   }

   /**
    * There are three outcomes. Offline mode always continues through loginWithMethod, whatever the
    * result. An online success passes the returned options to runLogin. An online failure reports
    * false to every callback in loginParams.
    */
   private void handleResponse(boolean wasSuccessful, String output, LoginOptions data) {
      if (mode == LoginMethod.Offline) {
         LoginScene2.loginWithMethod(loginParams, mode);
      } else if (wasSuccessful) {
         LoginScene2.runLogin(loginParams, data);
      } else {
         for (CommandListener callback : loginParams.callbacks) {
            callback.onResult(false);
         }
            
         // The dialog appears only when showOnStart is false. An empty output is replaced by two
         // text entries joined with a space.
         if (!loginParams.showOnStart) {
            output = CalneNixCanvas.isEmpty(output) ? getText(0) + ' ' + getText(452) : output;
            DialogScene.showMessage(output);
         }
      }
   }
   
   @Override
public boolean hasPayload() {
      // Returns false without reading a response, since the answer is handled by the callback
      // registered in sendRequest.
      return false;
   }
   
   @Override
protected void sendRequest() {
      markActive();
      AppInstance.get().getNetwork().request(mode, true, new LoginCallback() {
         @Override
         public void onResult(boolean wasSuccessful, String output, LoginOptions data) {
            // A late answer is dropped, so it neither restarts the login flow nor finishes the
            // command a second time.
            if (getState() != ServerCommand.State.ACTIVE_WAITING_FOR_RESPONSE)
               return;
            handleResponse(wasSuccessful, output, data);
            finishIfWaiting(wasSuccessful);
         }
      });
   }

}
