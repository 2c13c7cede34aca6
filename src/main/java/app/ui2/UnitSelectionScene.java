/*
 * Shows a horizontally scrolling row of unit buttons for building at one base tile. showUnits
 * rebuilds the row: it sorts the types by priority, creates one radio button per type, greys out
 * disallowed or unaffordable ones when purchasing is enabled, marks out-of-stock ones for
 * non-premium players, and then picks a starting selection. selectType moves the highlight,
 * scrolls the button into view, notifies the listener and may open dialogs. Selecting the kind
 * that is already selected calls confirmSelection instead, which checks cost, permission and stock
 * before removing the root scene and sending a BUILD action through the game's action controller.
 */
package app.ui2;

import anim.Gob;
import app.animation.ScaledSprite;
import app.animation.ShaderType;
import app.animation.SpineAnimPlayer;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.HexPosition;
import app.battle.UnitType;
import app.config.GameConfig;
import app.layout.Gap;
import app.layout.HorizontalStack;
import app.pointer.PointerInputEvent;
import app.render.Graphics;
import app.ui3.UiFactory;
import app.util2.SortedLists;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.StateBackground;
import action.Action;
import game.scene.Scene;
import game.scene.SceneManager;
import app.input.ClickListener;
import scene.LabelActor;
import ui.ScrollViewport;
import ui.widget.Alignment;
import ui.widget.Direction;
import ui.widget.Renderer;
import ui.widget.Widget;
import calnenix.CalneNixCanvas;
import calnenix.UnitShaderCache;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.menu.online.BuyUnitOrWatchAdMenuScene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/** Scrollable row of unit buttons for selecting and building units. */
public class UnitSelectionScene extends ScrollViewport {
	private final Scene rootScene;
	/**
	 * Filled by showUnits and keyed by kind. A later showUnits call overwrites the entry for each
	 * kind it lists.
	 */
	private final Hashtable<UnitType.UnitKind, IconTextButton> buttonsByType = new Hashtable<UnitType.UnitKind, IconTextButton>(64);
	private final HexPosition ownerSide;
	private final int buttonSize;
	private final boolean allowPurchase;
	private final Widget buttonContainer;
	private final GamePlayer game;
	private final Game gameState;
	private final CalneNixCanvas canvas;
	private final UiFactory app;
	private ModelObserver<UnitType.UnitKind> kindListener;
	private Gap scrollArea;
	/**
	 * Null until the first selection. selectType compares against it to tell a new choice from a
	 * repeat click, which confirms the build.
	 */
	private UnitType.UnitKind selectedType;

	public UnitSelectionScene(Scene rootScene, int buttonSize, GamePlayer player, boolean allowPurchase, HexPosition ownerSide) {
		this.rootScene = rootScene;
		this.buttonSize = buttonSize;
		gameState = player.game;
		game = player;
		this.allowPurchase = allowPurchase;
		this.ownerSide = ownerSide;
		app = UiFactory.getInstance2();
		canvas = app.canvas;
		buttonContainer = new Widget(new HorizontalStack());
		app.applyStyle(this);
		setHorizontalScroll();
		padding.set(0, 0, 0, 0);
		addChild(buttonContainer);
		// Spacer that showUnits puts first in the row. refreshScroll sets its width.
		scrollArea = new Gap(UiFactory.extraOffsetX, 0);
	}

	private void queueBuild(UnitType type) {
		// The root scene is removed before the build action runs.
		rootScene.remove();
		// A type that dives where the base's ground is water (a harbour's) is built under the surface, all others on it.
		HexPosition tile = type.canSubmergeOn(gameState.getTile(ownerSide)) ? ownerSide.asUnder() : ownerSide.asNotUnder();
		Action action = new Action(Action.ActionType.BUILD, tile, null, Action.ActionOrigin.HUMAN, gameState);
		action.unitId = type.typeId;
		gameState.actionController.executeAction(action);
	}

	/**
	 * Square button of the given size. Its detailed background is reused for the selected and
	 * pressed states and removed as the default state's background.
	 */
	public static IconTextButton createUnitButton(Scene rootScene, int buttonSize, final int playerIndex, final UnitType type) {
		IconTextButton ret = UiFactory.getInstance2().createMenuItem(rootScene, -1);
		ret.setHorizontalAlign(Alignment.CENTER);
		ret.setVerticalAlign(Alignment.CENTER);
		ret.setIcon(createUnitIcon(type, playerIndex));
		ret.setSizeInternal(buttonSize, buttonSize);
		ret.resetWidthPolicy();
		ret.resetHeightPolicy();
		ret.setSelectedBackground(ret.getDetailedBackground());
		ret.setPressedBackground(ret.getDetailedBackground());
		ret.setDetailedBackground(null);
		return ret;
	}

