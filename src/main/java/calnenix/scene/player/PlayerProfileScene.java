/*
 * Shows a loaded player record in a tabbed scene with five tabs (details, friends, teams,
 * achievements, maps), each a scrolling menu rebuilt from the shared profile object. The static
 * loaders send a load request and push the scene only after it succeeds, passing an optional setup
 * callback that runs at the end of buildTabs. While the scene is entered, one handler listens for
 * several server command types and rebuilds the selected tab on success, and onLeave removes the
 * same registrations. Each tab clears and refills its MenuBuilder in refreshTab, which runs when
 * the tab becomes active or data changes; static helpers add stat, rating and list sections other
 * menus can reuse.
 */
package calnenix.scene.player;

import scene.LabelActor;
import app.battle.CommandType;
import app.battle.DailyChallengeState;
import app.battle.Game;
import app.battle.Team;
import app.battle.TextUtil;
import app.battle.UnitRace;
import app.command.CommandHandler;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.config.GameConfig;
import app.diagnostics.Version;
import editor.TextEditor;
import app.input.ClickListener;
import app.maps.MapFilter;
import anim.MarkupFont;
import anim.Gob;
import app.ui3.Country;
import app.ui3.HouseBannerHelper;
import app.ui3.UiFactory;
import app.pointer.PointerInputEvent;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.level2.MapInfo;
import app.ui.MainMenuBar;
import app.ui.MainMenuProvider;
import app.chat2.ItemList;
import calnenix.menu.ExpandableMenuItem;
import calnenix.menu.GameFinishedMenuItem;
import calnenix.menu.MenuBuilder;
import calnenix.menu.MenuItem;
import calnenix.menu.GameListScene;
import calnenix.menu.PlayerInteractionMenuItem;
import app.request2.ValueRequest;
import app.render.Graphics;
import app.request3.GameLoadRequest;
import app.request3.PlayerSyncCommand;
import app.request3.CampaignActionRequest;
import roster.TeamButton;
import ui.ScrollViewport;
import app.seats.GameRewardScene;
import app.seats.TextBuilder;
import app.session.CodeScene;
import game.scene.Scene;
import game.scene.SceneManager;
import text.StringUtils;
import app.tournament.Tournament;
import app.tournament.TournamentItem;
import ui.widget.Alignment;
import ui.widget.ChoiceGroup;
import ui.widget.Renderer;
import ui.widget.Widget;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.WrappedTextLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import calnenix.CalneNixCanvas;
import calnenix.game.ui.Toast;
import calnenix.maps.editor.scene.MapBrowserScene;
import calnenix.maps.editor.scene.MapEditorScene;
import calnenix.scene.account.TabScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.FindPlayerProfileDialogScene;
import calnenix.scene.dialog.FindTeamProfileDialogScene;
import calnenix.scene.game.MapInteractionDialogScene;
import calnenix.scene.games.FinishedGameInteractionDialogScene;
import calnenix.scene.team.SelectTeamSizeMenuDialogScene;
import calnenix.scene.tournament.TournamentsScene;

/**
 * Scene that displays a player's profile information using a tab-based layout.
 * Shows player details, statistics, game lists, and associated teams with
 * interactive menus.
 */
public class PlayerProfileScene extends TabScene implements MainMenuProvider {

	// Interface for post-construction setup
	public interface SceneSetup {
		/**
		 * Called once, at the end of buildTabs, after every tab is added and the selected one is
		 * refreshed, so it can safely call showTab.
		 */
		void configure(PlayerProfileScene scene);
	}

	/**
	 * Set by loadAndShowProfile before the scene is pushed; null means buildTabs skips the extra
	 * setup.
	 */
	private SceneSetup initializer;

	@Override
	public MainMenuBar getMainMenu() {
		// The same bar is added to the root layout in buildTabs and serves as the tab strip.
		return tabGroup;
	}

	// Profile tab type selection
	public static enum ProfileTabType {
		/**
		 * showTab maps each value to exactly one of the five tab fields.
		 */
		PROFILE, FRIENDS, TEAMS, ACHIEVEMENTS, MAPS
	}

	/**
	 * Created in buildTabs from the find-player and find-team factories; TeamsTab swaps which one
	 * sits in layer 2.
	 */
	private IconTextButton viewNormal, viewActive;
	ProfileTab profileTab, friendsTab, teamsTab, achievementsTab, mapsTab;
	/**
	 * Each ProfileTab constructor appends itself here, so the order follows the construction order
	 * in buildTabs.
	 */
	private List<ProfileTab> tabs = new ArrayList<>();

	/**
	 * One handler shared by every command type registered in onEnter, so any successful command of
	 * those types triggers a rebuild of the selected tab.
	 */
	private CommandHandler eventListener = new CommandHandler() {
		@Override
		public boolean handle(ServerCommand cmd, boolean success) {
			// Failed commands are ignored entirely, so the tab keeps its current rows.
			if (success) {
				// For type 39 the request value is an id; the owned map array is replaced by the
				// result of removing that id, so the maps tab drops it on the refresh below.
				if (cmd.commandType == 39) {
					ValueRequest request = (ValueRequest) cmd;
					DailyChallengeState profile = PlayerProfileScene.this.profile;
					profile.ownedUnits = MapInfo.removeById(profile.ownedUnits, request.getValue());
				}
				refreshCurrentTab();
			}
			return false;
		}

	};
	/** The player profile displayed by this scene. */
	public final DailyChallengeState profile;
	/**
	 * Comes from the load request's isForeign flag; DetailsTab adds the stats row only when it is
	 * true.
	 */
	private boolean showStats;
	private final MainMenuBar tabGroup;
	/**
	 * Built once per scene and bound to this profile, so every notes edit reuses the same callback
	 * and request target.
	 */
	private final TextEditor.Listener notesListener;

	/**
	 * Private, so instances exist only through loadAndShowProfile after a successful load.
	 */
	private PlayerProfileScene(DailyChallengeState data, boolean b) {
		profile = data;
		showStats = b;
		tabGroup = new MainMenuBar(this);
		notesListener = new TextEditor.Listener() {
			@Override
			public void onTextEntered(boolean cancelled, String text) {
				// A cancelled edit sends no request and leaves the notes untouched.
				if (!cancelled) {
					ServerCommand request = new CampaignActionRequest(HouseBannerHelper.GroupType.PLAYER, data.id, text);
					request.addListener(new CommandListener() {
						@Override
						public void onResult(boolean success) {
							// The local notes change only after the server confirms, so a failed
							// request keeps the previous text.
							if (success) {
								data.notes = text;
								SceneManager.removeScenes(FinishedGameInteractionDialogScene.class);
								Toast.show("Player notes updated!");
							}
						}
					});
					request.execute();
				}
			}
		};
	}

