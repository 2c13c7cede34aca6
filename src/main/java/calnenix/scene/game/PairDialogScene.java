/*
 * Shows a dialog with a two-column table of label and value entries inside a scroll viewport. When
 * showTitle is set, a text block and the logged player's board panel sit above the table. Callers
 * queue rows with addTextEntry, addKeyEntry or addPanelEntry, and extra widgets with addPanel,
 * before onInit runs, because onInit builds everything from those lists in one pass. onInit sets
 * the content width to two thirds of the smaller screen side, fills the vertical stack created by
 * initWithTitle, and puts it in a scroll viewport inside the dialog frame.
 */
package calnenix.scene.game;

import app.chat2.BoardView;

import app.layout.ChatEntry;
import app.layout.ColumnGridLayout;
import app.layout.GridLayout;
import app.layout.VerticalStack;

import app.render.GameApplication;
import app.render.Graphics;

import app.seats.TextBuilder;

import app.widget.BaseTextWidget;
import app.widget.BitmapLabel;

import scene.LabelActor;

import game.scene.SceneManager;

import ui.ScrollViewport;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.dialog.DialogScene;

import java.util.ArrayList;

public class PairDialogScene extends DialogScene {

	public boolean showTitle = true;
	public ArrayList<ChatEntry> entries = new ArrayList<ChatEntry>();
	/**
	 * When true, labels added from then on are passed through TextBuilder.wrapDouble; entries
	 * added before it was set keep their plain text.
	 */
	public boolean translate;
	private ArrayList<Widget> extraPanels = new ArrayList<Widget>();
	private Widget contentPanel;
	public float horizontalPadding;
	public float verticalPadding;
	/**
	 * Set in onInit just before buildContentPanel, and buildEntriesPanel reads it, so it stays
	 * zero until onInit has run.
	 */
	private int contentWidth;

	public PairDialogScene() {
		initWithTitle(app.getString(112));
	}

	public PairDialogScene(String title) {
		initWithTitle(title);
	}

	/**
	 * Appends children to the contentPanel made by initWithTitle rather than creating a new
	 * widget, so initWithTitle must have run first.
	 */
	private Widget buildContentPanel(int maxWidth) {
		Widget panel = contentPanel;
		panel.setPaddingSides(app.halfLineHeight, 0, app.halfLineHeight, 0);
		if (showTitle) {
			Widget titleLabel = app.createTextBlock("\n" + getString(882));
			titleLabel.widthProperty.setFloat(maxWidth);
			panel.addChild(titleLabel);
			panel.addChild(createPlayerPanel());
			panel.addVerticalSpacer(app.lineHeight * 2);
		}
		String title = getTitle();
		// The base getTitle returns an empty string, so a title label only appears when a subclass
		// overrides it.
		if (title.length() > 0) {
			panel.addChild(new BitmapLabel(app.baseFont, title, maxWidth));
		}
		panel.addVerticalSpacer(app.lineHeight);
		panel.addChild(buildEntriesPanel());
		for (Widget extra : extraPanels) {
			panel.addChild(extra);
		}
		return panel;
	}

	/**
	 * Builds a non-interactive board view for the logged player. Its icon label is scaled to
	 * double size, drawn at a fixed offset after the board itself, and advanced on the board's
	 * frame updates.
	 */
	private BoardView createPlayerPanel() {
		final LabelActor label = new LabelActor(app.iconSheet.getIcon(1));
		label.needsRelayout = true;
		label.widthProperty.setFloat(label.widthProperty.getFloatValue() * 2);
		label.heightProperty.setFloat(label.heightProperty.getFloatValue() * 2);

		BoardView panel = new BoardView() {
			@Override
			protected void drawSelf(Graphics g, float offsetX, float offsetY) {
				super.drawSelf(g, offsetX, offsetY);
				// icon drawn at a fixed offset over the player panel
				label.drawLabel(g, offsetX + 180.0F, offsetY + 140.0F);
			}

			@Override
			public void updateFrame(int flags) {
				super.updateFrame(flags);
				// Without this forwarding the icon label would receive no frame updates, because
				// it is only drawn through the board's drawSelf and is not a child widget.
				label.updateFrame(flags);
			}
		};
		panel.setInteractive(false);
		panel.setPlayer(canvas.loggedPlayer);
		panel.getLayout().setHorizontalAnchor(Alignment.CENTER);
		return panel;
	}

	public void addKeyEntry(char text, String translation) {
		// Concatenating with an empty string turns the char into a one-character string.
		addTextEntry(text + "", translation);
	}

