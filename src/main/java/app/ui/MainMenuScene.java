/*
 * Defines the main menu's action bar with five buttons: shop, chat, community, tournaments and the
 * tube dialog. buildButtons runs from the ActionBarScene constructor and creates the buttons in
 * that order. Each click records an analytics label and then opens a scene. updateFrame enables or
 * disables four of the buttons from the canvas's disconnected flag. refreshButtons highlights the
 * shop and sets its badge from the player's new-item count.
 */
package app.ui;

import app.battle.Category;
import app.battle.DailyChallengeState;
import app.battle.Game;
import app.diagnostics.TextSize;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.ui3.CountBadge;
import app.widget.IconTextButton;
import app.input.ClickListener;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.Widget;
import calnenix.AdManager;
import calnenix.scene.chat.ChatScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.games.CalnenixTubeInteractionDialogScene;
import calnenix.scene.iap.ShopScene;
import calnenix.scene.menu.online.CommunityMenuScene;
import calnenix.scene.tournament.TournamentsScene;

public class MainMenuScene extends ActionBarScene {

	/**
	 * refreshButtons reads this button's enabled state before changing its look.
	 */
	public IconTextButton shopButton;

	private IconTextButton chatButton;

	private IconTextButton communityButton;

	private IconTextButton tournamentsButton;

	private IconTextButton uniTubeButton;

	/**
	 * Stays null until buildButtons runs and is drawn through the shop button's preDrawHook.
	 */
	private CountBadge shopBadge;

	public MainMenuScene(Scene origin) {
		super(origin);
	}

	@Override
	protected void buildButtons(Scene origin) {
		this.app.imageSize = TextSize.LARGE;
		this.shopButton = addButton(origin, 113, new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget source) {
				trackAction("SHOP");
				// The shop tab opens with 100 or more coins and the bank tab otherwise, so 99
				// coins open BANK and 100 open SHOP.
				final ShopScene.ShopTab tab = canvas.loggedPlayer.getCoins() >= 100 ? ShopScene.ShopTab.SHOP : ShopScene.ShopTab.BANK;
				ShopScene.openTab(tab);
			}
		});
		shopBadge = new CountBadge(shopButton);
		shopButton.preDrawHook = shopBadge;
		this.chatButton = addButton(origin, 111, new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget source) {
				trackAction("CHAT");
				SceneManager.show(new ChatScene());
			}
		});
		this.communityButton = addButton(origin, 173, new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget source) {
				trackAction("COMMUNITY");
				SceneManager.show(new CommunityMenuScene());
			}
		});
		this.tournamentsButton = addButton(origin, 38, new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget source) {
				trackAction("TOURNAMENTS");
				SceneManager.show(new TournamentsScene());
			}
		});
		this.uniTubeButton = addButton(origin, 417, new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget source) {
				trackAction("UNITUBE");
				final DialogScene dialog = new CalnenixTubeInteractionDialogScene();
				final Widget panel = new Widget(new VerticalStack(app.spacing));
				panel.addVerticalSpacer(app.sectionSpacing);
				panel.validateLayout();
				dialog.setContent(panel);
				SceneManager.show(dialog);
				// Also requests an interstitial ad in the tube placement when the dialog opens.
				canvas.adManager.requestAd(new Game(0, Category.DEFAULT), AdManager.AdPlacementKind.INTERSTITIAL_UNITUBE);
			}
		});
		// The layout is invalidated once, after all the buttons and fillers have been added.
		this.invalidateLayout();
	}

	/**
	 * The shop is highlighted when the flag is set or newItemCount (the shop's new items) is above 0.
	 * The badge always takes newItemCount, but colours and fade are applied only while the button is enabled.
	 */
	public void refreshButtons(boolean isNewFlag) {
		final DailyChallengeState player = this.app.canvas.loggedPlayer;
		final boolean isEnabled = isNewFlag || player.newItemCount > 0;
		if (shopBadge != null) {
			shopBadge.count = player.newItemCount;
		}
		if (shopButton.enabledProperty.get()) {
			this.app.setBlueToGreen(shopButton, isEnabled);
			this.app.setFadeAlpha(shopButton, 128, isEnabled);
		}
	}

	@Override
	public void updateFrame(int flags) {
		super.updateFrame(flags);
		// The community button is not touched here, so it keeps its own enabled state while the
		// canvas is disconnected.
		final boolean isActive = !this.canvas.disconnected;
		this.chatButton.enabledProperty.set(isActive);
		this.shopButton.enabledProperty.set(isActive);
		this.tournamentsButton.enabledProperty.set(isActive);
		this.uniTubeButton.enabledProperty.set(isActive);
	}
}
