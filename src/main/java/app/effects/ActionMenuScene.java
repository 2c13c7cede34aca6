/*
 * Builds and runs an in-game overlay menu for one selected unit. The menu has a header row of
 * toggles (player, team, probability preview, fog of war), a row showing the unit beside its
 * pending target, and a row of action buttons. showOptions stores the unit and action list and
 * calls buildMenu, which refills three cached OverlayPanels from scratch. validateLayout repeats
 * that rebuild whenever the scene layout changes. Per-frame hooks hide the action row while a
 * target is awaited, swap in a newly pending target, re-anchor the panels, and fold the top and
 * middle panels away during pans and zooms. hideIfVisible detaches everything and schedules an
 * input reset.
 */
package app.effects;

import anim.ColorUtil;
import anim.Margin;
import anim.NinePatchLayout;
import anim.NinePatchSprite;

import app.animation.BoardRenderer;
import app.animation.SpineAnimPlayer;
import app.battle.Game;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.config.GameConfig;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.level2.Tile;
import app.pointer.PointerInputEvent;
import app.render.Graphics;
import app.seats.TextBuilder;
import app.ui3.UiFactory;
import app.util2.CharMap;
import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ScaledWidget;
import app.widget.WrappedTextLabel;

import action.Action.ActionType;

import game.scene.Pointer;
import game.scene.PointerInput;
import game.scene.SceneManager;

import app.input.ClickListener;
import app.listener.PointerHandler;

import text.StringUtils;

import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import ui.widget.Renderer;
import ui.widget.SelectionListener;
import ui.widget.TableActor;
import ui.widget.Widget;

import java.util.ArrayList;

import calnenix.game.ui.Toast;
import calnenix.scene.dialog.HouseBannerDialogScene;
import calnenix.scene.ingame.InGameScene;

public class ActionMenuScene extends UnitActionPanel {
	/**
	 * Row of action buttons; on tall screens it sits inside unitsPanel, otherwise in the middle
	 * panel; updateFrame toggles its visibility each frame.
	 */
	Button actionsPanel;
	Button headerPanel;
	Button unitsPanel;
	Button supplyPanel;
	/**
	 * Unit the menu was opened for, kept so validateLayout can rebuild with the same data.
	 */
	WarUnit currentSide;
	SideView ownSideView;
	SideView enemySideView;
	/**
	 * Actions as passed to showOptions; buttons are created in this list's order.
	 */
	ArrayList<ActionType> actionList;
	/**
	 * Filled lazily by getPanel with keys 0 (top), 1 (middle) and 2 (bottom), so each region
	 * reuses one panel instance across rebuilds.
	 */
	CharMap<OverlayPanel> panelCache=new CharMap<>(2);
	/**
	 * True while the top and middle panels are expanded; showOptions resets it to false, so the
	 * first frame without panning or zooming calls setExpanded(true).
	 */
	boolean menuFlag=false;

	public ActionMenuScene (Game game) {
		super(game);
	}

	/**
	 * Needs headerPanel and currentSide already set. Adds a "P<n>" button, plus a "T<team>" button
	 * in team matches; pressing either flashes a highlight over that owner's or that team's units
	 * on the board.
	 */
	private void addPlayerButtons () {
		final IconTextButton playerButton=new IconTextButton();
		// Dark green or dark red text when currentSide belongs to the current player or not;
		// borderColor below is the bright variant used for the board highlight.
		final int textColor=game.isOwnedBy(currentSide, game.getCurrentPlayerIndex())
			? 0x006400
			: 0x8B0000;
		final int borderColor=game.isOwnedBy(currentSide, game.getCurrentPlayerIndex())
			? 0x00FF00
			: 0xFF0000;
		playerButton.owner=new SelectionListener() {
			@Override
			public void onSelect (Widget widget, int widgetId) {
				// Selection events also arrive on release, so only the pressed state triggers the
				// flash.
				if (!playerButton.isPressed()) return;
				BoardRenderer painter=game.uiInput;
				// highlightOwnerUnits runs again only when the highlighted owner changes or the
				// previous fade has reached 0; otherwise only the fade is restarted.
				if (painter.highlightedOwner!=currentSide.owner||painter.ownerHighlightFade.getValue()==0) game.uiInput.highlightOwnerUnits(currentSide.owner,(byte)-1);
				painter.highlightedOwner=currentSide.owner;
				painter.highlightedTeam=-1;
				painter.ownerHighlightColor=borderColor;
				// The fade is reset to 140 and then animated from 140 down to 0 with a duration of
				// 250, so repeated presses restart the flash.
				painter.ownerHighlightFade.setValue(140);
				game.uiInput.ownerHighlightFade.start(140, 0, 250);
			}
		};
		TextBuilder textBuilder=new TextBuilder();
		textBuilder.reset();
		textBuilder.openBox(ColorUtil.applyAlpha(80, textColor), true, false);
		// Owner indices are zero-based, so owner 0 is labelled "P1".
		textBuilder.appendText("P"+(currentSide.owner+1));
		textBuilder.append('\u2511');
		textBuilder.closeBox();
		playerButton.setText(textBuilder.toString());
		headerPanel.addChild(playerButton);
		if (game.isTeamMatch()) {
			final IconTextButton teamButton=new IconTextButton();
			// teamPos is shown as stored, with no +1 offset, unlike the owner label.
			final byte team=game.getPlayer(currentSide.owner).teamPos;
			teamButton.owner=new SelectionListener() {
				@Override
				public void onSelect (Widget widget, int widgetId) {
					if (!teamButton.isPressed()) return;
					BoardRenderer painter=game.uiInput;
					// Mirrors the player handler, but highlights by team and clears the owner to
					// -1.
					if (painter.highlightedTeam!=team||painter.ownerHighlightFade.getValue()==0) game.uiInput.highlightOwnerUnits(-1, team);
					painter.highlightedTeam=team;
					painter.highlightedOwner=-1;
					painter.ownerHighlightColor=borderColor;
					painter.ownerHighlightFade.setValue(140);
					game.uiInput.ownerHighlightFade.start(140, 0, 250);
				}
			};
			// The same builder is reused, so it must be reset before the second label is built.
			textBuilder.reset();
			textBuilder.openBox(ColorUtil.applyAlpha(80, textColor), true, false);
			textBuilder.appendText("T"+team);
			textBuilder.append('\u2511');
			textBuilder.closeBox();
			teamButton.setText(textBuilder.toString());
			headerPanel.addChild(teamButton);
		}
	}

