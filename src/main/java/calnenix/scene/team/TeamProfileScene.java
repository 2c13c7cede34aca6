/*
 * Displays a team's profile as a list of menu rows inside a scrolling, framed full-screen scene.
 * openTeam and openTeamByName fetch the team with a PlayerRefMessage and push the scene only when
 * that request succeeds. load lays out the panels, fills the list, and registers a handler so that
 * each successful server command of type 90 refills the list. fillProfile clears all rows before
 * adding them, so repeated refills never duplicate entries. Notes edits go through notesCallback,
 * which updates the local notes only after the server confirms.
 */
package calnenix.scene.team;

import app.battle.CommandType;
import app.battle.Team;
import app.battle.TextUtil;
import app.command.CommandHandler;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.input.ClickListener;
import editor.TextEditor;
import app.pointer.PointerInputEvent;
import app.request3.CampaignActionRequest;
import app.seats.TextBuilder;
import app.session.Visibility;
import app.tournament.Tournament;
import app.tournament.TournamentItem;
import app.ui3.HouseBannerHelper;
import app.ui3.UiFactory;
import app.widget.DropdownHost;
import text.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import game.scene.SceneManager;

import ui.ScrollViewport;
import ui.widget.Widget;

import calnenix.CalneNixCanvas;
import calnenix.game.ui.Toast;
import calnenix.menu.GameListScene;
import calnenix.menu.MenuBuilder;
import calnenix.menu.MenuItem;
import calnenix.menu.PlayerInteractionMenuItem;
import calnenix.savegame.PlayerRefMessage;
import calnenix.scene.FullscreenScene;
import calnenix.scene.games.FinishedGameInteractionDialogScene;
import calnenix.scene.player.PlayerProfileScene;

