package calnenix.scene.account;

import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.widget.IconTextButton;
import ui.widget.ChoiceGroup;
import ui.widget.TabBar;
import ui.widget.Widget;

import calnenix.scene.BackgroundFullscreenScene;

/**
 * Full-screen scene whose page is chosen by a row of tabs under the frame's title. The tabs are
 * made once, on the first show, by buildTabs.
 */
public abstract class TabScene extends BackgroundFullscreenScene {

	/** The tab row and the selected tab's page. */
	protected ChoiceGroup choiceGroup;
	/** Column that holds the tab group inside the frame. */
	protected final Widget rootLayout;
	/** The frame and back button of the last show, which a return replaces. */
	private Widget shownFrame, shownBack;

	public TabScene() {
		rootLayout = new Widget(new VerticalStack());
		rootLayout.policyWidth = rootLayout.policyHeight = SizeRule.FROM_PARENT;
	}

	/** Adds the scene's tabs to the group. */
	protected abstract void buildTabs(ChoiceGroup tabs);

	/** Makes the tab group under the frame's title. */
	protected TabBar createTabBar(IconTextButton title) {
		return new TabBar(this, title);
	}

	public ChoiceGroup getTabGroup() {
		return choiceGroup;
	}

	/** The frame's title bar. */
	public IconTextButton getHeaderWidget() {
		return viewport.getPopup();
	}

	@Override
	public void onShow() {
		super.onShow();
		if (choiceGroup == null) {
			choiceGroup = createTabBar(viewport.getPopup());
			rootLayout.addChild(choiceGroup);
			buildTabs(choiceGroup);
		}
		rootLayout.removeFromParent();
		viewport.addChild(rootLayout);
		if (shownFrame != null) shownFrame.removeFromParent();
		if (shownBack != null) shownBack.removeFromParent();
		addLayer(0, shownFrame = viewport);
		IconTextButton back = createDefaultTransition();
		if ((shownBack = back) != null) {
			addLayer(2, back);
		}
	}
}
