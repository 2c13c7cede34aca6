/*
 * Keeps a paged ranking list that holds two sentinel items, which are not data rows: nextItem is
 * appended while more pages remain, and prevItem replaces it after a failed load. loadNextPage
 * asks the subclass's loadPage for page pageOffset + 1. On success the subclass passes the rows to
 * onPageLoaded, which strips both sentinels, merges the new rows by rowKey and re-appends nextItem
 * unless the last page is reached. reset returns the list to the state before the first page.
 */
package ranking;

import app.command.CommandListener;
import app.command.ServerCommand;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.util2.CharMap;
import app.widget.IconTextButton;
import app.widget.SelectableListModel;

import scene.LabelActor;

import game.scene.Scene;
import game.scene.SceneManager;

import ui.widget.Widget;

import java.util.ArrayList;

import calnenix.scene.dialog.DialogScene;
import calnenix.scene.list.CalneNixScene;

public abstract class AbstractRankingScene<T> extends CalneNixScene {

    /**
     * Index of the last page merged. The value -1 means none yet, so the next load asks for page
     * 0.
     */
    protected int pageOffset;

    /**
     * Limit compared with pageOffset + 1 to detect the last page. It stays Integer.MAX_VALUE until
     * a reply sets it.
     */
    protected int totalCount;

    protected SelectableListModel<T> itemList;

    /**
     * The sentinels are recognised by reference, never by equals, which is why the constructor
     * rejects one shared instance.
     */
    protected final T nextItem, prevItem;


    public AbstractRankingScene(T nextItem, T prevItem) {
        // Runs while itemList is still null, so only pageOffset and totalCount are reset here.
        reset();
        // Equal references, including both being null, throw NullPointerException before the
        // fields are assigned.
        if (nextItem == prevItem) {
            throw new NullPointerException("Must use different instances");
        }
        this.nextItem = nextItem;
        this.prevItem = prevItem;
    }

    /**
     * Only rows already in the list go into the key map. An incoming row is dropped when its
     * rowKey is already present, but two incoming rows with the same key are both appended.
     * onPageLoaded removes the sentinels before calling this, so they never enter the map.
     */
    private void mergeItems(ArrayList<T> games) {
        final CharMap<T> gmap = new CharMap<T>(itemList.items.size() * 2);
        for (int i = 0; i < itemList.items.size(); ++i) {
            T game = itemList.items.get(i);
            gmap.put(rowKey(game), game);
        }
        for (int i = 0; i < games.size(); ++i) {
            final T game = games.get(i);
            if (!gmap.containsKey(rowKey(game))) {
                itemList.items.add(game);
            }
        }
    }

    private boolean isLastPage() {
        // With pageOffset 2 and totalCount 3, 2 + 1 >= 3, so no further page is requested.
        return pageOffset + 1 >= totalCount;
    }

    /**
     * Runs after a failed load. Both sentinels are removed first, so the list ends with exactly
     * one prevItem, which the subclass can show as a retry button.
     */
    private void replaceNextWithPrev() {
        if (itemList != null) {
            itemList.items.remove(nextItem);
            itemList.items.remove(prevItem);
            itemList.items.add(prevItem);
            refreshLayout();
        }
    }

    protected void addNextItem() {
        if (!isLastPage()) {
            itemList.items.add(nextItem);
        }
    }

    protected IconTextButton createLoadButton(Scene parentScene) {
        final IconTextButton w = gameData.createButton(parentScene, -1, getText(279), new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                loadNextPage();
            }

        });
        w.padding.set(gameData.buttonPadding, 0, gameData.buttonPadding, 0);
        w.heightProperty.setMinimum(w.padding.getVertical());
        return w;
    }

    protected LabelActor createTitleBar() {
        final LabelActor w = gameData.createLoadingLabel();
        w.padding.set(gameData.buttonPadding, 0, gameData.buttonPadding, 0);
        w.needsRelayout = false;
        w.heightProperty.setMinimum(w.padding.getVertical());
        return w;
    }

    protected void loadNextPage() {
        if (!isLastPage()) {
            // ServerCommand.isActive, keyed by pageCount(), skips the request while one is already
            // running, and no request starts unless the scene is running.
            if (!ServerCommand.isActive(pageCount()) && getScene() != null && getScene().isRunning()) {
                loadPage(pageOffset + 1, new CommandListener() {

                    @Override
                    public void onResult(boolean success) {
                        if (!success) {
                            replaceNextWithPrev();
                        }
                    }

                });
            }
        }
    }

    protected abstract int rowKey(T item);

    protected void reset() {
        // After a reset the list holds only nextItem, because a totalCount of Integer.MAX_VALUE
        // makes isLastPage false.
        pageOffset = -1;
        totalCount = Integer.MAX_VALUE;
        if (itemList != null) {
            itemList.items.clear();
            addNextItem();
            refreshLayout();
        }
    }

    protected abstract void loadPage(int pageOffset, CommandListener listener);

    protected void onPageLoaded(int pageNumber, int totalCount, ArrayList<T> values) {
        this.pageOffset = pageNumber;
        this.totalCount = totalCount;
        itemList.items.remove(nextItem);
        itemList.items.remove(prevItem);
        // An empty page with totalCount 0 shows a message dialog instead of merging. It leaves the
        // list without a nextItem row, so no further load is started from the list.
        if (values.size() == 0 && totalCount == 0) {
            SceneManager.show(DialogScene.createMessage(912));
        } else {
            mergeItems(values);
            if (!isLastPage()) {
                itemList.items.add(nextItem);
            }
        }
        refreshLayout();
    }

    protected abstract int pageCount();

}
