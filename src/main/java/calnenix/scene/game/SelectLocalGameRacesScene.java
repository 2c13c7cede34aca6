/*
 * Full-screen setup for a local game. For each entry in setup.races it offers a race choice, plus
 * team-mode and flags toggles, and every listener writes straight into the SavedMission it was
 * given. onEnter builds the layout, with a frame on layer 0 and the start button and transition on
 * layer 2. The start button saves the map and settings, commits the setup and starts the game
 * through MissionLauncher.restoreGame. layoutScene resizes the frame to the screen on each layout
 * pass.
 */
package calnenix.scene.game;

import app.ai.SavedMission;

import app.battle.MissionLauncher;
import app.battle.UnitRace;

import app.layout.SizeRule;
import app.layout.VerticalStack;

import app.input.ClickListener;

import app.pointer.PointerInputEvent;

import app.scene.setup.PlayerSetupScene;

import app.ui3.UiFactory;

import app.widget.Button;
import app.widget.DropdownHost;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.ModelObserver;
import app.widget.WrappedTextLabel;

import game.scene.SceneManager;

import ui.ScrollViewport;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.FullscreenScene;
import calnenix.scene.menu.offline.SelectMapOrMissionScene;

public class SelectLocalGameRacesScene extends FullscreenScene {

	/**
	 * One caption label per race, indexed like setup.races and raceViews.
	 */
	private WrappedTextLabel[] raceDropdowns;
	private PlayerSetupScene[] raceViews;
	private IconTextButton flagCheckbox;
	private IconTextButton teamCheckbox;
	private DropdownHost scrollPane;
	private ScrollViewport mainPanel;
	private final SavedMission setup;

	public SelectLocalGameRacesScene(SavedMission setup) {
		this.setup = setup;
	}

	private Widget buildRacePanel() {
		int raceCount = setup.races.length;
		raceDropdowns = new WrappedTextLabel[raceCount];
		raceViews = new PlayerSetupScene[raceCount];
		for (int i = 0; i < raceCount; i++) {
			String text = getString(246) + " " + (i + 1) + ":";
			// Every player after the first gets the caption from string 247 when the map has a
			// nonzero team format. Otherwise the caption is string 246 with a one-based number, so
			// index 2 shows number 3.
			boolean teams = i > 0 && setup.map.getTeamFormat() != 0;
			raceDropdowns[i] = app.createLabel(teams ? getString(247) + ":" : text);
			raceViews[i] = new PlayerSetupScene(this, UnitRace.PLAYABLE);
			raceViews[i].setStyle(setup.map.getTerrain());
			raceViews[i].setLevel(i);
			raceViews[i].setRace(setup.races[i]);
			raceViews[i].rebuildIconGrid();
			// Each listener gets its own final copy of the loop index, so it writes back to the
			// right slot of setup.races.
			final int raceIndex = i;
			raceViews[i].addRaceListener(new ModelObserver<UnitRace>() {
				@Override
				public void onChanged(UnitRace race) {
					setup.races[raceIndex] = race;
				}
			});
		}
		teamCheckbox = app.createLabelButton(this, app.getString(637));
		teamCheckbox.setSelectionListener(new ItemCallback() {
			@Override
			public void invoke(Button b, boolean selected) {
				// The selection is stored as team mode 1 or 0.
				setup.teamMode = selected ? 1 : 0;
			}
		});

		flagCheckbox = app.createLabelButton(this, app.getString(182));
		// The flags toggle starts from the saved flagsEnabled value and writes every change
		// straight back.
		flagCheckbox.setSelected(setup.flagsEnabled);
		flagCheckbox.setSelectionListener(new ItemCallback() {
			@Override
			public void invoke(Button b, boolean flag) {
				setup.flagsEnabled = flag;
			}
		});
		Widget panel = new Widget();
		panel.policyWidth = SizeRule.FROM_PARENT;
		VerticalStack mainLayout = new VerticalStack();
		// Children keep their own widths and are centred rather than stretched to the panel width.
		mainLayout.setChildrenForcedToMaxWidth(false);
		mainLayout.setHorizontalAnchor(Alignment.CENTER);
		panel.setLayout(mainLayout);
		panel.addVerticalSpacer(app.halfLineHeight);
		// teams are only offered for an even number of more than two players
		if (raceCount > 2 && (0x01 & raceCount) == 0) {
			teamCheckbox.setSelected(setup.teamMode > 0);
			panel.addChild(teamCheckbox);
		} else {
			// With two players or an odd count such as 3, any saved team mode is cleared, so the
			// game never starts in team mode.
			setup.teamMode = 0;
		}
		for (int i = 0; i < raceCount; i++) {
			panel.addChild(raceDropdowns[i]);
			panel.addChild(raceViews[i]);
			panel.addVerticalSpacer(app.lineHeight);
		}
		panel.addChild(flagCheckbox);
		panel.addVerticalSpacer(app.getFontHeight());
		return panel;
	}

	private void buildLayout() {
		mainPanel = app.createScrollViewport();
		Widget racePanel = buildRacePanel();
		mainPanel.addChild(racePanel);
		// Border padding comes from the app, then left and right are overridden to 20.
		mainPanel.setPadding(app.getBorderLayout());
		mainPanel.padding.left = 20;
		mainPanel.padding.right = 20;
		scrollPane = app.createFrame(this, true);
		scrollPane.setPopupText(getString(172));
		scrollPane.addChild(mainPanel);
		this.addLayer(0, scrollPane);
		addLayer(2, this.createStartButton());
		addLayer(2, createDefaultTransition());
	}

	protected IconTextButton createStartButton() {
		IconTextButton toggleButton = this.app.createToggleButton(this, new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget source) {
				// Removes the map or mission selection scene if it is on the stack and closes this
				// scene. The setup is saved before commit() and is then handed to the launcher.
				SceneManager.removeOptionalScene(SelectMapOrMissionScene.class);
				close();
				canvas.localGamePersister.save(setup.map, setup.settings);
				setup.commit();
				MissionLauncher.restoreGame(setup).start();
			}
		});
		return toggleButton;
	}

	@Override
	public void onEnter() {
		super.onEnter();
		buildLayout();
	}

	@Override
	public void layoutScene() {
		scrollPane.setSizeInternal(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
		// On taller screens the frame origin's second coordinate is set to UiFactory's
		// extraOffsetX; otherwise the frame starts at 0,0.
		if (SceneManager.getInstance().isScreenTaller()) {
			scrollPane.setOrigin(0, UiFactory.getInstance().extraOffsetX);
		} else {
			scrollPane.setOrigin(0, 0);
		}
		super.layoutScene();
	}
}