	@Override
	public boolean allowsDuplicates() {
		// Returns false when the found scene shows the same player id, so a second scene for one
		// player is refused while profiles of different players may stack.
		Scene scene = SceneManager.findScene(PlayerProfileScene.class);
		return !(scene instanceof PlayerProfileScene && ((PlayerProfileScene)scene).profile != null && ((PlayerProfileScene)scene).profile.id == profile.id);
	}

	@Override
	public void onEnter() {
		super.onEnter();
		// These ten registrations must match the removals in onLeave; a type added here but not
		// there would keep calling this handler after the scene is left.
		ServerCommand.registerHandler((byte) 13, eventListener);
		ServerCommand.registerHandler((byte) 27, eventListener);
		ServerCommand.registerHandler((byte) 28, eventListener);
		ServerCommand.registerHandler((byte) 45, eventListener);
		ServerCommand.registerHandler((byte) 39, eventListener);
		ServerCommand.registerHandler((byte) 43, eventListener);
		ServerCommand.registerHandler((byte) 44, eventListener);
		ServerCommand.registerHandler((byte) 50, eventListener);
		ServerCommand.registerHandler((byte) 63, eventListener);
		ServerCommand.registerHandler((byte) 90, eventListener);
	}

	@Override
	public void onLeave() {
		// Handlers are removed before super.onLeave so no command refreshes a tab of a scene that
		// is already leaving.
		ServerCommand.removeHandler((byte) 13, eventListener);
		ServerCommand.removeHandler((byte) 27, eventListener);
		ServerCommand.removeHandler((byte) 28, eventListener);
		ServerCommand.removeHandler((byte) 45, eventListener);
		ServerCommand.removeHandler((byte) 39, eventListener);
		ServerCommand.removeHandler((byte) 43, eventListener);
		ServerCommand.removeHandler((byte) 44, eventListener);
		ServerCommand.removeHandler((byte) 50, eventListener);
		ServerCommand.removeHandler((byte) 63, eventListener);
		ServerCommand.removeHandler((byte) 90, eventListener);
		super.onLeave();
	}

	/**
	 * Only the text id shapes the item; the label comes from getString and the click goes to the
	 * given listener.
	 */
	private MenuItem createMenuItem(int iconIndex, int textId, ClickListener button) {
		return createButton(getString(textId), button);
	}

	private MenuItem createButton(String text, ClickListener button) {
		MenuItem menuItem = MenuItem.createLabel(text);
		menuItem.setAction(button);
		return menuItem;
	}

	/**
	 * Setups the scene.
	 */
	@Override
	protected void buildTabs(ChoiceGroup g) {
		// The tab bar is added first, with priority 0, ahead of the layer buttons.
		rootLayout.addChildWithPriority(0, tabGroup);
		viewNormal = app.createFindPlayerButton(this);
		viewActive = app.createFindTeamButton(this);
		// Layer 2 starts with the find-player button; TeamsTab replaces it with the find-team
		// button while active.
		addLayer(2, viewNormal);
		addLayer(2, createDefaultTransition());
		profileTab = new DetailsTab();
		friendsTab = new FriendsTab();
		teamsTab = new TeamsTab();
		achievementsTab = new AchievementsTab();
		mapsTab = new MapsTab();

		// Each option pairs a button built from two numbers with one tab; the order of these calls
		// is the order of the strip.
		g.addOption(g.createIndexedButton(this, 50, 300), profileTab);
		g.addOption(g.createIndexedButton(this, 23, 302), friendsTab);
		g.addOption(g.createIndexedButton(this, 24, 1024), teamsTab);
		g.addOption(g.createIndexedButton(this, 33, 873), achievementsTab);
		g.addOption(g.createIndexedButton(this, 64, 850), mapsTab);
		// Rebuilds whichever tab the group has selected at this point.
		refreshCurrentTab();
		// Runs last so the callback sees every tab built and can switch tabs.
		if (initializer != null) initializer.configure(this);
	}

	/**
	 * Shows the player's profile.
	 */
	public static void openProfile(int id) {
		loadAndShowProfile(new GameLoadRequest(id), null);
	}

	public static void openProfileWithSetup(int id, SceneSetup setup) {
		loadAndShowProfile(new GameLoadRequest(id), setup);
	}

