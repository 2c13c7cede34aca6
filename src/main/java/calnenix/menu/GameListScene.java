/*
 * A scene that shows a MenuBuilder as a list of rows and activates a row's MenuItem when it
 * becomes selected. Taps on a row set the model's selected index, and the observer registered in
 * the constructor then clears invalid selections or calls activate. Each row is an ItemRow that
 * reads its MenuItem from userData: simple items get one label, others a label and value pair. A
 * row also draws extras: the logo under headers, a scaled icon at the title's right edge, and a
 * segmented bar for ValueMenuItem. Items usually reset the selection to -1 when they finish, so
 * the same row can fire again.
 */
package calnenix.menu;

import anim.Drawable2;
import anim.Gob;
import anim.MarkupFont;
import anim.NinePatchLayout;

import app.input.ClickListener;

import app.layout.GridLayout;
import app.layout.HorizontalStack;
import app.layout.LayoutBase;
import app.layout.SizeRule;

import app.pointer.PointerInputEvent;

import app.render.Graphics;

import app.widget.BitmapLabel;
import app.widget.ModelObserver;
import app.widget.StateBackground;

import ui.widget.Alignment;
import ui.widget.TableActor;
import ui.widget.Widget;

import calnenix.scene.list.CalneNixScene;

public class GameListScene extends CalneNixScene {

	/**
	 * The list model; its selected index drives activation through the observer below.
	 */
	public final MenuBuilder menuItems;

	public GameListScene() {
		setAlignment(Alignment.MIN);
		menuItems = new MenuBuilder();

		menuItems.addObserver(new ModelObserver<MenuItem>() {
			public void onChanged(MenuItem selected) {
				// In force-select mode, reselecting the current item clears the selection yet
				// still goes on to activate it.
				if (isForceSelect() && selected == menuItems.getSelected()) {
					menuItems.setSelectedIndex(-1);
				}
				if (selected == null || !selected.isEnabled()) {
					// The index is checked first, so a selection that is already cleared is not
					// set again.
					if (menuItems.getSelectedIndex() != -1) {
						menuItems.setSelectedIndex(-1);
					}
					return;
				}
				selected.activate(GameListScene.this);
			}
		});
		setModel(menuItems);
	}

	public MenuBuilder getItemMenu() {
		return menuItems;
	}

	/** Whether the list is as tall as its rows and as wide as its parent, as in a scroll view. */
	public void setAutoSize(boolean autoSize) {
		policyWidth = autoSize ? SizeRule.FROM_PARENT : SizeRule.FROM_ITSELF;
		policyHeight = autoSize ? SizeRule.FROM_CHILDREN : SizeRule.FROM_ITSELF;
	}

	/** Scrolls to the item at the index and leaves it as it is (selecting an item activates it); -1 clears the selection. */
	public void setSelectedIndex(int index) {
		if (index < 0) {
			// Any negative value, not only -1, goes straight to the model.
			menuItems.setSelectedIndex(index);
		} else {
			ensureIndexVisible2(index);
		}
	}

	@Override
	public Widget obtainItemSprite(Widget sprite, int flags, Object item) {
		if (sprite == null) {
			sprite = new ItemRow();
		}
		return sprite;
	}

	private class ItemRow extends StateBackground {
		private LayoutBase normalSkin;
		private LayoutBase highlightSkin;

		private final MarkupFont font;
		private final BitmapLabel titleLabel;
		private final BitmapLabel subtitleLabel;
		private TableActor ratingDrawer;

		public ItemRow() {
			gameData.applyBackground(getChildOverlay());
			font = gameData.baseFont;

			// Two columns, title then value, are spaced by the font's space width.
			normalSkin = new GridLayout(2, 1, gameData.spaceWidth, 0);
			setLayout(normalSkin);

			padding.setAll(0, 0, gameData.smallPadding, 0);

			policyWidth = SizeRule.FROM_PARENT;
			policyHeight = SizeRule.FROM_CHILDREN;
			// The starting height is one line, and FROM_CHILDREN then sizes the row from its
			// labels.
			heightProperty.setFloat(font.getLineHeight());

			titleLabel = new BitmapLabel(gameData.baseFont, "");
			titleLabel.setJustify(Alignment.MAX);

			subtitleLabel = new BitmapLabel(gameData.baseFont, "");
			subtitleLabel.setJustify(Alignment.MIN);

			addChild(titleLabel);
			addChild(subtitleLabel);
			// In force-select mode the row clears the selection first, so selecting it again moves
			// the index from -1 and is not a repeat of the current value.
			setClickListener(new ClickListener() {
				public void onClick(PointerInputEvent event, Widget sender) {
					ItemRow row = ItemRow.this;
					if (isForceSelect()) {
						if (row.userData.equals(menuItems.getSelected())) {
							menuItems.setSelectedIndex(-1);
						}
					}
					menuItems.setSelectedIndex(row.sortIndex);
				}
			});
		}

