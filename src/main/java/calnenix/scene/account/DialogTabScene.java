/*
 * Abstract dialog that replaces the base panel's content with a single tab, whose content group is
 * capped at 75% of screen width and 90% of screen height on show. Subclasses fill the tab in
 * attachTab, and tick is forwarded to the tab's selected item.
 */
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
	 * Example: on a 1280-wide screen the width becomes at most 960, even if the group allows more.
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

	protected TabBar createTab(IconTextButton button) {
		TabBar tab = new TabBar(this, button);
		tab.setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF);
		attachTab(tab);
		return tab;
	}

	protected abstract void attachTab(ChoiceGroup tab);

	@Override
	protected void buildDialog() {
		super.buildDialog();
		IconTextButton tabButton = factory.createTabButton(this, -1, "");
		tabButton.enabledProperty.set(false);
		tabButton.layoutWeightX = 1;
		// createTab calls attachTab before returning, so subclass content exists before the panel
		// is cleared and given the tab's container.
		tabContent = createTab(tabButton);
		panel.clear();
		panel.detachAllChildren();
		panel.setTitleSprite(factory.guiSheet.getSprite(50));
		panel.setContainer(tabContent.getContainer());
		panel.addChild(tabContent);
	}

	@Override
	public void tick() {
		Tickable last = tabContent.getSelected();
		if (last != null)
			last.tick();
	}

	@Override
	public void onShow() {
		// The base dialog builds the tab on its first show, so the content is sized after it.
		super.onShow();
		layoutContent();
		SceneManager.addPreUpdateTask(new Runnable() {

			@Override
			public void run() {
				// Runs in the next pre-update pass and is skipped if the dialog was hidden in the
				// meantime.
				if (dialog.isShowing()) {
					if (tabContent != null) {
						tabContent.onSelectionChanged();
					}
				}
			}

		});
	}

}
