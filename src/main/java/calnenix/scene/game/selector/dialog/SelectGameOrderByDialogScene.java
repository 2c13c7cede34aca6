/*
 * A menu dialog that lists every GameSort except NONE as a button. Picking one closes the dialog
 * and then passes that sort to the listener, when one was given. The button matching the current
 * settings.sort becomes the preferred focus node.
 */
package calnenix.scene.game.selector.dialog;

import app.widget.IconTextButton;
import app.widget.ModelObserver;

import app.input.ClickListener;

import app.pointer.PointerInputEvent;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.games.OpenGameSettings;
import calnenix.scene.games.OpenGameSettings.GameSort;
import calnenix.scene.menu.support.MenuDialogScene;

public class SelectGameOrderByDialogScene extends MenuDialogScene {

	private final OpenGameSettings settings;
	/**
	 * Stays null when no listed sort equals settings.sort, for example when it is NONE, and
	 * getPreferredNode then returns null.
	 */
	private IconTextButton selectedButton;

	public SelectGameOrderByDialogScene(final OpenGameSettings settings,
	                                    final ModelObserver<GameSort> listener) {
		this.settings = settings;
		this.compactButtons = true;
		this.anchor = Alignment.MIN;
		layout.gapY = app.halfLineHeight;
		title = getString(154);
		for (GameSort sort : GameSort.VALUES) {
			if (sort == GameSort.NONE)
				continue;
			IconTextButton button = addIconButton(-1, getString(sort.spriteIndex), new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget source) {
					// The dialog closes before the listener runs, so the listener can open another
					// scene.
					close();
					if (listener != null) {
						listener.onChanged(sort);
					}
				}
			});
			if (sort == settings.sort) {
				selectedButton = button;
			}
		}
	}

	@Override
	public Widget getPreferredNode() {
		return selectedButton;
	}

}
