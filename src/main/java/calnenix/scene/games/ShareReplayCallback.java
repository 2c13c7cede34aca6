/*
 * Handles the server's answer to the flag change sent from the share confirmation dialog.
 */
package calnenix.scene.games;

import app.command.CommandListener;

import calnenix.game.ui.Toast;

class ShareReplayCallback
        implements CommandListener {
    final ShareReplayConfirmListener listener;

    ShareReplayCallback(ShareReplayConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(boolean result) {
        if (!result) {
            return;
        }
        // Success marks the logged player ready and, when shareOnConfirm is set, copies the replay
        // link and shows toast 1294; failure changes nothing.
        this.listener.owner.game.getLoggedPlayer().ready = true;
        if (this.listener.shareOnConfirm) {
            this.listener.owner.shareReplay();
            Toast.show(this.listener.owner.getString(1294));
        }
    }
}