		/**
		 * The logo is centred vertically and stretched across the row's inner width at its own
		 * height.
		 */
		private void drawPlainLabel(Graphics g, float offX, float offY) {
			Gob icon = gameData.getLogoImage();
			icon.drawScaled(g, offX, offY + (getInnerHeight() - icon.height) / 2f, 0, getInnerWidth(), icon.height);
		}

		private void drawValueBar(Graphics g, float offX, float offY, ValueMenuItem item) {
			final Gob fillSprite = gameData.guiSheet.getFrame(60);
			final Gob emptySprite = gameData.guiSheet.getFrame(61);
			final Gob halfSprite = gameData.guiSheet.getFrame(75);
			final NinePatchLayout barBackground = gameData.guiSheet.getFrame(59).getPatchDefault();

			// The value width in digits is the text length plus one, clamped to 3..4. For example
			// "5" gives 3, "100" gives 4, and "1000" still gives 4.
			final int charCount = Math.max(3, Math.min(subtitleLabel.getRawText().length() + 1, 4));

			// The bar starts after the value label, charCount zero-widths plus 8 pixels to the
			// right, and is centred on that label vertically.
			offX += subtitleLabel.xProperty.getFloatValue() + font.getCharWidth('0') * charCount + 8;
			offY += subtitleLabel.yProperty.getFloatValue() + (subtitleLabel.heightProperty.getFloatValue() - barBackground.totalHeight) / 2f;

			if (ratingDrawer == null) {
				ratingDrawer = new TableActor(barBackground);
			}
			// The background spans both end columns plus one fill-sprite width per segment, for
			// example 5 segments gives left + right + 5 × fill width.
			ratingDrawer.widthProperty.setFloat(barBackground.columnWidths[0] + barBackground.columnWidths[2] + item.count
					* fillSprite.width);
			ratingDrawer.drawWithEffects(g, offX, offY);
			// The offset moves past the top-left border so that segments are drawn inside the
			// frame.
			offX += barBackground.columnWidths[0];
			offY += barBackground.rowHeights[0];

			// Segment i is filled when i < filledCount and uses the half sprite when also i <
			// |offset|. For filledCount 3, offset -1 and count 5 this gives half, fill, fill,
			// empty, empty. Each step advances by the drawn sprite's width.
			for (int i = 0; i < item.count; i++) {
				final boolean filled = item.filledCount > i;
				final boolean usable = Math.abs(item.offset) > i;
				final Gob bar = filled ? (usable ? halfSprite : fillSprite) : emptySprite;
				bar.drawContent(g, offX, offY, 0);
				offX += bar.width;
			}
		}

		@Override
		protected void drawSelf(Graphics g, float offX, float offY) {
			if (userData instanceof HeaderMenuItem) {
				drawPlainLabel(g, offX, offY);
			}
			super.drawSelf(g, offX, offY);
			final MenuItem item = (MenuItem) userData;
			if (item.icon != null) {
				final Drawable2 icon = item.icon.getIcon();
				if (icon != null) {
					// The icon takes the title's height, and its width is that height /
					// getLeftMargin × getMinHeight. It is right-aligned to the title's right edge
					// at the row's top.
					final float labelHeight = titleLabel.heightProperty.getFloat();
					final float scaledWidth = labelHeight / icon.getLeftMargin() * icon.getMinHeight();
					item.icon.setSizeInternal(scaledWidth, labelHeight);
					item.icon.drawWithEffects(g, offX + titleLabel.xProperty.getFloat() + titleLabel.widthProperty.getFloat()
							- item.icon.widthProperty.getFloat(), offY);
				}
			}
			if (userData instanceof ValueMenuItem) {
				drawValueBar(g, offX, offY, (ValueMenuItem) userData);
			}
		}

		@Override
		public void onBeforeLayout() {
			MenuItem item = (MenuItem) userData;
			setLoaded(!item.hasNoLabel());
			if (item.simple) {
				if (highlightSkin == null) {
					highlightSkin = new HorizontalStack();
				}
				setLayout(highlightSkin);

				titleLabel.fontScaleProperty.setFloat(item.textScale);
				titleLabel.setTextAndWidth(item.label, 0);
				titleLabel.setAlphaFraction(1f);
				titleLabel.setJustify(item.alignment);
				subtitleLabel.removeFromParent();
			} else {
				// Label and value rows use the grid, and labelScale becomes the title's alpha
				// fraction. The subtitle is added back because a simple item may have removed it
				// from this reused row.
				setLayout(normalSkin);

				titleLabel.fontScaleProperty.setFloat(item.textScale);
				titleLabel.setTextAndWidth(item.label, 0);
				titleLabel.setAlphaFraction(item.labelScale);
				titleLabel.setJustify(Alignment.MAX);

				subtitleLabel.fontScaleProperty.setFloat(item.textScale);
				subtitleLabel.setTextAndWidth(item.value, 0);
				addChild(subtitleLabel);
			}
		}

		@Override
		protected void onFrameUpdate(int flags) {
			super.onFrameUpdate(flags);
			final MenuItem item = (MenuItem) userData;
			if (item.icon != null) {
				item.icon.updateFrame(flags);
			}
		}
	}
}
