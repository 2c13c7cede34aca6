/*
 * Builds a three-column grid whose first row holds a help button and two column captions, followed
 * by one row per terrain with a preview and two palette buttons. Each palette button is tinted
 * from the logged player's colors for its terrain and opens the palette selector when clicked,
 * passing the button itself along. The button created with isBlue true for each terrain is kept in
 * paletteButtons so that refreshPalette can lay it out again later. The constructor must run
 * addButtons before addPaletteRows, because the grid places children in the order they are added.
 */
package app.account;

import app.config.GameConfig;

import app.effects.OverlayActor;

import app.layout.GridLayout;
import app.layout.SizeRule;

import app.level2.TileType;

import app.maps.ColorScheme;
import app.maps.PlayerColors;
import app.maps.Terrain;

import app.pointer.PointerInputEvent;

import app.seats.TextBuilder;

import account.AccountData;

import app.ui3.UiFactory;

import app.widget.BitmapLabel;
import app.widget.IconTextButton;

import anim.MarkupFont;

import app.input.ClickListener;

import game.scene.Scene;
import game.scene.SceneManager;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.account.PaletteSelectorScene;
import calnenix.scene.dialog.DialogScene;

/**
 * Grid of terrain previews with palette selector buttons.
 */
public class PaletteMenuScene extends Widget {

	/**
	 * Indexed by terrain ordinal. Only terrains visited by addPaletteRows get an entry, and the
	 * entry is their isBlue true button.
	 */
	private final IconTextButton[] paletteButtons = new IconTextButton[Terrain.values().length];
	private final Scene parentScene;
	private final AccountData palettes;
	private final TextBuilder paletteSet;
	private final UiFactory app;
	private final MarkupFont renderer;
	private final GridLayout paletteRow;

	public PaletteMenuScene(final Scene parent, final AccountData manager) {
		this.parentScene = parent;
		this.palettes = manager;
		this.paletteSet = new TextBuilder();

		// Initialize UI resources
		this.app = UiFactory.getInstance2();
		this.renderer = this.app.baseFont;

		// Setup three-column grid layout
		this.paletteRow = new GridLayout(3, 0);
		this.paletteRow.maxWidthCalculatedPerCol = true;
		this.paletteRow.maxHeightCalculatedPerRow = true;
		this.paletteRow.setAnchors(Alignment.CENTER, Alignment.CENTER);
		this.paletteRow.setChildrenForcedToMaxWidth(false);
		this.paletteRow.setChildrenForcedToMaxHeight(false);
		setLayout(this.paletteRow);
		// The grid sizes itself from its children in both directions and takes the full horizontal
		// weight in its parent.
		this.layoutWeightX = 1.0F;
		this.policyHeight = SizeRule.FROM_CHILDREN;
		this.policyWidth = SizeRule.FROM_CHILDREN;

		addButtons();
		addPaletteRows();
	}

	/** Creates a palette button that opens the palette selector on click. */
	private IconTextButton createPaletteButton(final Terrain themeType, final boolean isBlue) {
		final IconTextButton btn = this.app.createIconButton(this.parentScene, 361, null);
		// Loads the logged player's colors for the given isBlue flag and tints the icon with the
		// palette index stored for this terrain.
		applyPalette(btn, PlayerColors.load(this.app.canvas.loggedPlayer, isBlue).getPaletteFor(themeType));
		btn.setClickListener(new ClickListener() {

			@Override
			public void onClick(final PointerInputEvent event, final Widget source) {
				// The selector receives the terrain, the isBlue flag and this button.
				SceneManager.show(new PaletteSelectorScene(PaletteMenuScene.this.parentScene, PaletteMenuScene.this.palettes, themeType, isBlue, btn));
			}
		});
		addChild(btn);

		return btn;
	}

	private static final int[] buttonTextIds = new int[] { 858, 1330, 1331 };

	private static final int[] buttonWidths = new int[] { 160, 280, 280 };

	private void addButtons() {
		// Adds exactly three children, which fill the grid's first row. At i 0 it adds an icon
		// button that shows text 1333 in a message dialog. At i 1 and 2 it adds captions from
		// buttonTextIds, fitted from the width at the same index in buttonWidths (280 for both).
		for (int i = 0; i < buttonTextIds.length; ++i) {
			if (i == 0) {
				final IconTextButton btn = this.app.createIconButton(this.parentScene, 104, new ClickListener() {

					@Override
					public void onClick(final PointerInputEvent event, final Widget source) {
						SceneManager.show(DialogScene.createMessage(PaletteMenuScene.this.getText(1333)));
					}
				});
				addChild(btn);
			}
			else {
				final BitmapLabel btn = this.app.createTextWithWidth(getText(buttonTextIds[i]), buttonWidths[i]);
				btn.fitToContent();
				btn.setTextAlignment(Alignment.CENTER);
				addChild(btn);
			}
		}
	}

	/** Adds a 96x96 preview for the given terrain. */
	private void addPreview(final Terrain terrainType) {
		final Widget preview = new OverlayActor(terrainType, new TileType(3));
		preview.widthProperty.set(96F);
		preview.heightProperty.set(96F);
		preview.resetPolicy();
		addChild(preview);
	}

	/** Adds a preview and two palette buttons for each terrain. */
	private void addPaletteRows() {
		// Each pass adds three children (the preview, then the two palette buttons), so each
		// terrain fills one grid row. With a bound of 2, rows two and three hold the first two
		// terrains. GameConfig.retryCount must not exceed the number of Terrain values, or
		// values()[i] throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < GameConfig.retryCount; ++i) {
			final Terrain terrain = Terrain.values()[i];
			addPreview(terrain);
			this.paletteButtons[terrain.ordinal()] = createPaletteButton(terrain, true);
			createPaletteButton(terrain, false);
		}
	}

	/** Retrieves localized text by resource ID. */
	private String getText(final int id) {
		return this.app.getString(id);
	}

	/** Sets button icon color to match selected color scheme. */
	public static void applyPalette(final IconTextButton button, final int idx) {
		// idx must be a valid ColorScheme ordinal. The icon is tinted with that scheme's stroke
		// color.
		button.getIconWidget().tint = ColorScheme.values()[idx].strokeRgb;
	}

	/** Refreshes the palette button stored for the given terrain. */
	public void refreshPalette(final Terrain type) {
		// Only invalidates the stored button's layout and does not change its tint. The terrain
		// must have been built by addPaletteRows, otherwise its slot is null.
		this.paletteButtons[type.ordinal()].invalidateLayout();
	}

}