	/**
	 * Adds the "p(x)" button, which toggles actionController.waitingForTarget. Its selection
	 * listener shows the button only when a unit is set, board input is enabled and a pending
	 * target exists.
	 */
	private void addSubscriptionButton () {
		final IconTextButton subscriptionButton=new IconTextButton();
		subscriptionButton.owner=new SelectionListener() {
			@Override
			public void onSelect (Widget widget, int widgetId) {
				if (currentSide!=null&&game.uiInput.enabled&&game.actionController.pendingTarget!=null) subscriptionButton.visibleProperty.setValue(true);
				else subscriptionButton.visibleProperty.setValue(false);
			}
		};
		subscriptionButton.addPointerHandler(new PointerHandler() {
			@Override
			public void handleEvent (PointerInputEvent event) {
				if (!event.isPressed()) return;
				boolean demoAttack;
				// Outside the one remembered demo game the preview needs a subscription
				boolean needsSubscription=false;
				String demoText="";
				// Local, non-replay games skip the demo check and toggle freely.
				demoAttack=game.isOnline()||game.replayMode;
				if (demoAttack) {
					// In replay mode the id comes from the replayed game rather than the live one.
					int gameId=(game.replayMode
						? game.replayGame
						: game).gameId;
					int demoId=canvas.loggedPlayer.getInt("PROBABILITY_DEMO_GAME_ID", -1);
					// Example: the stored id is -1, so this gameId is saved as the demo game and
					// "DEMO\n" is prefixed. Later, the same id prefixes it again, while any other
					// id sets needsSubscription.
					if (demoId==-1||gameId==demoId) {
						if (demoId==-1) {
							canvas.loggedPlayer.getSettings().put("PROBABILITY_DEMO_GAME_ID", gameId);
							canvas.loggedPlayer.save();
						}
						demoText="DEMO\n";
					}
					else needsSubscription=true;
				}
				// Players with flag 256L bypass the banner and toggle as usual, without the demo
				// prefix.
				if (needsSubscription&&!canvas.loggedPlayer.hasFlag(256L)) app.showHouseBanner(HouseBannerDialogScene.BannerType.SUBSCRIPTION);
				else {
					// The toast appears only when switching targeting on, i.e. while the flag is
					// still false.
					if (!game.actionController.waitingForTarget) Toast.show(demoText+textFor(1906));
					game.actionController.waitingForTarget=!game.actionController.waitingForTarget;
				}
			}
		});
		TextBuilder builder=new TextBuilder();
		builder.reset();
		builder.openBox(ColorUtil.applyAlpha(80, 0xFFD700), true, false);
		builder.appendText("p(x)");
		builder.append('\u2511');
		builder.closeBox();
		subscriptionButton.setText(builder.toString());
		headerPanel.addHorizontalSpacer(app.spaceWidth);
		headerPanel.addChild(subscriptionButton);
	}

