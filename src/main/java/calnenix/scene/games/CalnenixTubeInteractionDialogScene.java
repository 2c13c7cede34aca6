package calnenix.scene.games;

import events.ActionListener;

import input.InputEvent;

import layout.ColumnLayout;

import calnenix.game.ui.GameBrowser;
import calnenix.scene.dialog.DialogScene;

import ui.widget.Alignment;
import widgets.Panel;

/**
 * Dialog for choosing which featured Calnenix Tube game mode to browse.
 *
 * <p>
 * It shows buttons for several game categories and relays the chosen mode back to the game UI.
 * </p>
 *
 */
public class CalnenixTubeInteractionDialogScene extends DialogScene {

	/**
	 * Title is string 154; the buttons are added in layoutContent.
	 */
	public CalnenixTubeInteractionDialogScene() {
		super();

		this.title = this.getString(154);
	}

	/**
	 * Each button browses one category with both extra arguments -1, then closes the dialog.
	 */
	private Panel buildModeButtons() {
		final Panel panel = new Panel();

		panel.add(this.app.createSizedButton(this, "1 vs 1", new ActionListener() {
			@Override
			public void onClick(final InputEvent e, final Panel obj) {
				GameBrowser.browse(GameBrowser.Category.SOLO, -1, -1);
				CalnenixTubeInteractionDialogScene.this.close();
			}
		}));
		panel.add(this.app.createSizedButton(this, "2 vs 2", new ActionListener() {
			@Override
			public void onClick(final InputEvent e, final Panel obj) {
				GameBrowser.browse(GameBrowser.Category.TEAM_2V2, -1, -1);
				CalnenixTubeInteractionDialogScene.this.close();
			}
		}));
		panel.add(this.app.createLinkButton(this, "3 vs 3", new ActionListener() {
			@Override
			public void onClick(final InputEvent e, final Panel obj) {
				GameBrowser.browse(GameBrowser.Category.TEAM_3V3, -1, -1);
				CalnenixTubeInteractionDialogScene.this.close();
			}
		}));
		panel.add(this.app.createSizedButton(this, "4 vs 4", new ActionListener() {
			@Override
			public void onClick(final InputEvent e, final Panel obj) {
				GameBrowser.browse(GameBrowser.Category.TEAM_4V4, -1, -1);
				CalnenixTubeInteractionDialogScene.this.close();
			}
		}));

		panel.add(this.app.createSizedButton(this, "Editor's pick", new ActionListener() {
			@Override
			public void onClick(final InputEvent e, final Panel obj) {
				GameBrowser.browse(GameBrowser.Category.FEATURED_BY_MOD, -1, -1);
				CalnenixTubeInteractionDialogScene.this.close();
			}
		}));

		panel.add(this.app.createSizedButton(this, "Noteworthy", new ActionListener() {
			@Override
			public void onClick(final InputEvent e, final Panel obj) {
				GameBrowser.browse(GameBrowser.Category.FEATURED_BY_SERVER, -1, -1);
				CalnenixTubeInteractionDialogScene.this.close();
			}
		}));

		// The spacing is three quarters of a line height, so a 20-pixel line gives 15. Buttons are
		// centered and stretched to the widest one.
		panel.setLayout(new ColumnLayout(this.app.lineHeight * .75f)
				.setHorizontalAnchor(Alignment.CENTER)
				.setChildrenForcedToMaxWidth(true));

		return panel;
	}

	@Override
	protected void layoutContent() {
		super.layoutContent();

		// Added after the superclass layout so the content panel and its title label already
		// exist.
		this.contentPanel.getContent().add(this.buildModeButtons());
		this.contentPanel.getTitleLabel().setFont(this.app.fontWhite);
	}
}
