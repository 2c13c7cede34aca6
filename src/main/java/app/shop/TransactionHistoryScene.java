/*
 * Lists the player's transactions in a scrolling view, showing a loading panel until the data
 * arrives. On the first updateFrame after loaded4 is cleared, loadTransactions sends a
 * GiftListRequest; on success, showTransactions swaps in the TransactionList or an empty-state
 * message. On failure, an error dialog is shown and the loading panel stays. refresh and
 * onRemovedFromScene clear loaded4, so the next frame loads again.
 */
package app.shop;

import app.command.CommandListener;
import app.layout.SizeRule;
import app.request.GiftListRequest;
import app.shop2.Transaction;
import app.ui3.LoadingScreen;
import app.ui3.UiFactory;
import game.scene.Scene;
import ui.ScrollViewport;
import ui.widget.ChoiceGroup;
import calnenix.CalneNixCanvas;
import calnenix.scene.dialog.DialogScene;

import java.util.ArrayList;

public class TransactionHistoryScene
        extends ScrollViewport
        implements ChoiceGroup.Selectable {

    private final UiFactory app = UiFactory.getInstance2();
    private final CalneNixCanvas canvas = app.canvas;

    /**
     * Created once and reused; showTransactions only gives it a new list.
     */
    private final TransactionList transactionList;
    private final LoadingScreen loadingPanel;
    /**
     * Per-instance flag that limits loading to one request per cycle until refresh or removal
     * clears it.
     */
    private boolean loaded4;


    public TransactionHistoryScene(Scene editorScene) {
        policyWidth = SizeRule.FROM_PARENT;

        transactionList = new TransactionList();
        loadingPanel = new LoadingScreen(editorScene);
        addChild(loadingPanel);

        app.applyStyle(this);
    }


    /**
     * Removes whatever was shown before. An empty list shows the loading panel with two messages,
     * no spinner and no retry, instead of an empty table.
     */
    private void showTransactions(ArrayList<Transaction> list) {
        detachAllChildren();

        if (list.size() > 0) {
            transactionList.setTransactions(list);
            addChild(transactionList);
        } else {
            loadingPanel.hideRetry();
            loadingPanel.setSpinnerVisible(false);
            loadingPanel.setText(app.getMessageText(1184)
                    + "\n\n" + app.getMessageText(1193));
            addChild(loadingPanel);
        }
        
        layoutIfNeeded();
    }


    /** The list reloads on the next frame. */
    public void refresh() {
        loaded4 = false;
    }

    public void loadTransactions() {
        final GiftListRequest request = new GiftListRequest();
        request.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    showTransactions(request.gifts);
                } else {
                    DialogScene.showMessage(452);
                }
            }
        });
        request.execute();
    }


    @Override
    public void onRemovedFromScene() {
        loaded4 = false;
    }


    @Override
    public void setActive(Scene scene, boolean isActive) {
    }

    @Override
    public void updateFrame(int delta) {
        super.updateFrame(delta);
        // Set before the request, so frames rendered while it is pending do not send another.
        if (!loaded4) {
            loaded4 = true;
            loadTransactions();
        }
    }
}