	/**
	 * The button's pressed state is copied into game.fogOfWar on every selection event, so each
	 * press flips the fog setting along with the button.
	 */
	private void addFogOfWarButton () {
		final IconTextButton fogButton=new IconTextButton();
		TextBuilder textBuilder=new TextBuilder();
		// Same label layout as the other header buttons, written as one chained call; the box
		// colour is 0 at alpha 80.
		textBuilder.reset().openBox(ColorUtil.applyAlpha(80, 0), true, false).appendText("FoW").append('\u2511').closeBox();
		fogButton.setText(textBuilder.toString());
		fogButton.owner=new SelectionListener() {
			@Override
			public void onSelect (Widget widget, int widgetId) {
				if (fogButton.isPressed()) {
					game.fogOfWar=true;
					return;
				}
				game.fogOfWar=false;
			}
		};
		headerPanel.addHorizontalSpacer(app.spaceWidth);
		headerPanel.addChild(fogButton);
	}

	/**
	 * Button that draws one unit on its board tile. side is the unit drawn and otherSide its
	 * opponent. hidden mirrors actionController.waitingForTarget. showStack is true for the
	 * own-unit view and false for the enemy view, which controls visibility in updateSize.
	 */
	class SideView extends Button {
		public boolean hidden;
		public final Game game;
		public WarUnit side;
		public WarUnit otherSide;
		public boolean showStack;

		SideView (final Game game, WarUnit side, WarUnit otherSide, final boolean showStack) {
			this.game=game;
			this.side=side;
			this.otherSide=otherSide;
			this.showStack=showStack;
			setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF);
			preDrawHook=new Renderer() {
				@Override
				public void render (Graphics g, float x, float y) {
					Tile data=game.getTileData(SideView.this.side.position);
					if (SideView.this.side==null) return;
					// Drawing is scaled against a 160-wide base, so a 240-wide view draws at 1.5.
					float scale=widthProperty.getValue()/160;
					if (hidden) {
						// otherSide is passed as defender only when it can reach side's tile from
						// its own position; otherwise the unit is drawn with no defender.
						if (SideView.this.otherSide==null||!game.map.getReachableTiles(SideView.this.otherSide, SideView.this.otherSide.position).contains(SideView.this.side.position)) drawUnitOnBoard(g, scale, 255, x, y, data, false, SideView.this.side, null, showStack);
						else drawUnitOnBoard(g, scale, 255, x, y, data, false, SideView.this.side, SideView.this.otherSide, showStack);
					}
					else drawUnitOnBoard(g, scale, 255, x, y, data, false, SideView.this.side, null, showStack);
				}
			};
		}

		/**
		 * Size is 0 with no unit, 240 while waiting for a target, and 160 otherwise. A view that
		 * is neither hidden nor showStack collapses to 0. Example: the enemy view (showStack
		 * false) is 0 and invisible until targeting starts, then becomes 240.
		 */
		private void updateSize () {
			float size=side==null
				? 0
				: game.actionController.waitingForTarget
					? 240
					: 160;
			float height=side==null
				? 0
				: size;
			if (!hidden&&!showStack) {
				size=0;
				height=0;
			}
			// Visibility follows the computed height, so a zero-sized view takes no space and
			// draws nothing.
			visibleProperty.setValue(height>0);
			// The size is unlocked before it is set and the policy is reset after, and then the
			// parent is relaid out to take the new size.
			unlockSize();
			setSizeInternal(height, size);
			resetPolicy();
			parent.layoutIfNeeded();
		}

		@Override
		public void validateLayout () {
			super.validateLayout();
			// Size is reapplied after each layout pass, since the base layout can change it.
			updateSize();
		}