public class TeamProfileScene
		extends FullscreenScene {
	/**
	 * Sends edited notes for this team. Updating the local notes field, removing the optional
	 * dialog scene and showing the toast all happen only in the success listener, so a failed
	 * request leaves the old notes in place.
	 */
	private final TextEditor.Callback notesCallback;
	private ScrollViewport scenePanel;
	private GameListScene menuPanel;
	private MenuBuilder infoList;
	private DropdownHost frame;
	private final Team teamRef;
	private final CommandType teamData;
	/**
	 * Refills the whole profile whenever a registered command reports success. Failures leave the
	 * current rows untouched.
	 */
	private CommandHandler resultListener = new CommandHandler() {
		@Override
		public boolean handle(ServerCommand command, boolean success) {
			if (success) {
				TeamProfileScene.this.fillProfile();
			}
			return false;
		}
	};

	public TeamProfileScene(final Team team) {
		this.teamRef = team;
		this.teamData = team.player;
		this.notesCallback = new TextEditor.Callback() {
			@Override
			public void onFinish(boolean canceled, String text) {
				if (!canceled) {
					ServerCommand cmd = new CampaignActionRequest(HouseBannerHelper.GroupType.TEAM, team.getKey(), text);
					cmd.addListener(new CommandListener() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								TeamProfileScene.this.teamData.notes = text;
								SceneManager.removeOptionalScene(FinishedGameInteractionDialogScene.class);
								Toast.show("Team notes updated!");
							}
						}
					});

					cmd.execute();
				}
			}
		};
	}

	/**
	 * Replaces each '#' in the template with the number and wraps the result. For example, the
	 * template "Tournaments (#)" with 3 yields the wrapped "Tournaments (3)".
	 */
	private String getSettingString(int v, String defaultValue) {
		return TextBuilder.wrapDouble(StringUtils.replaceCharWithInt(defaultValue, '#', v));
	}

	/**
	 * Sorts the filtered tournaments by position and takes the first. Its symbol is added only
	 * when that position is 32 or better; otherwise the result is empty and fillProfile omits the
	 * row.
	 */
	private String buildTopRankText() {
		this.textBuilder.reset();
		List myTournaments = Tournament.filterArray(false, true, this.teamData.tournaments);
		Collections.sort(myTournaments, Tournament.BY_POSITION);


		if (myTournaments.size() > 0) {
			Tournament bestRank = (Tournament) myTournaments.get(0);
			if (bestRank.position <= 32) {
				this.textBuilder.append(bestRank.getSymbol());
			}
		}
		return this.textBuilder.toString().trim();
	}

	/**
	 * Rebuilds every row from teamData and teamRef, so it must run only after initLayout has set
	 * infoList and menuPanel.
	 */
	private void fillProfile() {
		this.infoList.items.clear();
		this.infoList.addSeparator();
		// The header is built with one prefix character, and the prefix is switched before the
		// remaining rows are built.
		this.textBuilder.prefixChar = '\u2513';
		MenuItem header = this.infoList.addHeader(this.textBuilder.reset().appendPlayerIcon(this.teamData).appendPlayer(this.teamData).toString());

		this.textBuilder.prefixChar = '\u2512';
		header.textScale = 2.0F;

		this.infoList.addItem(getString(638), this.textBuilder.reset().appendIndent(this.teamRef.getSize()).toString());

		this.infoList.addItem(getString(770), this.textBuilder.reset().appendAllianceName(this.teamData).toString());

		this.infoList.addItem(getString(1053), getString(this.teamRef.state.code));

		String topRank = buildTopRankText();
		if (topRank.length() > 0) {
			this.infoList.addItem(getString(874), topRank);
		}

		infoList.addItem(getString(299), TextUtil.formatDate(canvas, teamData.joinDate));

		// Adds one row per member, labelled by position starting at 1. Seat names are shown only
		// while the team is pending or disbanded.
		for (int i = 0; i < teamRef.members.length; i++) {
			Team.Member member = teamRef.members[i];
			String playerName = getString(404) + " " + (i + 1);
			this.textBuilder.reset().appendUnitIconLabel(member, true);
			if (this.teamRef.state == Team.TeamState.PENDING || this.teamRef.state == Team.TeamState.DISBANDED) {
				textBuilder.append('\u2006');
				textBuilder.appendParenthetical(getString(member.seat.code));
			}
			infoList.add(new PlayerInteractionMenuItem(playerName, textBuilder.toString(), member.player));
		}

		// The logo section appears only when the team has a non-empty logo.
		if (!CalneNixCanvas.isEmpty(this.teamData.logo)) {
			this.infoList.addSeparator();
			this.infoList.addHeader("\u2502" + getString(1057));
			this.infoList.addHeader(this.teamData.logo);
		}

		addNotesField(); //Team Notes

		if (this.canvas.loggedPlayer.isAdmin()) {
			addInteractionItem();
		}


		this.infoList.addSeparator();
		this.infoList.addStatItem(getString(289), this.teamData.score);
		this.infoList.addStatItem(getString(290), this.teamData.gamesWon);
		this.infoList.addStatItem(getString(767), this.teamData.gamesLost);
		PlayerProfileScene.addProfileStats(this.infoList, this.teamData);

		this.infoList.addSeparator();
		PlayerProfileScene.addRatingEntries(this.infoList, this.teamData);

		this.infoList.addSeparator();
		this.infoList.addStatItem(getString(297), this.teamData.tournamentsPlayed);
		this.infoList.addStatItem(getString(298), this.teamData.tournamentWins);

		this.infoList.addSeparator();
		this.infoList.addItem(getString(1058), getString(Visibility.textIds[this.teamRef.player.visibility.ordinal()]));
		this.infoList.addStatItem(getString(152), this.teamRef.player.rank);

		this.infoList.addSeparator();
		addBattleList();

		this.infoList.addSeparator();
		this.infoList.addSeparator();
		// Refreshes the layout after the rebuild so the new rows are measured and placed.
		this.menuPanel.refreshLayout();
	}

	private void addBattleList()
	{
		// Arrays.sort reorders the team's own tournament array in place. An empty array adds
		// neither a header nor a separator.
		Tournament[] tournaments = teamData.tournaments;
		if (tournaments.length == 0) {
			return;
		}

		Arrays.sort(tournaments, Tournament.BY_POSITION);
		String listTitle = getSettingString(tournaments.length, this.app.getMessageText(874));

		this.infoList.addHeader(listTitle);

		for (Tournament t : tournaments) {
			this.infoList.add(new TournamentItem(t));
		}
		this.infoList.addSeparator();
	}


	private MenuItem createActionItem() {
		MenuItem action = MenuItem.createLabel(getString(667));
		action.action = new ClickListener()
		{
			@Override
			public void onClick(PointerInputEvent event, Widget widget)
			{
				// Clears the list selection before pushing the dialog.
				TeamProfileScene.this.menuPanel.getItemMenu().setSelectedIndex(-1);
				SceneManager.push(new TeamInteractionDialogScene(TeamProfileScene.this.teamRef));
			}
		};
		return action;
	}

	/**
	 * infoList is taken from menuPanel before fillProfile runs, because fillProfile writes into
	 * it. The frame goes on layer 0, and the header, back button and overlay go on layer 2 above
	 * it.
	 */
	private void initLayout() {
		this.menuPanel = new GameListScene();
		this.infoList = this.menuPanel.getItemMenu();
		this.scenePanel = this.app.createScrollViewport();
		this.scenePanel.padding.set(0.0F, this.app.spaceWidth, 0.0F, this.app.spaceWidth);
		this.scenePanel.addChild(this.menuPanel);
		this.frame = this.app.createFrame(this, true);
		this.frame.setPopupText(getString(638));
		this.frame.addChild(this.scenePanel);
		fillProfile();

		addLayer(0, this.frame);
		addLayer(2, this.app.createSceneHeader(this));
		addLayer(2, createBackButton());
		addLayer(2, this.app.createOverlay());
	}



	public static void openTeam(int playerId) {
		openFromRequest(new PlayerRefMessage(playerId));
	}

	private static void openFromRequest(final PlayerRefMessage request) {
		// The listener is attached before execute. On failure, no scene is pushed.
		request.addListener(new CommandListener() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					Team team = request.player;
					SceneManager.push(new TeamProfileScene(team));
				}
			}
		});

		request.execute();
	}

	public static void openTeamByName(String playerName) {
		openFromRequest(new PlayerRefMessage(playerName));
	}

	@Override
	public void load() {
		super.load();

		initLayout();
		// The handler is registered after initLayout, so any refill it triggers finds the list
		// already built.
		ServerCommand.registerHandler((byte) 90, this.resultListener);
	}

	public void addInteractionItem() {
		MenuItem item = createActionItem();
		this.infoList.add(item);
		this.infoList.addSeparator();
	}

	public void addNotesField() {
		// No notes row is added when the team's id equals the logged player's id.
		if (this.teamData.id == this.canvas.loggedPlayer.id) {
			return;
		}

		// Empty notes show a placeholder text in a different color. The color is ORed with
		// 0xFF000000, so its top byte is always set.
		String title = CalneNixCanvas.isEmpty(this.teamData.notes) ? getString(1760) : this.teamData.notes;

		int color = CalneNixCanvas.isEmpty(this.teamData.notes) ? 9109643 : 16711935;

		MenuItem header = this.infoList.addHeader(this.textBuilder.reset().appendLabeled(title, color | 0xFF000000).appendText(this.app.getEditGlyph()).toString());
		header.setAction(new ClickListener() {


			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				// Players with this flag edit the notes in the text editor, prefilled with the
				// current notes. Other players get the notepad instead.
				if (TeamProfileScene.this.canvas.loggedPlayer.hasFlag(281474976710656L)) {
					TeamProfileScene.this.canvas.getTextEditor().show(TeamProfileScene.this.getString(1724), TeamProfileScene.this.teamData.notes, 1000, 0, TeamProfileScene.this.notesCallback);
				} else {
					HouseBannerHelper.openNotepad();
				}
			}
		});
		this.infoList.addSeparator();
	}

	@Override
	public void layoutScene() {
		// In landscape, the frame is shifted down by the factory's extra vertical offset. In
		// portrait, it sits at the origin.
		if (SceneManager.getInstance().isLandscape()) {
			UiFactory.getInstance2();
			this.frame.setOrigin(0.0F, UiFactory.extraOffsetY);
		} else {
			this.frame.setOrigin(0.0F, 0.0F);
		}
		super.layoutScene();
	}
}
