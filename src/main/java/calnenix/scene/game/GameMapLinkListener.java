/*
 * Click handler that starts a LoadGameRequest for the game's nextMapId. It attaches a
 * GameLinkConfirmCallback that gets this listener, so the callback can reach the game and the
 * scene it removes.
 */
package calnenix.scene.game;

import app.input.ClickListener;
import app.request2.LoadGameRequest;
import app.pointer.PointerInputEvent;
import ui.widget.Widget;

class GameMapLinkListener implements ClickListener {
    final GameResultScene scene;
    final GameResultScene resultScene;

    GameMapLinkListener(GameResultScene s, GameResultScene r) {
        this.scene = s;
        this.resultScene = r;
    }

    @Override
    public void onClick(PointerInputEvent event, Widget target) {

        final LoadGameRequest request = new LoadGameRequest(scene.game.nextMapId);
        request.addListener(new GameLinkConfirmCallback(this, request));
        request.start();        
    }
}