	/**
	 * The scene is created inside the success callback, where request.player and request.isForeign
	 * are read; a failed load pushes nothing.
	 */
	public static void loadAndShowProfile(GameLoadRequest request, final SceneSetup setup) {
		request.addListener(new CommandListener() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					PlayerProfileScene scene = new PlayerProfileScene(request.player, request.isForeign);
					scene.initializer = setup;
					SceneManager.pushScene(scene);
				}
			}
		});
		request.execute();
	}

	/**
	 * Lists of up to five entries go inline under a plain label item; longer lists become one
	 * expandable item. Example: 5 friends are listed inline, 6 go into an expandable item that
	 * starts expanded when expandLimit is 20.
	 */
	public static void addSelectableList(String label, List<MenuItem> list, int expandLimit, GameListScene panel) {
		MenuBuilder builder = panel.getItemMenu();
		if (list.size() <= 5) {
			builder.add(new MenuItem(label));
			builder.items.addAll(list);
			return;
		}
		showSelectionDialog(label, list, expandLimit, panel);
	}

	public static void showSelectionDialog(String label, List<MenuItem> list, int expandLimit, GameListScene panel) {
		MenuBuilder builder = panel.getItemMenu();
		// The expandable item owns the whole entry list and the panel it expands inside.
		ExpandableMenuItem item = new ExpandableMenuItem(list, panel);
		item.setLabels(Alignment.MAX, "", label);
		item.action = new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget source) {
				// Clicking the header only clears the panel's selection; expanding is left to the
				// item.
				panel.setSelectedIndex(-1);
			}
		};
		builder.add(item);
		// Negative limits and short lists start expanded
		if (expandLimit < 0 || list.size() <= expandLimit) {
			item.setExpanded(true);
		}
	}

	/**
	 * Each of the three result rows shows the player's own count and, when positive, the team
	 * count beside it.
	 */
	public static void addProfileStats(MenuBuilder menu, CommandType profile) {
		UiFactory ui = UiFactory.getInstance();
		menu.addItem(ui.getText(291), formatRaceColumn(profile, profile.wins, profile.teamWins));
		menu.addItem(ui.getText(292), formatRaceColumn(profile, profile.draws, profile.teamDraws));
		menu.addItem(ui.getText(293), formatRaceColumn(profile, profile.losses, profile.teamLosses));
		menu.addStatItem(ui.getText(768), profile.longestWinStreak);
		menu.addStatItem(ui.getText(769), profile.currentWinStreak);
	}

	// Pads both counts to the widest value of their column so the rows line up
	private static String formatRaceColumn(CommandType profile, int wins, int losses) {
		// Example: wins 120, draws 7, losses 45 give a width of 3 digits, so the draws count 7 is
		// padded with two en spaces to line up under 120.
		String s = MarkupFont.formatPadded(wins, maxDigits(profile.wins, profile.draws, profile.losses), '\u2002') + "\u2804";
		// A team count of zero adds nothing, leaving only the first column for that row.
		if (losses > 0) {
			String prefix = s + "  ";
			s = prefix + MarkupFont.formatPadded(losses, maxDigits(profile.teamWins, profile.teamDraws, profile.teamLosses), ' ') + "\u2802";
		}
		return s;
	}

	/** Digit count of the largest of the three values. */
	private static int maxDigits(int a, int b, int c) {
		// Example: max(120, 7, 45) is 120, whose text "120" has length 3.
		return String.valueOf(Math.max(a, Math.max(b, c))).length();
	}

	private boolean isOwnProfile() {
		// Ownership is decided by comparing ids with the logged-in player.
		return canvas.loggedPlayer.id == profile.id;
	}

	public static DialogScene showFirstHelpDialog() {
		return DialogScene.showMessage(1353, 1354);
	}

	public static DialogScene showSecondHelpDialog() {
		return DialogScene.showMessage(1355, 1356);
	}

	private void refreshCurrentTab() {
		// When nothing or a non-tab is selected, nothing is rebuilt.
		ChoiceGroup.Selectable selected = choiceGroup.getSelected();
		if (selected instanceof ProfileTab) {
			((ProfileTab) selected).refreshTab();
		}
	}

	public void showTab(ProfileTabType type) {
		switch (type) {
			case PROFILE:
				choiceGroup.select(profileTab);
				break;
			case FRIENDS:
				choiceGroup.select(friendsTab);
				break;
			case TEAMS:
				choiceGroup.select(teamsTab);
				break;
			case ACHIEVEMENTS:
				choiceGroup.select(achievementsTab);
				break;
			case MAPS:
				choiceGroup.select(mapsTab);
				break;
			default:
				break;
		}
	}

	/**
	 * Base of every tab: a scroll viewport holding a GameListScene whose MenuBuilder is cleared
	 * and refilled by refreshTab through the subclass addItems.
	 */
	private abstract class ProfileTab extends ScrollViewport implements ChoiceGroup.Selectable {
		protected GameListScene container;
		protected MenuBuilder items;

		public ProfileTab() {
			// Registration happens during construction, before the subclass constructor body runs.
			tabs.add(this);
			items = (container = new GameListScene()).getItemMenu();
			app.applyStyle(this);
			// Draws a faded badge behind the tab for flagged profiles
			preDrawHook = new Renderer() {
				@Override
				public void render(Graphics g, float x, float y) {
					// The first flag is checked first, so a profile with both flags gets only
					// sprite 7.
					if (profile.hasFlag(256L)) {
						Gob sprite = app.iapSheet.getSprite(7);
						float width = sprite.width * 2.0F;
						float height = sprite.height * 2.0F;
						// Drawn at twice sprite size, starting at half the screen width plus the
						// doubled offset and centred vertically. Example: a 40 by 30 sprite in a
						// 500 tall tab is drawn 80 by 60 at y plus 220 plus twice offsetY.
						float drawX = x + SceneManager.getScreenWidth() * 0.5F + sprite.offsetX * 2.0F;
						float drawY = y + (ProfileTab.this.getHeight() - height) / 2.0F + sprite.offsetY * 2.0F;
						// The previous alpha is saved and restored so the menu drawn afterwards is
						// not faded.
						int alpha = g.getAlpha();
						g.setAlpha(76);
						sprite.drawScaled(g, drawX, drawY, 0, width, height);
						g.setAlpha(alpha);
					} else if (profile.hasFlag(1024L)) {
						Gob sprite = app.iapSheet.getSprite(3);
						float width = sprite.width * 2.0F;
						float height = sprite.height * 2.0F;
						float drawX = x + SceneManager.getScreenWidth() * 0.5F + sprite.offsetX * 2.0F;
						float drawY = y + (ProfileTab.this.getHeight() - height) / 2.0F + sprite.offsetY * 2.0F;
						int alpha = g.getAlpha();
						g.setAlpha(76);
						sprite.drawScaled(g, drawX, drawY, 0, width, height);
						g.setAlpha(alpha);
					}
				}
			};
			// Only horizontal padding is set here; initTab sets the bottom.
			padding.set(0.0F, app.marginX, 0.0F, app.marginX);
			items = (container = new GameListScene()).getItemMenu();
			// initTab is overridable and runs inside this constructor, before subclass field
			// initializers; the null checks in the AchievementsTab and MapsTab overrides rely on
			// their fields still being null here.
			initTab();
		}

		/**
		 * Inactive players are dropped, the rest sorted and turned into interaction items, then
		 * handed to addSelectableList; collapse gives a limit of 20, otherwise Integer.MAX_VALUE
		 * keeps the list always expanded.
		 */
		protected void addGameList(int titleId, List<CommandType> players, boolean collapse) {
			String title = app.getText(titleId);
			List<CommandType> visible = new ArrayList<>(players.size());
			for (CommandType player : players) {
				if (player.isInactive()) {
					continue;
				}
				visible.add(player);
			}
			// If every player is inactive or the list is empty, the whole section, label included,
			// is omitted.
			if (visible.size() == 0) {
				return;
			}
			Collections.sort(visible, CommandType.COMPARATOR);
			String label = getFormattedText(visible.size(), title);
			List<MenuItem> entries = new ArrayList<>();
			// True when the viewed profile is not the logged-in player, which changes how names
			// are written.
			boolean foreign = !profile.equals(canvas.loggedPlayer);
			for (CommandType player : visible) {
				if (player != null) {
					// padAfter is false for the name line and set back to true for the detail
					// line, so both strings need their own reset.
					textBuilder.padAfter = false;
					String name = textBuilder.reset().openHighlight().appendPlayerName(player, foreign, false)
							.appendOnlineState(player.onlineState).appendPlayerIcon(player).toString();
					textBuilder.padAfter = true;
					String detail = textBuilder.reset().appendPlayer(player).toString();
					entries.add(new PlayerInteractionMenuItem(name, detail, player));
				}
			}
			// Example: 30 followers with collapse true exceed 5, so they get an expandable item,
			// and 30 exceeds 20, so it starts collapsed.
			addSelectableList(label, entries, collapse ? 20 : Integer.MAX_VALUE, container);
		}

		public void addEditableHeader() {
			textBuilder.prefixChar = '\u2513';
			textBuilder.reset().appendPlayerIcon(profile).appendPlayer(profile);
			textBuilder.prefixChar = '\u2512';
			MenuItem header = items.addHeader(textBuilder.toString());
			header.textScale = 2.0F;
			// Only on the player's own profile does the header open account editing; for others it
			// is plain text.
			if (isOwnProfile()) {
				header.setAction(new ClickListener() {
					@Override
					public void onClick(PointerInputEvent event, Widget source) {
						container.setSelectedIndex(-1);
						PlayerAccountScene.openWithMode(PlayerAccountScene.AccountEditMode.NONE);
					}
				});
			}
		}

		protected void initTab() {
			addChild(container);
			// Bottom padding of half a line keeps the last row clear of the edge.
			padding.bottom = UiFactory.getInstance2().halfLineHeight;
		}

		/**
		 * Every rebuild starts from an empty menu, so addItems must add all of its rows each time;
		 * the separators frame the content and the layout is refreshed last.
		 */
		public final void refreshTab() {
			items.items.clear();
			items.addSeparator();
			addItems();
			items.addSeparator();
			items.addSeparator();
			container.refreshLayout();
		}

		@Override
		public void setActive(Scene parentScene, boolean active) {
			// Deactivation does nothing; the rows stay until the next activation rebuilds them.
			if (active) {
				refreshTab();
			}
		}

		public void release() {}

		public abstract void addItems();
	}

	/**
	 * Profile details: header, biography, notes, interaction, country, platform, role, linked
	 * accounts, tournament symbols, dates, ratings and statistics, in that order.
	 */
	private class DetailsTab extends ProfileTab {
		public DetailsTab() {
			super();
			// Auto-scroll is turned off so rebuilding the rows does not jump to a selected item.
			container.setAutoScrollToSelection(false);
		}

		/**
		 * A non-empty logo string is shown as a header; when empty, only the owner gets a
		 * placeholder item, and other viewers get no row. Only the owner's row is clickable.
		 */
		public void addBiographyItem() {
			MenuItem bioItem;
			if (!CalneNixCanvas.isEmpty(profile.logo)) {
				textBuilder.reset().appendText(profile.logo);
				if(isOwnProfile()) {
					textBuilder.append('\u2002');
					textBuilder.appendText(app.getMenuSymbol());
				}
				bioItem = items.addHeader(textBuilder.toString());
			}else {
				if(isOwnProfile()) {
					bioItem = items.addLocalizedItem(1057, app.getMenuSymbol());
				}else {
					bioItem = null;
				}
			}
			if(bioItem != null && isOwnProfile()) {
				bioItem.setAction(new ClickListener() {
					@Override
					public void onClick(PointerInputEvent event, Widget source) {
						container.setSelectedIndex(-1);
						PlayerAccountScene.openWithMode(PlayerAccountScene.AccountEditMode.EDIT_BIOGRAPHY);
					}});
			}
		}

		private void addCountryItem() {
			// The owner always sees the country row; other viewers see it only when the
			// description names a known country.
			if (isOwnProfile() || Country.hasName(profile.description)) {
				textBuilder.reset().appendCountry(profile);
				if (isOwnProfile()) {
					textBuilder.append('\u2002');
					textBuilder.appendText(app.getMenuSymbol());
				}
				MenuItem widget = items.addItem(getString(1314), textBuilder.toString());
				if (isOwnProfile()) {
					widget.setAction(new ClickListener() {
						@Override
						public void onClick(PointerInputEvent event, Widget source) {
							container.setSelectedIndex(-1);
							PlayerAccountScene.openWithMode(PlayerAccountScene.AccountEditMode.SELECT_COUNTRY);
						}
					});
				}
			}
		}

		public void addInteractionItem() {
			// The interaction button appears only for other players who are not inactive.
			if (!isOwnProfile() && !profile.isInactive()) {
				items.add(createInteractionButton());
				items.addSeparator();
			}
		}

		public void addNotesItem() {
			// Notes are private to the viewer about other players, so the owner never sees this
			// row.
			if (profile.id != canvas.loggedPlayer.id) {
				String text = CalneNixCanvas.isEmpty(profile.notes) ? getString(1760) : profile.notes;
				// Empty notes use the placeholder text in the darker of the two colours; OR with
				// 0xFF000000 makes the colour fully opaque.
				int color = CalneNixCanvas.isEmpty(profile.notes) ? 0x8B008B : 0xFF00FF;
				items.addHeader(textBuilder.reset().appendLabeled(text, color | 0xFF000000).appendText(app.getMenuSymbol())
						.toString()).setAction(new ClickListener() {
					@Override
					public void onClick(PointerInputEvent event, Widget source) {
						// Holders of this flag edit the notes inline, up to 1000 characters, with
						// notesListener sending the change; everyone else gets the notepad
						// instead.
						if(canvas.loggedPlayer.hasFlag(281474976710656L)){
							canvas.getTextEditor().edit(getString(1724),
									profile.notes, 1000, 0, notesListener);
						}else{
							HouseBannerHelper.openNotepad();
						}
					}
				});
				items.addSeparator();
			}
		}

		private void addRecordsItem() {
			// Linked accounts form a section that collapses past 20 entries; the unlink item is
			// added only for viewers holding the flag.
			if (profile.linkedPlayers.size() > 0) {
				addGameList(1252, profile.linkedPlayers, true);
				if (canvas.loggedPlayer.hasFlag(131072L)) {
					items.add(addUnlinkItem());
				}
			}
		}

		private void addSubscriptionItem() {
			// Moderator wins when both roles are set; the empty string is never shown because the
			// guard needs at least one role.
			if (profile.isModerator() || profile.isAdmin()) {
				items.addItem(getString(1116), profile.isModerator() ? getString(1117) : profile.isAdmin() ? getString(1118) : "");
			}
		}

		private void addStatsItem() {
			// Skipped unless showStats is set and at least one of the three counts is nonzero.
			if (showStats && !(profile.firstStat == 0 && profile.secondStat == 0 && profile.thirdStat == 0)) {
				String value = "" + app.getLocalizedText(294) + profile.firstStat
						+ " " + app.getLocalizedText(296) + profile.secondStat + " "
						+ app.getLocalizedText(295) + profile.thirdStat;
				items.addItem(getString(633), value);
			}
		}

		private void addPlatformItem() {
			// A row only when a client version is known; any exception while parsing it is printed
			// and the row left out, so the rest of the tab still builds.
			if (profile.clientVersion != null) {
				try {
					String str = platformName(profile.platform);
					items.addItem(getString(399), Version.parseLenient(profile.clientVersion) + " " + str);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private MenuItem createInteractionButton() {
			MenuItem menuItem = MenuItem.createLabel(getString(667));
			menuItem.action = new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget source) {
					container.setSelectedIndex(-1);
					// The dialog hides team acceptance and shows the control panel and demote;
					// promote appears only on other profiles when the viewer's rank is above 0.
					PlayerInteractionDialogScene scene = new PlayerInteractionDialogScene(profile);
					scene.showAcceptTeam = false;
					scene.showControlPanel = true;
					scene.showDemote = true;
					scene.showPromote = !isOwnProfile() && canvas.loggedPlayer.getRank() > 0;
					SceneManager.pushScene(scene);
				}
			};
			return menuItem;
		}

		/**
		 * Maps the numeric platform code to a display name; codes 3, 4 and any unlisted value give
		 * "Unknown".
		 */
		private String platformName(int p) {
			switch (p) {
				case 0:
					return "Google";
				case 1:
					return "Amazon";
				case 2:
					return "Apple";
				case 5:
					return "Huawei";
				case 6:
					return "SmartPass";
				default:
					return "Unknown";
			}
		}

		@Override
		public void addItems() {
			addEditableHeader();
			addBiographyItem();
			addNotesItem();
			addInteractionItem();
			addCountryItem();
			addPlatformItem();
			addSubscriptionItem();
			addRecordsItem();

			// Empty when no tournament qualifies, in which case the row is skipped.
			String s = buildBestRatingText();
			if(s.length() > 0) {
				items.addItem(getString(874), s);
			}

			items.addSeparator();

			if (profile.extraInfo != null) items.addItem(getString(226), profile.extraInfo);
			if (profile.extraInfo != null) items.add(new MenuItem(app.getLocalizedText(290), "\u2855", getString(357), getString(1105)));

			// INFORMATION
			if (profile.race != UnitRace.Invalid)
				items.addItem(getString(303), textBuilder.reset().appendStateWithText(profile.race).toString());
			items.addItem(getString(305), TextUtil.formatDate(canvas, profile.lastLogin));
			items.addItem(getString(299), TextUtil.formatDate(canvas, profile.joinDate));
			items.addItem(getString(1566), textBuilder.reset().appendRange(profile).toString());
			items.addItem(getString(1568), textBuilder.reset().appendStanding(profile).toString());

			// The expiry and statistics rows are shown only to admins, to holders of either flag,
			// or to the owner.
			if (canvas.loggedPlayer.isAdmin()
					|| canvas.loggedPlayer.hasFlag(17592186044416L)
					|| canvas.loggedPlayer.hasFlag(65536L)
					|| profile.id == canvas.loggedPlayer.id
					) {
				boolean b = profile.hasFlag(256L);
				// Remaining time is the expiry minus now. Example: an expiry 90 minutes ahead
				// gives 5,400,000 ms formatted as a duration; an expiry already passed gives no
				// row.
				if (b && profile.expiryDate != null) {
					long remainingTried = profile.expiryDate.getTime() - System.currentTimeMillis();
					if (remainingTried > 0) {
						TextUtil.appendDuration(CalneNixCanvas.sb, remainingTried, false);
						String text = CalneNixCanvas.sb.toString();
						items.addItem(getString(1681), text);
					}
				}
				addStatisticsItem();
			}
			items.addSeparator();

			items.addStatItem(getString(289), profile.score);
			items.addStatItem(getString(1334), profile.activeGames);
			if (profile.tournamentPoints > 0) items.addStatItem(getString(1107), profile.tournamentPoints);
			// Positive ladder points show the number; zero or less shows an item built from the
			// same texts as the extraInfo row instead.
			if (profile.ladderPoints > 0) {
				items.addStatItem(getString(290), profile.ladderPoints);
			} else {
				items.add(new MenuItem(app.getLocalizedText(290), "\u2855", getString(357), getString(1105)));
			}
			items.addStatItem(getString(767), profile.ladderRank);
			addProfileStats(items, profile);


			items.addSeparator();

			addRatingEntries(items, profile);
			addStatsItem();
			items.addSeparator();
		}

		public void addStatisticsItem() {
			// With a positive rank, rank and rating are both shown, indented by two narrow spaces;
			// otherwise only the rating. The feature switch chooses action items carrying an extra
			// text id or plain localized items.
			if(profile.getRank() > 0) {
				if(GameConfig.isFeatureEnabled()) {
					items.addActionItem(1694,
							textBuilder.reset().append('\u2004').append('\u2004').appendInt(profile.getRank()).toString(),
							357, 1693);
					items.addActionItem(1110,
							textBuilder.reset().append('\u2004').append('\u2004').appendLong(profile.getRating()).toString(),
							357, 1131);
				}else {
					items.addLocalizedItem(1694,
							textBuilder.reset().append('\u2004').append('\u2004').appendInt(profile.getRank()).toString());
					items.addLocalizedItem(1110,
							textBuilder.reset().append('\u2004').append('\u2004').appendLong(profile.getRating()).toString());
				}
			}else {
				if(GameConfig.isFeatureEnabled()) {
					items.addActionItem(1110,
							textBuilder.reset().appendLong(profile.getRating()).toString(), 357, 1131);
				}else {
					items.addLocalizedItem(1110,
							textBuilder.reset().appendLong(profile.getRating()).toString());
				}
			}
			// Best rating appears only when above zero.
			if (profile.bestRating > 0){
				items.addLocalizedItem(1111, textBuilder.reset().appendLong(profile.bestRating).toString());
			}
			items.addActionItem(1112, textBuilder.reset().appendGameStats(profile).toString(), 357, 1141);
			items.addActionItem(1113, ""+profile.longestGame, 357, 1145);
			items.addActionItem(1522, ""+profile.mostGamePoints, 357, 1523);
		}

		/**
		 * For each of the two filter values, takes the best-placed tournament and appends its
		 * symbol only when the position is 32 or better, separated by two spaces. Example: best
		 * positions 3 and 40 give just the first symbol.
		 */
		private String buildBestRatingText() {
			textBuilder.reset();
			boolean[] bethas = {true, false};
			for (int i=0;i < bethas.length;i++) {
				List<Tournament> list = Tournament.filterArray(bethas[i],false,profile.tournaments);
				Collections.sort(list, Tournament.BY_POSITION);
				if(list.size() > 0) {
					Tournament tournament = list.get(0);
					if(tournament.position <= 32) {
						textBuilder.appendText(textBuilder.isEmpty() ? "" : "  ");
						textBuilder.append(tournament.getSymbol());
					}
				}
			}
			return textBuilder.toString().trim();
		}

		/**
		 * Builds the unlink item: confirm, send the unlink request for this player, and on success
		 * replace this scene with a freshly loaded one.
		 */
		private MenuItem addUnlinkItem() {
			MenuItem menuItem = MenuItem.createLabel("Unlink");
			menuItem.action = new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget source) {
					// close interaction menu
					container.setSelectedIndex(-1);
					String text = "Unlink account " + textBuilder.reset().appendPlayerIcon(profile).appendPlayer(profile);
					ConfirmationDialogScene scene = new ConfirmationDialogScene(getString(162), text);
					scene.okButton.setOnClick(new ClickListener() {

						@Override
						public void onClick(PointerInputEvent event, Widget source) {
							// Step 1: close dialog.

							scene.close();

							// Step 2: send the unlink request.

							ServerCommand request = new CodeScene(profile.id);
							request.addListener(new CommandListener() {
								@Override
								public void onResult(boolean success) {
									if (success) {
										// The scene is removed and the profile reopened, so the
										// rows come from a new load rather than patched local
										// data.
										SceneManager.removeScene(PlayerProfileScene.this);
										PlayerProfileScene.openProfile(profile.id);
									}
								}
							});
							request.start();
						}
					});

					SceneManager.pushScene(scene);
				}
			};
			return menuItem;
		}
	}

	/**
	 * Adds the peak rating and peak rank rows; static so other menus can reuse it.
	 */
	static public void addRatingEntries(MenuBuilder menu, CommandType profile) {
		UiFactory ui = UiFactory.getInstance();
		menu.addStatItem(ui.getText(297), profile.peakRating);
		menu.addStatItem(ui.getText(298), profile.peakRank);
	}

	private class FriendsTab extends ProfileTab {

		private FriendsTab() {
			super();
		}

		@Override
		public void addItems() {
			addEditableHeader();
			items.add(createFindPlayerButton());
			items.addSeparator();
			// Friends are always expanded; players who list this one as friend collapse past 20.
			addGameList(302, profile.friends, false);
			items.addSeparator();
			addGameList(301, profile.friendOf, true);
			items.addSeparator();
		}

		public MenuItem createFindPlayerButton() {
			return createMenuItem(21, 1264, new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget source) {
					trackEvent("FIND_PLAYER");
					container.setSelectedIndex(-1);
					SceneManager.pushScene(new FindPlayerProfileDialogScene());
				}
			});
		}

		@Override
		public void setActive(Scene parentScene, boolean active) {
			// super shows the current data at once; the sync then refreshes the rows again when it
			// succeeds, so each activation may build the tab twice.
			super.setActive(parentScene, active);
			if (active) {
				ServerCommand friendList = new PlayerSyncCommand(profile);
				friendList.addListener(new CommandListener() {
					@Override
					public void onResult(boolean success) {
						if (success) {
							refreshTab();
						}
					}
				});
				friendList.execute();
			}
		}
	}

	private class TeamsTab extends ProfileTab {
		private TeamsTab() {
			super();
		}

		@Override
		public void addItems() {
			addEditableHeader();
			items.add(createFindTeamButton());
			items.addSeparator();
			// The team size button is offered only on the player's own profile.
			if (isOwnProfile()) {
				items.add(createTeamSizeButton());
				items.addSeparator();
			}
			addMapGroups();
			items.addSeparator();
		}

		private MenuItem createFindTeamButton() {
			return createMenuItem(24, 1265, new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget source) {
					trackEvent("FIND_TEAM");
					container.setSelectedIndex(-1);
					SceneManager.pushScene(new FindTeamProfileDialogScene());
				}
			});
		}

		private void addMapGroups() {
			// The profile's own array is sorted in place, so its order changes for every later
			// reader.
			final Team[] teams = profile.teams;
			if (teams.length == 0) return;
			// The empty case has already returned, so the singular text is used only for exactly
			// one team.
			items.addHeader(getFormattedText(teams.length, app.getText(teams.length <= 1 ? 1023 : 1024)));
			Arrays.sort(teams, Team.TEAM_ORDER);
			for (Team team : teams) {
				List<MenuItem> teamButtons = new ArrayList<MenuItem>();
				// Each member gets a team button, followed by an action row and an empty spacer.
				// Example: a team of 3 gives 5 entries, under 20, so its section starts expanded.
				for (int j = 0; j < team.members.length; j++) {
					String label = textBuilder.reset().openHighlight().appendOwner(team.members[j], false).toString();
					String detail = textBuilder.reset().appendUnitIcon(team.members[j], false).toString();
					teamButtons.add(new TeamButton(label, detail, team));
				}
				teamButtons.add(new TeamButton(TextBuilder.styled(getString(667)), team));
				teamButtons.add(new MenuItem(""));
				// showSelectionDialog is called directly, so even small teams get an expandable
				// item rather than inline rows.
				showSelectionDialog(textBuilder.reset().openHighlight().appendUnitRef(team).toString(), teamButtons, 20, container);
			}
		}

		private MenuItem createTeamSizeButton() {
			return createMenuItem(-1, 1015, new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget source) {
					container.setSelectedIndex(-1);
					SceneManager.pushScene(new SelectTeamSizeMenuDialogScene());
				}
			});
		}

		@Override
		public void setActive(Scene parentScene, boolean active) {
			super.setActive(parentScene, active);
			// Both buttons are detached first so only one is ever in layer 2: find-team while this
			// tab is active, find-player otherwise.
			viewActive.removeFromParent();
			viewNormal.removeFromParent();
			addLayer(2, active ? viewActive : viewNormal);
		}

	}

	private class AchievementsTab extends ProfileTab {
		private Widget achievementsList;
		private ArrayList<Widget> achievementsLists;

		private AchievementsTab() {
			super();
		}

		@Override
		protected void initTab() {

			// On the first call, from the ProfileTab constructor, the fields are still null, so
			// the widgets are created here once.
			if (achievementsList == null) {
				VerticalStack layout = new VerticalStack(Alignment.CENTER, Alignment.MIN);
				achievementsList = new Widget(layout);
				achievementsList.policyWidth = SizeRule.FROM_PARENT;
				achievementsLists = new ArrayList<Widget>();
			}
			validateLayout();
		}

		@Override
		public void validateLayout() {
			super.validateLayout();
			achievementsList.detachAllChildren();
			achievementsList.addChild(container);
			addChild(achievementsList);
		}

		/**
		 * Initializes the panel with the data of the specified player.
		 */
		@Override
		public void addItems() {
			addEditableHeader();

			// The tournaments button is offered only when the player has no tournaments yet.
			if (profile.tournaments.length == 0) {
				items.add(createTournamentButton());
				items.addSeparator();
			}

			// Add achievements

			if (profile.equals(canvas.loggedPlayer)) {
				// Badge rows are built only on the player's own profile.
				addBadgeItems(profile.achievementTimes, achievementTextIds);
				items.addSeparator();
			}

			// Rank rows appear only in debug mode.
			if (SceneManager.debugMode) {
				addRankItems(profile);
				items.addSeparator();
			}

			addGameListItem(profile.games, 1250, 1251);
			items.addSeparator();
			addMedalRows();
			items.addSeparator();
		}

		/** Array containing the text ids of the choices that provide help information. */
		private int[] achievementTextIds = {
			1341,
			1342,
			1343,
			1344,
		};

		/** Their actions. */
		private ClickListener firstDialogAction = new ClickListener() {
			// Shared by the first two badge rows, opening the first help dialog.
			@Override
			public void onClick(PointerInputEvent event, Widget source) {
				showFirstHelpDialog();
			}
		};

		/**
		 * Shared by the last two badge rows, opening the second help dialog.
		 */
		private ClickListener secondDialogAction = new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget source) {
				showSecondHelpDialog();
			}
		};

		public MenuItem createTournamentButton() {
			return createMenuItem(38, 874, new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget source) {
					trackEvent("TOURNAMENTS");
					container.setSelectedIndex(-1);
					SceneManager.pushScene(new TournamentsScene());
				}
			});
		}

		/**
		 * Four rows, each pairing rowArray[i] with thresholdArray[i], all with the same icon.
		 */
		private void addRankItems(DailyChallengeState profile) {
			int[] rowArray = new int[]{
					1850,
					1777,
					1779,
					1781,
			};
			int[] thresholdArray = new int[]{
					1851,
					1778,
					1780,
					1782,
			};
			items.addHeader(app.getText(873));
			for (int i = 0; i < rowArray.length; i++) {
				MenuItem menuItem = new MenuItem("", getString(rowArray[i]), getString(rowArray[i]),
						getString(thresholdArray[i]));
				menuItem.icon = new LabelActor(app.iconSheet.getSprite(33));
				items.add(menuItem);
			}
		}

		private void addGameListItem(List<Game> array, int singleTextId, int pluralTextId) {
			if (array.size() == 0) return;
			// Sorts the caller's list in place, so profile.games keeps this order afterwards.
			Collections.sort(array, Game.BY_NAME);

			// singleTextId is used for one game and pluralTextId for more; '#' in the text is replaced by the
			// count.
			String title = app.getText(array.size() > 1 ? pluralTextId : singleTextId);
			String label = translate(StringUtils.replaceCharWithInt(title, '#', array.size()));

			List<MenuItem> items = new ArrayList<MenuItem>();
			for (Game profile : array) {
				textBuilder.reset();
				textBuilder.appendIndent(profile.getIndent());
				textBuilder.appendUnitIdentity(profile);
				textBuilder.appendResource(profile.getSetup().getTerrain(), true);
				String detail = textBuilder.toString();
				// Auto-named games get a generated title; others keep their stored name.
				String name = profile.isAutoNamed() ? textBuilder.reset().appendUnitTitle(profile, false).toString() : profile.name;
				items.add(new GameFinishedMenuItem(profile, detail, name));
			}
			// Expanded up to 40 games and collapsed beyond that.
			addSelectableList(label, items, 40, container);
		}

		private void addBadgeItems(long[] franchise, int[] achievementTextIds) {
			items.addHeader(app.getText(1348));
			for (int i = 0; i < franchise.length; i++) {
				// Times beyond the known text ids have no label and are skipped.
				if (i >= achievementTextIds.length) continue;
				ClickListener de;

				// Choose the appropriate help dialog based on the achievement ID that was added.
				switch (achievementTextIds[i]) {
					case 1341:
					case 1342:
					de = firstDialogAction;
					break;
					case 1343:
					case 1344: de = secondDialogAction; break;
					// Any other id leaves the row without an action.
					default: de = null; break;
				}

				MenuItem item = items.addItem(app.getText(achievementTextIds[i]),
						GameRewardScene.formatDurationWithIcons(franchise[i], textBuilder, app));
				item.action = de;
			}
		}

		private void addMedalRows() {
			Tournament[] array = profile.tournaments;
			if (array.length == 0) return;

			// Tournaments are grouped by year and shown newest year first.
			Map<Integer, List<Tournament>> map = Tournament.groupByYear(array);
			List<Integer> years = new ArrayList<Integer>(map.keySet());
			Collections.sort(years);
			// Sorting then reversing gives descending keys; example: 3, 1, 2 become 3, 2, 1.
			Collections.reverse(years);
			for (Integer key : years) {
				String label = "" + key;
				List<Tournament> tournaments = map.get(key);
				boolean[] bethas = {true, false};
				for (int i=0;i < bethas.length;i++) {
					List<Tournament> list = Tournament.filterTournaments(bethas[i], false, tournaments);
					Collections.sort(list, Tournament.BY_POSITION);
					if(list.size() > 0) {
						Tournament tournament = list.get(0);
						char c = tournament.getSymbol();
						// A zero symbol adds nothing to the year label.
						if(c != 0) {
							label = label + ' ' + c;
						}
					}
				}
				items.addHeader(label);
				// The same two filters as the label loop give up to two medal sections per year;
				// empty filters add nothing.
				for (int i=0;i < bethas.length;i++) {
					List<Tournament> list = Tournament.filterTournaments(bethas[i], false, tournaments);
					addMedalItem(list);
				}
				items.addSeparator();
			}
		}

		private void addMedalItem(List<Tournament> tournaments) {
			if (tournaments.size() == 0) return;
			// Taken before the date sort, so the championship choice for the label follows the
			// list's incoming order.
			Tournament tournament = tournaments.get(0);
			List<MenuItem> items = new ArrayList<MenuItem>();

			Collections.sort(tournaments, Tournament.BY_DATE);
			for (Tournament entry : tournaments) {
				items.add(new TournamentItem(entry));
			}
			String prefix = '\u2504' + app.getText(tournament.isChampionship ? 1107 : 874);
			String body = new StringBuilder()
					.append(prefix).append(" ")
					.append(tournament.isChampionship ? '\u2818' : '\u2817')
					.toString();
			// A limit of -1 makes these sections always start expanded.
			showSelectionDialog(getFormattedText(tournaments.size(), body),
					items, -1, container);
		}
	}

	private class MapsTab extends ProfileTab {
		private WrappedTextLabel ownedMapsLabel;
		private WrappedTextLabel sharedMapsLabel;
		private ItemList ownedMapsList;
		private ItemList sharedMapsList;
		private Widget mapsContainer;

		public MapsTab() {
			super();
		}

		private MenuItem createBrowseMapsButton() {
			return createMenuItem(64, 1309, new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget source) {
					trackEvent("BROWSE_MAP");
					container.setSelectedIndex(-1);
					SceneManager.pushScene(new MapBrowserScene());
				}
			});
		}

		private MenuItem createMapEditorButton() {
			return createMenuItem(46, 804, new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget source) {
					trackEvent("MAP_EDITOR");
					container.setSelectedIndex(-1);
					SceneManager.pushScene(new MapEditorScene());
				}
			});
		}

		/**
		 * Each list opens an interaction dialog for the picked map and clears its selection when
		 * that dialog is dismissed.
		 */
		private ItemList createMapList() {
			ItemList list = new ItemList(PlayerProfileScene.this, false);
			list.policyWidth = SizeRule.FROM_PARENT;
			list.setTitle(null);
			list.setFilter(MapFilter.DEFAULT);
			list.setCompact(true);
			list.setShowDetails(true);
			// Height is capped at 320 so a long list scrolls inside the tab.
			list.maxHeight = 320;
			list.setAutoLoad(true);
			list.setAutoAdd(false);
			list.setShowHeader(false);
			list.list.addObserver(new ModelObserver<MapInfo>() {
				@Override
				public void onChanged(MapInfo map) {
					// A null value comes from the clearSelection() reset below and is ignored.
					if (map == null) {
						return;
					}
					Scene dialog = new MapInteractionDialogScene(map);
					dialog.onDismiss = new Runnable() {
						@Override
						public void run() {
							list.list.clearSelection();
						}
					};
					SceneManager.pushScene(dialog);
				}
			});
			return list;
		}

		/**
		 * Example: 1 map picks singularId, 4 maps pluralId with '#' replaced by 4.
		 */
		private String formatMapCount(MapInfo[] maps, int singularId, int pluralId) {
			String title = app.getText(maps.length > 1 ? pluralId : singularId);
			return translate(StringUtils.replaceCharWithInt(title, '#', maps.length));
		}

		@Override
		protected void initTab() {
			// Null on the first call from the ProfileTab constructor, so the widgets are created
			// only once.
			if (ownedMapsList == null) {
				VerticalStack layout = new VerticalStack(Alignment.CENTER, Alignment.MIN);
				mapsContainer = new Widget(layout);
				mapsContainer.policyWidth = SizeRule.FROM_PARENT;
				ownedMapsList = createMapList();
				sharedMapsList = createMapList();
				ownedMapsLabel = app.createLabel("");
				sharedMapsLabel = app.createLabel("");
			}
			// Detaching first lets the children be re-added in a fixed order without duplicates.
			mapsContainer.detachAllChildren();
			mapsContainer.addChild(container);
			mapsContainer.addChild(ownedMapsLabel);
			mapsContainer.addChild(ownedMapsList);
			mapsContainer.addVerticalSpacer(app.spaceHeight * 2.0F);
			mapsContainer.addChild(sharedMapsLabel);
			mapsContainer.addChild(sharedMapsList);
			addChild(mapsContainer);
		}

		@Override
		public void addItems() {
			addEditableHeader();
			items.add(createBrowseMapsButton());
			items.addSeparator();
			items.add(createMapEditorButton());
			// The same text id serves both counts here.
			ownedMapsLabel.setText(formatMapCount(profile.ownedUnits, 851, 851));
			ownedMapsList.setItems(Arrays.asList(profile.ownedUnits), false);
			// The shared-maps label is hidden when there are none; its list is still filled, with
			// an empty list.
			sharedMapsLabel.visibleProperty.set(profile.presetUnits.length > 0);
			sharedMapsLabel.setText(formatMapCount(profile.presetUnits, 1059, 1060));
			sharedMapsList.setItems(Arrays.asList(profile.presetUnits), false);
		}
	}

	/**
	 * The count picks the plural form through the localizer before wrapping.
	 */
	private String getFormattedText(int count, String key) {
		return translate(canvas.settings.getLocalizer().plural(count, key));
	}

	private String translate(String str) {
		return TextBuilder.wrapDouble(str);
	}

}