	public void addTextEntry(String text, String translation) {
		// Strips exactly one trailing period, so "Attack." becomes "Attack" and "..." becomes
		// "..". A null translation throws NullPointerException here.
		if (translation.endsWith(".")) {
			translation = translation.substring(0, translation.length() - 1);
		}
		if (translate) {
			text = TextBuilder.wrapDouble(text);
		}
		entries.add(new ChatEntry(text, translation));
	}

	/**
	 * The value widget goes into the second column unchanged and is not resized to the value
	 * column width.
	 */
	public void addPanelEntry(String text, Widget value) {
		if (translate) {
			text = TextBuilder.wrapDouble(text);
		}
		entries.add(new ChatEntry(text, value));
	}

	public void addPanel(Widget panel) {
		extraPanels.add(panel);
	}

	protected Widget buildEntriesPanel() {
		Widget entriesPanel = new Widget();
		float keyWidth = 0;
		for (ChatEntry e : entries) {
			// The key column is as wide as the widest label in baseFont. Labels already wrapped by
			// wrapDouble are measured in their wrapped form.
			keyWidth = Math.max(keyWidth, app.baseFont.getTextWidth(e.label));
		}
		// The value column gets what is left of the row. For example, contentWidth 480, widest key
		// 120 and spaceWidth 8 leave 352.
		float valueWidth = contentWidth - keyWidth - app.spaceWidth;
		for (ChatEntry e : entries) {
			BaseTextWidget keyLabel = app.createTextWithWidth(e.label, keyWidth);
			keyLabel.setJustify(Alignment.CENTER);
			entriesPanel.addChild(keyLabel);
			Object value = e.value;
			if (value instanceof Widget) {
				entriesPanel.addChild((Widget) value);
			} else {
				// Any non-widget value is shown as its toString text, wrapped to the value column
				// width.
				entriesPanel.addChild(app.createTextWithWidth(value.toString(), valueWidth));
			}
		}
		// Two columns using the dialog's padding as gaps. Keys are centred, values sit at the
		// minimum edge, and forcing child height makes every cell fill its row.
		GridLayout layout = new ColumnGridLayout(2, 0, horizontalPadding, verticalPadding) {
			@Override
			public Alignment getCellHorizontalAnchor(Widget child, int column, int row) {
				return column == 0 ? Alignment.CENTER : Alignment.MIN;
			}

			@Override
			public boolean forcesChildHeight(Widget child, int column, int row) {
				return true;
			}
		};
		// Each row takes the height of its own tallest cell instead of one height shared by all
		// rows.
		layout.maxHeightCalculatedPerRow = true;
		entriesPanel.setLayout(layout);
		return entriesPanel;
	}

	public Widget getContentPanel() {
		return contentPanel;
	}

	protected String getTitle() {
		return "";
	}

	/**
	 * Both constructors call this. The padding defaults come from app metrics, and callers can
	 * overwrite them before onInit builds the grid.
	 */
	public void initWithTitle(String title) {
		this.title = title;
		horizontalPadding = app.spaceWidth;
		verticalPadding = app.halfLineHeight;
		contentPanel = new Widget(new VerticalStack().setHorizontalAnchor(Alignment.CENTER));
	}

	@Override
	public void updateOverlay(int deltaMillis) {
		super.updateOverlay(deltaMillis);
		if (showTitle) {
			// While the title section is shown, the screen is flagged as modified on every overlay
			// update, so the player panel keeps being redrawn.
			GameApplication.setScreenModified(true);
		}
	}

	@Override
	protected void onInit() {
		super.onInit();

		// Both limits use the smaller screen side. On a 720 by 1280 screen, the viewport is 480
		// wide and at most 480 tall.
		float scrollMaxHeight = Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight()) * 0.6666667F;
		contentWidth = (int) (Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight()) * 0.6666667F);
		contentPanel = buildContentPanel(contentWidth);

		ScrollViewport scrollViewport = app.createScrollViewport();
		scrollViewport.widthProperty.setFloat(contentWidth);
		scrollViewport.heightProperty.setFloat(scrollMaxHeight);
		// Zero weights keep the viewport at its set size instead of stretching to fill the frame.
		scrollViewport.layoutWeightX = 0;
		scrollViewport.layoutWeightY = 0;
		scrollViewport.addChild(contentPanel);

		Widget frameBody = dialogPanel.getContent();
		frameBody.addChild(scrollViewport);
		frameBody.padding.top = 0;
		frameBody.padding.bottom = 4;
	}

}