		@Override
		public void updateFrame (int changeFlags) {
			super.updateFrame(changeFlags);
			// Resizes only when waitingForTarget flips, not on every frame.
			if (hidden!=game.actionController.waitingForTarget) {
				hidden=game.actionController.waitingForTarget;
				updateSize();
			}
		}
	}

	/**
	 * Builds a block with a 64x64 terrain icon, the unit's price, the terrain stat modifier for
	 * this unit, and the unit's order status. Passing true selects a HorizontalStack; buildMenu
	 * does that when more than three actions appear on a taller screen.
	 */
	private Button createHeader (boolean verticalLayout) {
		final Tile targetData=game.getTileData(currentSide.position);
		Button header=new Button(verticalLayout
			? new HorizontalStack()
			: new VerticalStack());
		header.setPolicies(SizeRule.FROM_CHILDREN, SizeRule.FROM_CHILDREN);
		ScaledWidget label=new ScaledWidget(app.baseFont, "\u2855 "+currentSide.type.getDisplayName(), 1f);
		Button sideHeader=new Button(new HorizontalStack());
		sideHeader.setPolicies(SizeRule.FROM_CHILDREN, SizeRule.FROM_CHILDREN);
		sideHeader.addChild(label);
		sideHeader.setActionListener(new ClickListener() {
			@Override
			public void onClick (PointerInputEvent event, Widget widget) {
				game.actionController.openBuildScene(false);
			}
		});
		Widget details=new Widget(verticalLayout
			? new HorizontalStack()
			: new VerticalStack());
		details.setPolicies(SizeRule.FROM_CHILDREN, SizeRule.FROM_CHILDREN);
		// app.textUtil is a shared buffer; the price text must be read (the row label below)
		// before it is reset again for the order status.
		app.textUtil.reset();
		app.textUtil.append('\u2860').appendInt(currentSide.type.getPrice());
		// A positive value is appended in green as " +n", a negative one in red as " n", and zero
		// adds nothing. Example: -2 gives a red " -2".
		short value=targetData.type.statForAction(currentSide).value;
		Widget iconPanel=new Widget();
		if (value!=0) {
			if (value>0) {
				app.textUtil.append('\u250e').appendWide(0x00FF00);
				app.textUtil.appendText(" +").appendInt(value).append('\u2511');
			}
			else {
				app.textUtil.append('\u250e').appendWide(0xFF0000);
				app.textUtil.appendText(" ").appendInt(value).append('\u2511');
			}
		}
		iconPanel.widthProperty.setValue(64);
		iconPanel.heightProperty.setValue(64);
		iconPanel.resetWidthPolicy();
		iconPanel.resetHeightPolicy();
		final ActionMenuScene self=this;
		iconPanel.preDrawHook=new Renderer() {
			@Override
			public void render (Graphics g, float x, float y) {
				// Uses the menu's own alpha so the tile icon fades with the menu.
				int alpha=self.alphaProperty.getInt();
				// In ogresMode the world matrix is moved to x,y, so the tile is drawn at the
				// origin; if that throws, the trace is printed and the overlay is still drawn.
				if (GameConfig.ogresMode) try {
					SpineAnimPlayer.applyWorldMatrix(g, x, y, 0.25f);
					game.uiInput.getTerrainPainter().drawTileScaled(g, targetData, 0.25f, alpha, 0, 0);
					SpineAnimPlayer.restoreWorldMatrix(g);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				else game.uiInput.getTerrainPainter().drawTileScaled(g, targetData, 0.25f, alpha, x, y);
				game.uiInput.drawTerrainOverlay(g, targetData, 0.25f, alpha, x, y);
			}
		};
		Widget row=new Widget(new HorizontalStack());
		row.addChild(iconPanel);
		row.addChild(new ScaledWidget(app.baseFont, app.textUtil.toString(), 0.7f));
		header.addVerticalSpacer(app.halfLineHeight);
		header.addChild(row);
		app.textUtil.reset();
		game.hud.appendOrderStatus(app.textUtil.buffer, currentSide, "");
		// The order-status label is added only when the hud wrote text.
		if (app.textUtil.toString().length()>0) details.addChild(new ScaledWidget(app.baseFont, app.textUtil.toString(), 0.7f));
		header.addChild(details);
		return header;
	}

	/**
	 * Returns null when the hud appends no health text; buildMenu checks for that before placing
	 * it.
	 */
	private Widget createInfoLabel () {
		app.textUtil.reset();
		game.hud.appendUnitHealth(app.textUtil.buffer, currentSide, "");
		if (app.textUtil.buffer.length()>0) return new ScaledWidget(app.baseFont, app.textUtil.toString(), 0.7f);
		return null;
	}

	/**
	 * The panel is created on first request with smallPadding spacing; later calls return the same
	 * instance, so its contents must be detached before a rebuild.
	 */
	private OverlayPanel getPanel (int region) {
		if (!panelCache.containsKey(region)) panelCache.put(region, new OverlayPanel(new VerticalStack(app.smallPadding)));
		return panelCache.get(region);
	}

	/**
	 * Folds the top and middle panels away while the board is panned or zoomed, and shows them
	 * again afterwards.
	 */
	private void setExpanded (boolean expanded) {
		menuFlag=expanded;
		getTopPanel().visibleProperty.setValue(expanded);
		getMiddlePanel().visibleProperty.setValue(expanded);
	}

	private OverlayPanel getBottomPanel () {
		return getPanel(2);
	}

	private OverlayPanel getTopPanel () {
		return getPanel(0);
	}

	private OverlayPanel getMiddlePanel () {
		return getPanel(1);
	}

	/**
	 * Rebuilds the whole menu from the given unit and actions. It clears the panels, assembles the
	 * header, unit and supply rows, then places them according to whether the screen is taller or
	 * wider.
	 */
	private void buildMenu (WarUnit currentSide, ArrayList<ActionType> actionList) {
		getTopPanel().detachAllChildren();
		getMiddlePanel().detachAllChildren();
		// This widget's own children are cleared too, because createActionButton also adds each
		// button and a filler to it.
		detachAllChildren();
		headerPanel=new Button(new HorizontalStack(app.spaceWidth));
		ScaledWidget label=new ScaledWidget(app.baseFont, currentSide.type.getDisplayName()+" \u2855", 1f);
		Button sideHeader=new Button(new HorizontalStack());
		sideHeader.setPolicies(SizeRule.FROM_CHILDREN, SizeRule.FROM_CHILDREN);
		sideHeader.addChild(label);
		sideHeader.setActionListener(new ClickListener() {
			@Override
			public void onClick (PointerInputEvent event, Widget widget) {
				game.actionController.openBuildScene(false);
			}
		});
		headerPanel.padding.set(app.smallPadding, 0, app.smallPadding, 0);
		headerPanel.addHorizontalSpacer(app.spaceWidth);
		headerPanel.addChild(sideHeader);
		addPlayerButtons();
		// The probability button appears only above rank 5, and the fog button only when
		// buildReplayInfo is off.
		if (canvas.loggedPlayer.getRank()>5) addSubscriptionButton();
		if (!game.buildReplayInfo) addFogOfWarButton();
		unitsPanel=new Button(new HorizontalStack(app.spaceWidth));
		supplyPanel=new Button(new HorizontalStack(app.spaceWidth));
		app.textUtil.reset();
		game.hud.appendPlayerName(app.textUtil.buffer, game.getPlayer(currentSide.owner));
		if (game.isOnline()&&game.players.length>2) app.textUtil.appendText(" (p"+(currentSide.owner+1)+")");
		// The own view shows currentSide against pendingTarget with showStack on. The enemy view
		// is the reverse with showStack off, so it appears only while targeting.
		ownSideView=new SideView(game, currentSide, game.actionController.pendingTarget, true);
		enemySideView=new SideView(game, game.actionController.pendingTarget, currentSide, false);
		unitsPanel.addHorizontalSpacer(app.spaceWidth);
		unitsPanel.addChild(ownSideView);
		unitsPanel.addChild(enemySideView);
		ownSideView.setActionListener(new ClickListener() {
			@Override
			public void onClick (PointerInputEvent event, Widget widget) {
				game.actionController.openBuildScene(false);
			}
		});
		unitsPanel.layoutFlags&=~4;
		final OverlayPanel panel=getTopPanel();
		addPanelDecoration(panel);
		actionsPanel=new Button(new HorizontalStack(app.spaceWidth));
		actionsPanel.setPolicies(SizeRule.FROM_CHILDREN, SizeRule.FROM_CHILDREN);
		if (SceneManager.getInstance().isScreenTaller()) {
			actionsPanel.padding.set(app.halfLineHeight, app.spaceWidth, app.lineHeight, app.spaceWidth);
		}
		else {
			actionsPanel.padding.set(app.halfLineHeight, app.spaceWidth, app.halfLineHeight, UiFactory.extraOffsetY+app.spaceWidth);
		}
		int count=0;
		boolean hasActions=false;
		// Skips the already pending action, actions blocked in local or practice games, MENU_STAY
		// when the list has five or more entries, and actions with no button (ATTACK). Example: a
		// five-entry list containing MENU_STAY yields at most four buttons.
		if (game.actionController.hasPendingActions()) for (int i=0;i<actionList.size();i++) {
			ActionType action=actionList.get(i);
			if (action==game.actionController.pendingType||(game.isLocalOrPractice()&&game.isActionBlocked(currentSide, action))) continue;
			if (action==ActionType.MENU_STAY&&actionList.size()>=5) continue;
			IconTextButton button=createActionButton(action, currentSide);
			if (button!=null) {
				actionsPanel.addChild(button);
				hasActions=true;
			}
			else continue;
			++count;
		}
		Widget info=createInfoLabel();
		Widget header;
		// With more than three buttons on a tall screen, the header moves into supplyPanel so the
		// unit row has room for the actions.
		if (count>3&&SceneManager.getInstance().isScreenTaller()) {
			header=createHeader(true);
			supplyPanel.addHorizontalSpacer(app.spaceWidth);
			supplyPanel.addChild(header);
		}
		else {
			header=createHeader(false);
			unitsPanel.addChild(header);
		}
		// On tall screens the actions follow a filler inside the unit row. Otherwise they go to
		// the middle panel, anchored at the right edge by updateButtonStates.
		if (hasActions) {
			unitsPanel.addFiller();
			if (SceneManager.getInstance().isScreenTaller()) {
				unitsPanel.addChild(actionsPanel);
			}
			else {
				getMiddlePanel().addChild(actionsPanel);
			}
			unitsPanel.layoutWeightX=1;
		}
		else unitsPanel.addHorizontalSpacer(app.spaceWidth);
		if (info!=null) {
			// The health label goes into supplyPanel on wide screens, or on tall screens when
			// there are actions; otherwise it is appended to the header.
			Widget infoHost=(SceneManager.getInstance().isScreenTaller()&&hasActions)||SceneManager.getInstance().isScreenWider()
				? supplyPanel
				: header;
			if (hasActions) supplyPanel.addHorizontalSpacer(app.spaceWidth);
			infoHost.addChild(info);
		}
		// Tall screens get a top panel spanning the canvas width. Wide screens size the panels
		// from their children, stack actions vertically with lineHeight spacing, and indent the
		// rows by extraOffsetX.
		if (SceneManager.getInstance().isScreenTaller()) {
			getTopPanel().setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_CHILDREN);
			getTopPanel().widthProperty.setValue(canvas.getWidth());
			getTopPanel().addChild(headerPanel);
			getTopPanel().addChild(unitsPanel);
			getTopPanel().addChild(supplyPanel);
		}
		else {
			this.setPolicies(SizeRule.FROM_PARENT, SizeRule.FROM_CHILDREN);
			getTopPanel().setPolicies(SizeRule.FROM_CHILDREN, SizeRule.FROM_CHILDREN);
			getMiddlePanel().setPolicies(SizeRule.FROM_CHILDREN, SizeRule.FROM_CHILDREN);
			actionsPanel.setLayout(new VerticalStack(app.lineHeight));
			headerPanel.addHorizontalSpacer(app.spaceWidth);
			getTopPanel().addChild(headerPanel);
			getTopPanel().addChild(unitsPanel);
			getTopPanel().addChild(supplyPanel);
			headerPanel.padding.left=unitsPanel.padding.left=supplyPanel.padding.left=UiFactory.extraOffsetX;
		}
		// Both panels end with an extraOffsetY spacer.
		getTopPanel().addVerticalSpacer(UiFactory.extraOffsetY);
		getMiddlePanel().addVerticalSpacer(UiFactory.extraOffsetY);
	}

	/**
	 * Gives the panel a nine-patch background at 85% alpha, with frame and padding taken from the
	 * shared dialog frame's outer margin.
	 */
	private void addPanelDecoration (final OverlayPanel panel) {
		NinePatchSprite bgSprite=app.guiSheet.getPatch(59);
		Widget background=new TableActor(bgSprite.buildPatch());
		background.setAlphaFraction(0.85f);
		panel.setMainOverlay(background);
		NinePatchLayout layout=app.dialogFrame;
		panel.setFirstImage(layout);
		panel.setPadding(layout.outerMargin);
	}

	@Override
	public void validateLayout () {
		// The rebuild runs before super so the new children are laid out in the same pass; anchors
		// are then reapplied to the fresh layout.
		if (getScene().isLayoutChanged()) {
			buildMenu(currentSide, actionList);
			super.validateLayout();
			updateButtonStates();
		}
		else super.validateLayout();
	}

	@Override
	public boolean hideIfVisible () {
		// Returns the visibility from before the call. waitingForTarget is cleared even when the
		// menu was already hidden.
		final boolean isVisible=visibleProperty.getValue();
		game.actionController.waitingForTarget=false;
		if (isVisible) {
			visibleProperty.setValue(false);
			final InGameScene gameScene=game.scene;
			gameScene.getRootLayer().removeChild(this);
			gameScene.getRootLayer().removeChild(getTopPanel());
			gameScene.getRootLayer().removeChild(getMiddlePanel());
			gameScene.getRootLayer().removeChild(getBottomPanel());
			// The reset is queued before the next update and only for a scene still on the stack;
			// toString labels the task.
			if (SceneManager.isInStackScene(gameScene)) {
				SceneManager.addPreUpdateTask(new Runnable() {
					@Override
					public void run () {
						PointerInput.initPointers();
						gameScene.layoutScene();
						gameScene.resetInput();
					}

					@Override
					public String toString () {
						return "InputReset:"+super.toString();
					}
				});
			}
		}
		return isVisible;
	}

	@Override
	public void showOptions (WarUnit currentSide, ArrayList<ActionType> actionList) {
		// Hides any earlier menu first, so the panels are detached before they are rebuilt and
		// attached again.
		hideIfVisible();
		menuFlag=false;
		this.currentSide=currentSide;
		this.actionList=actionList;
		visibleProperty.setValue(true);
		buildMenu(currentSide, actionList);
		updateButtonStates();
		layoutIfNeeded();
		final InGameScene gameScene=game.scene;
		// The widgets are attached before layoutScene so the new menu is positioned in the same
		// call.
		gameScene.getRootLayer().addChild(this);
		gameScene.getRootLayer().addChild(getTopPanel());
		gameScene.getRootLayer().addChild(getMiddlePanel());
		gameScene.layoutScene();
		gameScene.resetInput();
		PointerInput.initPointers();
		// The menu is shown at full alpha each time it opens.
		alphaProperty.animateTo(255, 0);
	}

	/**
	 * Maps an action to an icon id, or an image for MENU_UNDO. Returns null for ATTACK, and for
	 * TRANSFORM on an unlisted race. Otherwise builds a 128x128 button that runs performAction on
	 * click, with a label drawn under the icon at 0.6 scale.
	 */
	public IconTextButton createActionButton (final ActionType action, final WarUnit unit) {
		final IconTextButton button;
		NinePatchSprite png=null;
		int icon=0;
		// Attack gets no button here; any other unlisted action uses the default icon
		if (!action.equals(ActionType.ATTACK)) {
			if (action.equals(ActionType.MOVE)) icon=100;
			else if (action.equals(ActionType.MENU_STAY)) icon=69;
			else if (action.equals(ActionType.CAPTURE_TERRAIN)) icon=60;
			else if (action.equals(ActionType.ABILITY_DELIVER_PLAGUE)) icon=279;
			else if (action.equals(ActionType.ABILITY_DETONATE_EMP)) icon=428;
			else if (action.equals(ActionType.BUILD)) icon=124;
			else if (action.equals(ActionType.ABILITY_DETONATE_UV)) icon=427;
			else if (action.equals(ActionType.MENU_UNDO)) png=app.iconSheet.getAnim(153);
			else if (action.equals(ActionType.MENU_SWITCH_UNIT)) icon=435;
			else if (action.equals(ActionType.TRANSFORM)) {
				// A TRANSFORM unit of any other race leaves icon at 0 and png null, so no button
				// is made.
				UnitRace race=unit.type.race;
				if (race==UnitRace.Khraleans) icon=430;
				else if (race==UnitRace.Titans) icon=432;
				else if (race==UnitRace.Sapiens) icon=431;
			}
			else if (action.equals(ActionType.TELEPORT)) icon=429;
			else if (action.equals(ActionType.REPAIR)) icon=438;
			else if (action.equals(ActionType.BURY)) icon=unit.getDomain()==UnitType.Domain.GROUND_LIGHT
				? 436
				: 433;
			else if (action.equals(ActionType.RESURFACE)) icon=unit.getDomain()==UnitType.Domain.GROUND_LIGHT
				? 437
				: 434;
			else icon=374;
		}
		if (icon>0) button=app.createIconButton(game.scene, icon, null);
		else if (png!=null) button=app.createImageButton(game.scene, png, "", null);
		else button=null;
		if (button==null) return button;
		button.setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF);
		button.widthProperty.setValue(2*64);
		// The button and a filler are also added to this widget; the caller adds the button to
		// actionsPanel as well.
		addChild(button);
		addFiller();
		button.setActionListener(new ClickListener() {
			@Override
			public void onClick (PointerInputEvent event, Widget widget) {
				performAction(action);
			}
		});
		button.setHorizontalAlign(Alignment.CENTER);
		button.heightProperty.setValue(2*64);
		button.resetHeightPolicy();
		// The icon is unlocked so it can be scaled to fill 96 inside the 128 button.
		button.getIcon().unlockSize();
		button.getIcon().scaleToFill(96);
		// Label text comes from the id returned by iconForAction, capitalised.
		final String buttonText=StringUtils.capitalize(textFor(iconForAction(game, action, unit)));
		final WrappedTextLabel buttonLabel=app.createLabel(buttonText);
		// Labels for move, stay, repair and undo are dimmed to 35% alpha.
		if (action==ActionType.MOVE||action==ActionType.MENU_STAY||action==ActionType.REPAIR||action==ActionType.MENU_UNDO) buttonLabel.setAlphaFraction(0.35f);
		final IconTextButton buttonRef=button;
		button.preDrawHook=new Renderer() {
			@Override
			public void render (Graphics g, float x, float y) {
				// The Graphics scale is saved and restored around the label so later drawing is
				// not affected.
				float sx=g.getScaleX(), sy=g.getScaleY();
				g.setScale(0.6f);
				// Centres the scaled label under the button. Example: inner width 128 and label
				// width 100 give lx = x + 64 - 30 = x + 34; ly puts it at the button's bottom
				// edge.
				float lx=x+buttonRef.getInnerWidth()/2-buttonLabel.getInnerWidth()*0.6f/2;
				float ly=y+buttonRef.getInnerHeight();
				buttonLabel.drawWithEffects(g, lx, ly);
				g.setScaleXY(sx, sy);
			}
		};
		drawLabel(action, button);
		return button;
	}

	/**
	 * Runs every frame. Top and middle panels are anchored at the screen's top edge (y = screen
	 * height); tutorial games with no triggers anchor them at MIN instead of MAX. The middle panel
	 * is right-anchored at screen width, and the bottom panel gets the MAX anchor and spaceWidth
	 * padding on all sides.
	 */
	public void updateButtonStates () {
		if (game.isTutorialGame()&&game.mission.getTriggerManager().getTriggerCount()==0) {
			getTopPanel().anchorY=getMiddlePanel().anchorY=Alignment.MIN;
		}
		else {
			getTopPanel().anchorY=getMiddlePanel().anchorY=Alignment.MAX;
		}
		final Alignment right=getMiddlePanel().anchorX=Alignment.MAX;
		getTopPanel().xProperty.setValue(0);
		getMiddlePanel().xProperty.setValue(SceneManager.getScreenWidth());
		getTopPanel().yProperty.setValue(SceneManager.getScreenHeight());
		getMiddlePanel().yProperty.setValue(SceneManager.getScreenHeight());
		getBottomPanel().xProperty.setValue(0);
		getBottomPanel().anchorY=right;
		Margin padding=getBottomPanel().padding;
		final float baseGap=app.spaceWidth;
		padding.set(baseGap, baseGap, baseGap, baseGap);
	}

	@Override
	public void updateFrame (int changeFlags) {
		super.updateFrame(changeFlags);
		// Action buttons are hidden while a target is being chosen.
		actionsPanel.visibleProperty.setValue(!game.actionController.waitingForTarget);
		WarUnit defender=game.actionController.pendingTarget;
		// A null pending target keeps the previous one. A new one is written into both views so
		// the enemy view draws it and the own view computes reach against it.
		if (defender!=null&&enemySideView.side!=defender) {
			enemySideView.side=defender;
			ownSideView.otherSide=defender;
		}
	}

	@Override
	public void onFrameUpdate (int changeFlags) {
		super.onFrameUpdate(changeFlags);
		updateButtonStates();
		// Panel anchoring above still runs while the scene is not running; the collapse logic does
		// not.
		if (!this.isRunning()) return;
		if (game.panning||game.zooming) {
			// Collapse once the active pointers have moved more than 80 px in total
			float touchSum=0;
			// Sums squared drag distances of the first five pointers. Example: one pointer dragged
			// 60,60 gives 7200, which exceeds 6400 and collapses the menu; two pointers each
			// dragged 50,0 give 5000 and do not.
			for (int i=0;i<5;i++) {
				Pointer pointer=PointerInput.pointer(i);
				if (pointer.isDragged()||pointer.tapCancelled) touchSum=touchSum+(pointer.posX-pointer.dragStartX)*(pointer.posX-pointer.dragStartX)+(pointer.posY-pointer.dragStartY)*(pointer.posY-pointer.dragStartY);
			}
			if (touchSum>80*80&&menuFlag) setExpanded(false);
		}
		else if (!menuFlag) setExpanded(true);
	}

	/**
	 * Draws the tile, its overlay, the unit sprite, its icons and its hit points at the given
	 * scale and alpha. When a defender is given, it and the extra true flag go to drawHitPoints;
	 * otherwise null and false.
	 */
	public void drawUnitOnBoard (Graphics g, float scale, int alpha, float x, float y, Tile tile, boolean shadow, WarUnit attacker, WarUnit defender, boolean drawOverlay) {
		final boolean ownUnit=game.isOwnedBy(attacker, game.getCurrentPlayerIndex());
		BoardRenderer painter=game.uiInput;
		// ogresMode draws the tile at the origin of a translated world matrix; a failure there is
		// printed and the rest is still drawn.
		if (GameConfig.ogresMode) try {
			SpineAnimPlayer.applyWorldMatrix(g, x, y, scale);
			painter.getTerrainPainter().drawTileScaled(g, tile, scale, alpha, 0, 0);
			SpineAnimPlayer.restoreWorldMatrix(g);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		else painter.getTerrainPainter().drawTileScaled(g, tile, scale, alpha, x, y);
		painter.drawTerrainOverlay(g, tile, scale, alpha, x, y);
		// alpha goes into the top byte of a white tint, so 255 gives 0xFFFFFFFF; the position is
		// divided by scale because the sprite call scales it back.
		painter.drawUnitSprite(attacker, g, alpha<<24|0x00FFFFFF, scale, 160, tile, x/scale, y/scale);
		painter.drawUnitIcons(attacker, g, tile, x, y);
		if (defender!=null) painter.drawHitPoints(attacker, ownUnit, g, tile, x, y, !ownUnit, true, shadow, true, defender, drawOverlay);
		else painter.drawHitPoints(attacker, ownUnit, g, tile, x, y, !ownUnit, true, shadow, false, null, drawOverlay);
	}
}