	public static LabelActor createUnitIcon(final UnitType type, final int playerIndex) {
		UiFactory uiFactory = UiFactory.getInstance2();
		ScaledSprite anim = uiFactory.createIconAt(type, playerIndex);
		LabelActor ret = new LabelActor(anim) {
			@Override
			protected void drawSelf(Graphics g, float anchorX, float anchorY) {
				// Before each draw, the shader cache is asked for the palette of the unit's race
				// and player colour.
				UnitShaderCache.getInstance().getUnitsForPalette(type.race, playerIndex);
				super.drawSelf(g, anchorX, anchorY);
			}
		};
		ret.setCenterContent(true);
		return ret;
	}

	/**
	 * Acts only when the button exists and its icon is a LabelActor. Spine icons also resize the
	 * button: highlighted gives 160 × 1.25 = 200 px with animation scale 1.0, and plain gives 160
	 * px with scale 0.8.
	 */
	private void setButtonHighlighted(UnitType.UnitKind buttonId, boolean isHighlighted) {
		IconTextButton button = buttonsByType.get(buttonId);
		Widget icon;
		if (button != null && (icon = button.getIcon()) instanceof LabelActor) {
			LabelActor labelActor = (LabelActor) icon;
			labelActor.autoUpdate = isHighlighted;
			if (labelActor.icon instanceof SpineAnimPlayer) {
				SpineAnimPlayer anim = (SpineAnimPlayer) labelActor.icon;
				float scale = isHighlighted ? 1.25f : 1;
				button.unlockSize();
				button.setSizeInternal(160 * scale, 160 * scale);
				button.resetPolicy();
				anim.setScale(scale * 0.8f);
				layoutIfNeeded();
			}
		}
	}

	/**
	 * Ascending by priority, which is also the cost compared in canAfford.
	 */
	private void sortUnitTypes(ArrayList<UnitType> list) {
		Collections.sort(list, new Comparator<UnitType>() {
			public int compare(UnitType a, UnitType b) {
				return SortedLists.compareFloat(a.getPriority(), b.getPriority());
			}
		});
	}

	/**
	 * Checks run in order: purchase disabled, cost, permission, then stock or premium status, and
	 * only the last path builds. selectedType must be set, because its ordinal is used.
	 */
	public void confirmSelection() {
		if (!allowPurchase) {
			return;
		}
		UnitType type = gameState.getMap().getUnitType(selectedType.ordinal());
		if (!canAfford(type)) {
			SceneManager.pushScene(DialogScene.createMessage(86));
			return;
		}
		if (!type.isAllowedFor(gameState)) {
			BuyUnitOrWatchAdMenuScene.showUnitNotAllowedDialog();
			return;
		}
		if (type.isInStock(gameState) || canvas.loggedPlayer.isPremium()) {
			queueBuild(type);
		} else {
			BuyUnitOrWatchAdMenuScene.showIfConfirmed(game, type);
		}
	}

	/**
	 * Wider screens get an extraOffsetX-wide leading gap, and others get none. The layout is then
	 * validated again.
	 */
	public void refreshScroll() {
		if (SceneManager.getInstance().isScreenWider()) {
			scrollArea.widthProperty.set(UiFactory.extraOffsetX);
		} else {
			scrollArea.widthProperty.set(0);
		}
		validateLayout();
	}

	public UnitType.UnitKind getSelectedType() {
		return selectedType;
	}

	/**
	 * A type is affordable when its priority does not exceed the player's handicap, for example
	 * priority 3 with handicap 5. A null type or player counts as unaffordable.
	 */
	public boolean canAfford(UnitType type) {
		return type != null && game != null && type.getPriority() <= game.handicap;
	}

