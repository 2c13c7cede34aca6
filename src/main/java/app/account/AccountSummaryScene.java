package app.account;

import app.layout.SizeRule;
import app.layout.VerticalStack;

import app.ui3.UiFactory;

import app.widget.NumberListModel;
import app.widget.NumberRangeModel;
import app.widget.Spinner;

import game.scene.Scene;

import ui.widget.Widget;

import calnenix.CalneNixCanvas;

public class AccountSummaryScene extends Widget {

	public Spinner headerPanel;
	public NumberListModel headerSprite;
	public Spinner footerPanel;
	public NumberRangeModel footerSprite;

	private final Scene parentContainer;
	private boolean showHeader;
	private boolean showFooter;
	private final UiFactory theme;
	private final CalneNixCanvas canvas;

	public AccountSummaryScene(final Scene parentContainer) {
		this(parentContainer, true, true);
	}

	/**
	 * Both spinners are always created, even for hidden sections, so the four public fields are
	 * never left unset.
	 */
	private void buildLayout() {
		final float lineHeight = this.theme.lineHeight;

		// Layout container for vertical stacking
		setLayout(new VerticalStack().setChildrenForcedToMaxWidth(false));
		this.policyWidth = SizeRule.FROM_PARENT;

		// Build header spinner
		this.headerPanel = this.theme.createLanguageSpinner(this.parentContainer);
		// The cast requires the language spinner to use a NumberListModel. Any other model throws
		// ClassCastException.
		this.headerSprite = (NumberListModel) this.headerPanel.getModel();

		// Build footer spinner
		this.footerPanel = this.theme.createLoggedPlayerSpinner(this.parentContainer);
		this.footerSprite = (NumberRangeModel) this.footerPanel.getModel();

		// Assemble sections in order: header then footer
		if (this.showHeader) {
			// The header's change-listener widget is placed above the spinner itself.
			addChild(this.headerPanel.getChangeListener());
			addChild(this.headerPanel);
			addChild(this.theme.createBlueLabel(getLocalizedText(675)));
			// The spacer appears only when both sections are shown, so a lone section gets no gap.
			if (this.showFooter) {
				addVerticalSpacer(lineHeight);
			}
		}
		if (this.showFooter) {
			addChild(this.theme.createLabel(this.theme.getLocalizedText(152)));
			addChild(this.footerPanel);
		}
	}

	/**
	 * Retrieves a localized text string by its resource ID.
	 *
	 * @param resourceId the text resource ID
	 * @return the localized string
	 */
	private String getLocalizedText(final int resourceId) {
		return this.canvas.getText(resourceId);
	}

	/**
	 * Creates an account summary scene.
	 *
	 * @param parentScene the parent scene for opening sub-scenes
	 * @param showHeader if true, shows the header section
	 * @param showFooter if true, shows the footer section
	 */
	public AccountSummaryScene(final Scene parentScene, final boolean showHeader, final boolean showFooter) {
		this.parentContainer = parentScene;
		this.showHeader = showHeader;
		this.showFooter = showFooter;
		this.theme = UiFactory.getInstance2();
		this.canvas = this.theme.canvas;
		// Runs last because it reads theme and canvas, which are assigned above.
		buildLayout();
	}
}
