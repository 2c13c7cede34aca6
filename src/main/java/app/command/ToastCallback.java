/*
 * Listener that, on success, removes the given scene if one was passed and shows a toast with the
 * message looked up by id; failures do nothing.
 */
package app.command;

import app.ui3.UiFactory;

import game.scene.Scene;

import calnenix.game.ui.Toast;

public class ToastCallback implements CommandListener{

	private final Scene scene;
	private final int messageId;

	public ToastCallback(Scene invoker, int messageId){
		this.scene=invoker;
		this.messageId=messageId;
	}

	@Override
	public void onResult(boolean success){
		if(success){
			if(scene != null){
				scene.remove();
			}
			Toast.show(UiFactory.getInstance2().getMessageText(messageId));
		}
	}

}
