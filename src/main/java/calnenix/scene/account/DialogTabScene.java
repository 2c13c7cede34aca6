package calnenix.scene.account;

import app.widget.IconTextButton;

import app.layout.SizeRule;

import game.scene.SceneManager;

import calnenix.scene.dialog.DialogScene;

import update.Tickable;

import ui.widget.ChoiceGroup;
import ui.widget.TabBar;

public abstract class DialogTabScene extends DialogScene implements Tickable {

	protected ChoiceGroup tabContent;

	/**
	 * Content is limited to 75% of screen width and 90% of screen height, or to its own maximum if
	 * that is smaller.
	 */
	private void clampContentSize() {
		if (tabContent != null) {
			tabContent.widthProperty.setValue(Math.min(tabContent.getMaxWidth(), SceneManager.getScreenWidth() * 0.75f));
			tabContent.heightProperty.setValue(Math.min(tabContent.getMaxHeight(), SceneManager.getScreenHeight() * 0.9f));
		}
	}

	private void layoutContent() {
		clampContentSize();
	}

	/**
	 * The tab sizes itself and is handed to the subclass hook before being returned.
	 */
	protected TabBar createTab(IconTextButton button) {
		TabBar tab = new TabBar(this, button);
		tab.setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF);
		attachTab(tab);
		return tab;
	}

	protected abstract void attachTab(ChoiceGroup tab);

	@Override
	protected void onInit() {
		// The tabs hold their own buttons.
		showOkButton = false;
		super.onInit();
		// A single disabled tab button fills the row. The tab content becomes the panel's only
		// content.
		IconTextButton tabButton = app.createTabButton(this, -1, "");
		tabButton.enabledProperty.set(false);
		tabButton.layoutWeightX = 1;
		tabContent = createTab(tabButton);
		dialogPanel.getContent().addChild(tabContent);
	}

	@Override
	public void tick() {
		// Only the selected tab is ticked, when it takes ticks. This relies on onInit having set
		// tabContent.
		ChoiceGroup.Selectable last = tabContent.getSelected();
		if (last instanceof Tickable)
			((Tickable) last).tick();
	}

	@Override
	public void onShow() {
		layoutContent();
		super.onShow();
		// The selection change is deferred to the next pre-update and skipped if the dialog has
		// closed by then.
		SceneManager.addPreUpdateTask(new Runnable() {

			@Override
			public void run() {
				if (isShowing()) {
					if (tabContent != null) {
						tabContent.onSelectionChanged();
					}
				}
			}

		});
	}

}