	public void showUnits(ArrayList<UnitType> filteredUnits, final int playerIndex) {
		// The row is emptied and the spacer is re-added first, so it stays at the left end.
		buttonContainer.detachAllChildren();
		buttonContainer.addChild(scrollArea);
		sortUnitTypes(filteredUnits);
		final ArrayList<StateBackground> buttons = new ArrayList<StateBackground>();
		for (final UnitType type : filteredUnits) {
			final IconTextButton b = createUnitButton(rootScene, buttonSize, playerIndex, type);
			LabelActor icon = (LabelActor) b.getIcon();
			icon.autoUpdate = false;
			// With purchasing off, every button looks enabled.
			boolean canAfford = !allowPurchase || (type.isAllowedFor(gameState) && canAfford(type));
			icon.shader = canAfford ? null : canvas.getCachedShader(ShaderType.GREY_DESATURATION);
			// The desaturation shader is set either way. Ogres mode additionally dims with a grey
			// tint, while other modes lower the button alpha to 0x70.
			if (GameConfig.ogresMode) {
				icon.tint = canAfford ? 0xffffff : 0x808080;
			} else {
				b.setAlphaValueEnabled(canAfford ? 0xff : 0x70);
			}
			b.drawOverlayFirst = false;
			// For non-premium players, types that are out of stock get an icon-sheet sprite drawn
			// 8 px in from the button's bottom-left corner.
			b.preDrawHook = new Renderer() {
				@Override
				public void render(Graphics g, float anchorX, float anchorY) {
					if (!type.isInStock(gameState) && !canvas.loggedPlayer.isPremium()) {
						Gob icon = app.iconSheet.getSprite(35);
						float h = icon.getHeight();
						icon.drawContent(g,
								anchorX + 8,
								anchorY + b.getInnerHeight() - h - 8,
								0);
					}
				}
			};
			// All buttons share one radio group list, so selecting one deselects the rest.
			b.setRadioGroup(buttons);
			b.setRadioMode(true);
			b.setActionListener(new ClickListener() {
				public void onClick(PointerInputEvent event, Widget sender) {
					selectType(type.kind);
				}
			});
			buttons.add(b);
			buttonContainer.addChild(b);
			buttonsByType.put(type.kind, b);
		}
		buttonContainer.validateLayout();
		// The previous selection's index is clamped into range, and an absent kind (-1) becomes 0.
		// With an empty list, min(-1, -1) = -1 is raised to 0, which fails the bounds check, so
		// nothing is selected.
		int index = Math.max(0, Math.min(indexOfKind(filteredUnits, getSelectedType()), filteredUnits.size() - 1));
		if (index >= 0 && index < filteredUnits.size()) {
			int firstIndex = index;
			// Non-premium players step cyclically to the next type in stock. For example, with 4
			// types starting at 2, the checks go 2, 3, 0, 1 and stop on returning to 2, leaving
			// the start index if none is in stock.
			if (!canvas.loggedPlayer.isPremium()) {
				while (!filteredUnits.get(index).isInStock(gameState)) {
					index += 1;
					index %= filteredUnits.size();
					if (index == firstIndex) {
						break;
					}
				}
			}
			UnitType.UnitKind startKind = filteredUnits.get(index).kind;
			// Clearing the selection keeps selectType from treating the start kind as a repeat
			// click that would confirm a build.
			if (startKind == selectedType) {
				selectedType = null;
			}
			selectType(startKind);
		}
	}

	/**
	 * Returns -1 when no element has the kind, including when kind is null.
	 */
	private static int indexOfKind(ArrayList<UnitType> list, UnitType.UnitKind kind) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).kind == kind) {
				return i;
			}
		}
		return -1;
	}

	public void setSelectionListener(ModelObserver<UnitType.UnitKind> listener) {
		kindListener = listener;
	}

	public void selectType(UnitType.UnitKind buttonId) {
		UnitType.UnitKind oldSelectionId = selectedType;
		if (oldSelectionId == buttonId) {
			confirmSelection();
			return;
		}
		if (oldSelectionId != null) {
			setButtonHighlighted(oldSelectionId, false);
		}
		selectedType = buttonId;
		setButtonHighlighted(buttonId, true);
		IconTextButton button = buttonsByType.get(buttonId);
		if (button != null) {
			button.setSelected(true);
			// The button scrolls toward the side where its centre lies. On a 1000 px screen, x 300
			// with width 100 gives centre 350, which is below 500, so it scrolls LEFT.
			boolean isOnLeft = button.getAbsolutePosition().x + button.widthProperty.get() / 2f < SceneManager.getScreenWidth() / 2f;
			scrollToChild(button, isOnLeft ? Direction.LEFT : Direction.RIGHT);
		}
		ModelObserver<UnitType.UnitKind> l = kindListener;
		if (l != null) {
			l.onChanged(buttonId);
		}
		UnitType type = gameState.getMap().getUnitType(buttonId.ordinal());
		// The not-allowed dialog appears even when purchasing is off. The buy-or-watch offer
		// appears only with purchasing on, the type out of stock and a non-premium player.
		if (type == null || !type.isAllowedFor(gameState)) {
			BuyUnitOrWatchAdMenuScene.showUnitNotAllowedDialog();
		} else if (allowPurchase) {
			if (!type.isInStock(gameState) && !canvas.loggedPlayer.isPremium()) {
				BuyUnitOrWatchAdMenuScene.showIfConfirmed(game, type);
			}
		}
	}
}
