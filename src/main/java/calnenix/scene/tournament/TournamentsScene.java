/*
 * Shows tournaments as one tab per recent year, each tab pairing a labeled button with a
 * TournamentLoaderScene that loads that year. Button labels gain participant counts only after
 * requestData has loaded the player, whose ids mark the tournaments joined. While the scene is
 * shown, server commands 48 and 40 trigger a relabel and a player reload through refreshListener;
 * they are registered in onShow and removed in onHide. Changing tabs or a loader finishing its
 * load also relabels.
 */
package calnenix.scene.tournament;

import app.command.CommandHandler;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.net.commands.PlayerLoadCommand;
import app.ui.MainMenuBar;
import app.ui.MainMenuProvider;
import app.util2.KeySet;
import app.widget.IconTextButton;
import app.background.BackgroundType;
import ui.widget.AccountTabBar;
import ui.widget.ChoiceGroup;
import ui.widget.ChoiceGroup.OnChangeListener;
import ui.widget.TabBar;

import java.util.ArrayList;
import java.util.Calendar;

import calnenix.scene.account.TabScene;
import calnenix.scene.tournament.Tournament.TournamentState;
import calnenix.scene.tournament.TournamentLoaderScene.TournamentLoadListener;

public class TournamentsScene extends TabScene implements MainMenuProvider {
	public TournamentsScene() {
		backgroundType = BackgroundType.None;
	}

	MainMenuBar menu;
	KeySet player;
	/**
	 * Relabels at once with the current player, then relabels again when requestData's reload
	 * succeeds.
	 */
	private CommandHandler refreshListener = new CommandHandler() {
		@Override
		public boolean handle(ServerCommand c, boolean success) {
			if (success) {
				updateTournamentLabels();
				requestData();
			}
			return false;
		}
	};

	/**
	 * The result arrives through the listener after execute; player is replaced only on success,
	 * so a failed load keeps the previous one.
	 */
	private void requestData() {
		final PlayerLoadCommand command = new PlayerLoadCommand();
		command.addListener(new CommandListener() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					player = command.loadedPlayer;
					updateTournamentLabels();
				}
			}
		});
		command.execute();
	}

	// The current year and up to four years before it, but none before 2015.
	private ArrayList<String> getRecentYears() {
		ArrayList<String> years = new ArrayList<String>();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Newest year first; when the current year is two past the cutoff, three entries result.
		for (int i = 0; i < 5; i++) {
			int y = year - i;
			if (y >= 2015) {
				years.add(Integer.toString(y));
			}
		}
		return years;
	}

	/**
	 * Only tournaments in these two states count as registered for the player.
	 */
	static boolean isOpenOrStarted(TournamentState tournamentState) {
		return tournamentState == TournamentState.OPEN_FOR_REGISTRATION || tournamentState == TournamentState.STARTED;
	}

	/**
	 * The selected tab gets counts only once player is loaded; other tabs fall back to the plain
	 * name. Every loader view is refreshed in each case.
	 */
	private void updateTournamentLabels() {
		int selectedIndex = choiceGroup.getSelectedIndex();
		for (int i = 0; i < choiceGroup.getChildren().size(); i++) {
			// The content child and the container button at the same index must belong to the same
			// year, as paired by addOption in buildTabs.
			TournamentLoaderScene tournament = (TournamentLoaderScene) choiceGroup.getChildren().get(i);
			IconTextButton button = (IconTextButton) choiceGroup.getContainer().getChild(i);
			if (selectedIndex == i) {
				if (this.player != null) {
					TournamentLabelUpdater u = new TournamentLabelUpdater(button, tournament);
					u.countParticipants();
					u.updateLabel();
				}
			} else {
				button.setText(tournament.getTournamentName());
			}
			tournament.refreshTournamentView();
		}
	}

	@Override
	public void onHide() {
		// These codes must match those registered in onShow, or the listener stays registered
		// after the scene is left.
		ServerCommand.removeHandler((byte) 48, this.refreshListener);
		ServerCommand.removeHandler((byte) 40, this.refreshListener);
		super.onHide();
	}

	@Override
	public MainMenuBar getMainMenu() {
		if (this.menu == null) {
			this.menu = new MainMenuBar(this);
		}
		return this.menu;
	}

	@Override
	protected TabBar createTabBar(IconTextButton titleLabel) {
		return new AccountTabBar(this, titleLabel);
	}

	@Override
	public void onShow() {
		super.onShow();
		ServerCommand.registerHandler((byte) 48, this.refreshListener);
		ServerCommand.registerHandler((byte) 40, this.refreshListener);
	}

	@Override
	protected void buildTabs(ChoiceGroup choiceGroup) {
		this.rootLayout.addChildWithPriority(0, getMainMenu());
		addToLayer(2, app.createTitleBar());
		addToLayer(2, getHeaderWidget());

		for (final String year : getRecentYears()) {
			final IconTextButton button = choiceGroup.createLabeledButton(this, 38, year);
			// Labels this year's button once its tournaments load, whether or not its tab is
			// selected.
			TournamentLoaderScene scene = new TournamentLoaderScene(year, new TournamentLoadListener() {
				@Override
				public void onLoaded(TournamentLoaderScene tournament) {
					if (player != null) {
						TournamentLabelUpdater u = new TournamentLabelUpdater(button, tournament);
						u.countParticipants();
						u.updateLabel();
					}
				}
			});
			// The order of addOption defines the index pairing that updateTournamentLabels relies
			// on.
			choiceGroup.addOption(button, scene);
		}
		choiceGroup.setOnChangeListener(new OnChangeListener() {
			@Override
			public void onChanged(int selectedTabIndex) {
				updateTournamentLabels();
			}
		});
	}

	/**
	 * countParticipants must run before updateLabel, which only reads the two counts. With five
	 * tournaments, one of them cancelled, and two joined, the label becomes "Name (2/4)"; with
	 * none joined it becomes "Name (4)".
	 */
	class TournamentLabelUpdater {
		IconTextButton label;
		TournamentLoaderScene tournament;
		int participantCount;
		int registeredCount;

		TournamentLabelUpdater(IconTextButton button, TournamentLoaderScene tournament) {
			this.tournament = tournament;
			this.label = button;
		}

		void updateLabel() {
			if (this.participantCount > 0) {
				StringBuilder s = new StringBuilder();
				s.append(this.tournament.getTournamentName());
				s.append(" (");
				if (this.registeredCount > 0) {
					s.append(this.registeredCount);
					s.append("/");
				}
				s.append(this.participantCount);
				s.append(")");
				this.label.setText(s.toString());
			} else {
				this.label.setText(this.tournament.getTournamentName());
			}
		}

		/**
		 * Also sets joined on each non-cancelled tournament; cancelled ones keep their previous
		 * value. Callers check that player is non-null before calling, because it is used here.
		 */
		void countParticipants() {
			this.participantCount = 0;
			this.registeredCount = 0;
			if (this.tournament.getTournaments() != null) {
				for (Tournament tournament : this.tournament.getTournaments()) {
					TournamentState state = tournament.getState();
					if (state != TournamentState.CANCELLED) {
						this.participantCount++;
						if (isOpenOrStarted(state) && player.contains(tournament.getTournamentId())) {
							this.registeredCount++;
							tournament.joined = true;
						} else {
							tournament.joined = false;
						}
					}
				}
			}
		}
	}
}
