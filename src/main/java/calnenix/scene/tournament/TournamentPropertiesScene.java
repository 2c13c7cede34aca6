/*
 * Builds an editing screen for one tournament. openById parses the tournament, then
 * loadMapsRecursively loads the map for each id from getParticipantIds one request at a time, and
 * the scene opens only once every load has succeeded. The constructor fixes whether the tournament
 * is before its start. onCreate calls buildLayout, and rebuildForm then shows either editable
 * settings with a reorderable map list or read-only settings with one group per round. Each row
 * writes its edits straight into the shared Tournament object, and nothing reaches the server
 * until the confirmed save sends a TournamentStatusCommand.
 */
package calnenix.scene.tournament;

import app.input.ClickListener;

import app.level2.BattleSettings;
import app.level2.MapInfo;

import app.command.CommandListener;
import app.command.ServerCommand;

import app.net.commands.TournamentJoinCommand;
import app.net.commands.TournamentListCommand;
import app.net.commands.TournamentParseCommand;
import app.net.commands.TournamentStatusCommand;

import app.config.GameConfig;

import app.ui3.UiFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import calnenix.menu.ExpandableMenuItem;
import calnenix.menu.GameListScene;
import calnenix.menu.MenuBuilder;
import calnenix.menu.MenuItem;

import app.render.AppInstance;

import app.pointer.PointerInputEvent;

import app.property.BooleanProperty;
import app.property.ChoiceProperty;
import app.property.DateProperty;
import app.property.IntegerProperty;
import app.property.MapProperty;
import app.property.Property;
import app.property.StringProperty;
import app.property.TextProperty;

import app.request2.LoadGameRequest;

import ui.ScrollViewport;

import game.scene.SceneManager;

import app.seats.TextBuilder;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.game.ui.Toast;
import calnenix.maps.editor.scene.MapBrowserScene;
import calnenix.scene.FullscreenScene;
import calnenix.scene.chat.SendGroupMessageDialogScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;

import app.widget.DownloadedImagePanel;
import app.widget.DropdownHost;
import app.widget.IconTextButton;
import app.widget.ModelListener;

public class TournamentPropertiesScene extends FullscreenScene {

	/**
	 * List panel whose item menu holds every form row; rebuildForm clears and refills it.
	 */
	private GameListScene panel;
	private MenuBuilder menu;
	/**
	 * Map rows in display order; only created when the tournament is before its start, and
	 * updateMapOrder reads them to build the map string.
	 */
	private ArrayList<MapProperty> mapRows;
	private ExpandableMenuItem mapSelector;
	private ArrayList<MenuItem> randomPlayerButtons;
	private ExpandableMenuItem randomPlayersSelector;
	private ScrollViewport scrollView;
	private DropdownHost mainView;
	private IconTextButton exitButton;
	private final Tournament tournament;
	/**
	 * Loaded map settings keyed by server id, in load order; addMapRows walks the values, and
	 * addRoundRow looks them up by each round's map id.
	 */
	private final LinkedHashMap<Integer, BattleSettings> maps;
	private final boolean beforeStart;
	private final boolean isStarted;
	private final boolean isEnded;

	private TournamentPropertiesScene(Tournament tournament, LinkedHashMap<Integer, BattleSettings> map) {
		this.tournament = tournament;
		this.maps = map;

		// Relies on the declaration order of TournamentState: every constant declared before
		// STARTED counts as not yet started.
		beforeStart = tournament.state.ordinal() < Tournament.TournamentState.STARTED.ordinal();
		isStarted = tournament.state == Tournament.TournamentState.STARTED;
		isEnded = tournament.state == Tournament.TournamentState.ENDED;
	}

	/**
	 * Shows the settings read-only (editable false), then one collapsible group per round after a
	 * blank spacer row.
	 */
	private void addParticipantRows() {
		addPropertyRows(false);

		menu.addItem("", "");
		for (TournamentRound r : tournament.getRounds()) {
			addRoundRow(r);
		}
	}

	/**
	 * Adds one button for each entry in counts. Each button asks for confirmation, then requests
	 * that many random players with scores from 1550 to 1700, the range named in the warning.
	 */
	private void addRandomPlayerButtons() {
		randomPlayersSelector = addSelector("Add random players", randomPlayerButtons = new ArrayList<MenuItem>());
		final int[] counts = { 25, 50 };
		for (int i = 0; i < counts.length; i++) {
			// Copied into a final local so each anonymous listener keeps its own count rather than
			// the loop index.
			final int count = counts[i];
			MenuItem b = MenuItem.createLabel("Add " + count + " players");
			b.action = new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget widget) {
					String message = "WARNING!! Are you sure to bring " + count
							+ " random players to this tournament? (only players open to random games, active within 24 hours with highestscore within 1550-1700)";
					final ConfirmationDialogScene scene = new ConfirmationDialogScene(getString(162), message);
					scene.okButton.setActionListener(new ClickListener() {
						@Override
						public void onClick(PointerInputEvent event, Widget widget) {
							// The dialog is closed before the join command runs, so it is gone
							// whatever the command does.
							scene.close();
							new TournamentJoinCommand(tournament, true, count, 1550, 1700).execute();
						}
					});

					SceneManager.show(scene);
				}
			};
			randomPlayerButtons.add(b);
		}
	}

	private void addSaveButton() {
		MenuItem item = MenuItem.createLabel("Save changes");
		item.action = new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				confirmSave();
			}
		};
		menu.add(item);
	}

	private void addRegistrantsButton() {
		MenuItem item = MenuItem.createLabel("View / Kick players");
		item.action = new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				// The registrants scene only opens if this list command succeeds.
				TournamentRegistrantsScene.openRegistrants(tournament, new TournamentListCommand(tournament));
			}
		};
		menu.add(item);
	}

	/**
	 * Order matters: the menu and panel must exist before rebuildForm fills them. The frame goes
	 * on layer 0, and the exit button and title bar go on layer 2 above it.
	 */
	private void buildLayout() {
		panel = new GameListScene();
		panel.setAutoSize(true);
		menu = panel.getItemMenu();

		scrollView = app.createScrollViewport();
		scrollView.padding.set(0, app.spaceWidth, 0, app.spaceWidth);
		scrollView.addActor(panel);
		
		mainView = app.createFrame(this, true);
		
		mainView.getPopup().setFont(app.fontWhite);
		// The frame's popup text is the tournament name.
		mainView.setPopupText(textBuilder.reset().appendTournamentName(tournament).toString());
		
		DownloadedImagePanel imagePanel = new DownloadedImagePanel(canvas);
		imagePanel.startDownload(tournament.imageUrl, GameConfig.getHostUrl());
		// The downloaded image is added with priority -1, ahead of the scroll view added next.
		mainView.addChildWithPriority(-1, imagePanel);
		
		mainView.addChild(scrollView);
		mainView.drawOverlayFirst = true;
		exitButton = createDefaultTransition();

		exitButton.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				// A new dialog each exit click: a closed scene has dropped its layers and can't be shown again.
				final ConfirmationDialogScene dialog = new ConfirmationDialogScene("WARNING!", "You are about to exit this page. CHANGES will be LOST!");
				dialog.okButton.setActionListener(new ClickListener() {
					@Override
					public void onClick(PointerInputEvent event, Widget widget) {
						dialog.close();
						TournamentPropertiesScene.this.close();
					}
				});
				SceneManager.show(dialog);
			}
		});

		rebuildForm();

		addLayer(0, mainView);
		addLayer(2, exitButton);
		addLayer(2, app.createTitleBar());
	}

	/**
	 * Nothing happens when the parse fails; on success the map loading chain starts with an empty
	 * insertion-ordered map.
	 */
	public static void openById(int id) {
		final TournamentParseCommand c = new TournamentParseCommand(id);
		c.addListener(new CommandListener() {
			@Override
			public void onResult(boolean succeeded) {
				if (succeeded) {
					Tournament t = c.result;
					LinkedHashMap<Integer, BattleSettings> maps = new LinkedHashMap<Integer, BattleSettings>();
					try {
						// The id list is consumed by the loader, which removes each entry once its
						// map has loaded.
						loadMapsRecursively(t, t.getParticipantIds(), maps);
					} catch (Exception e) {
						DialogScene.showMessage("Incorrect tournament map format");
					}
				}
			}
		});
		c.start();
	}

	// Loads the maps one after another and opens the scene once all of them are loaded.
	private static void loadMapsRecursively(final Tournament t, final ArrayList<Integer> maps, final LinkedHashMap<Integer, BattleSettings> loaded) {
		// With an empty list the scene opens at once, so a tournament with no ids opens with no
		// maps.
		if (maps.size() == 0) {
			SceneManager.show(new TournamentPropertiesScene(t, loaded));
			return;
		}
		// Always loads the head of the list. If a load fails, the chain stops and no scene is
		// shown.
		final Integer id = maps.get(0);

		final LoadGameRequest item = new LoadGameRequest(MapInfo.forId(id, ""));
		item.addListener(new CommandListener() {
			@Override
			public void onResult(boolean succeeded) {
				if (succeeded) {
					BattleSettings map = item.getGame();
					// Stored under the server id of the returned map, not the requested id.
					loaded.put(map.mapInfo.serverId, map);
					// id is an Integer, so this is remove(Object): it drops that value, not an
					// index. For example, [7, 3] loads 7, leaves [3], loads 3, leaves [], and then
					// opens the scene.
					maps.remove(id);
					loadMapsRecursively(t, maps, loaded);
				}
			}
		});
		item.start();
	}

	/**
	 * Wraps titles through TextBuilder.wrapDouble; used for selector titles and the description
	 * header.
	 */
	private String translate(String string) {
		return TextBuilder.wrapDouble(string);
	}

	private void confirmSave() {
		final ConfirmationDialogScene cds = new ConfirmationDialogScene(getString(162), "Save changes and update tournament on production server?");

		cds.okButton.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				cds.close();
				saveToServer();
			}
		});
		SceneManager.show(cds);
	}

	/**
	 * Sends the whole tournament object with every edit made on this screen. A message appears
	 * only on success.
	 */
	private void saveToServer() {
		final ServerCommand tournamentStatusCommand = new TournamentStatusCommand(tournament);
		tournamentStatusCommand.addListener(new CommandListener() {
			@Override
			public void onResult(boolean succeeded) {
				if (succeeded) {
					SceneManager.show(DialogScene.createMessage("Changes have been saved. Website can take up to 15 min. to reflect changes"));
				}
			}
		});
		tournamentStatusCommand.start();
	}

	/**
	 * Writes the server ids of mapRows, in their current order, as a bracketed comma list. For
	 * example, rows with ids 12, 40 and 7 give "[12,40,7]", and no rows give "[]".
	 */
	private void updateMapOrder() {
		StringBuilder sb = new StringBuilder();
		for (MapProperty i : mapRows) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(i.typedValue.mapInfo.serverId);
		}
		tournament.setMaps("[" + sb + "]");
	}

	/**
	 * Clearing menu.items first keeps a rebuild from duplicating rows. refreshLayout at the end
	 * sizes the auto-sized panel to the new items.
	 */
	private void rebuildForm() {
		menu.items.clear();
		if (beforeStart) {
			addMapRows();
		} else {
			addParticipantRows();
		}
		menu.addItem("", "");

		addRegistrantsButton();
		menu.addItem("", "");

		addGroupMessageButton();
		menu.addItem("", "");
		addSaveButton();
		menu.addItem("", "");
		panel.refreshLayout();
	}

	private void addMapButton() {
		MenuItem item = MenuItem.createLabel("Add map...");
		item.action = new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				// A new browser is made on each click, and its selection listener closes it after
				// adding the chosen map.
				final MapBrowserScene mapBrowserScene = new MapBrowserScene();
				mapBrowserScene.setSelectionListener(new ClickListener() {
					@Override
					public void onClick(PointerInputEvent event, Widget widget) {
						BattleSettings map = mapBrowserScene.getSelectedMap();

						MapEntryRow row = new MapEntryRow(map);
						// The new row reports to mapSelector just like the rows built in
						// addMapRows.
						row.setListener(mapSelector);
						// The row is appended to the same list the selector displays, so it shows
						// up inside the group.
						mapRows.add(row);
						// Calling onValueChanged directly runs updateMapOrder, so the new map id
						// enters the tournament's map string at once.
						row.onValueChanged(map);
						mapSelector.notifyChanged();
						mapBrowserScene.close();
					}
				});
				SceneManager.show(mapBrowserScene);
			}
		};
		menu.add(item);
	}

	/**
	 * The selector shows the given list itself, so rows added to that list later appear in the
	 * group. Clicking the header clears the menu selection by setting index -1.
	 */
	private ExpandableMenuItem addSelector(String title, List items) {
		ExpandableMenuItem selector = new ExpandableMenuItem(items, panel);
		selector.setLabels(Alignment.MAX, "", translate(title));
		selector.action = new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				panel.getItemMenu().setSelectedIndex(-1);
			}
		};
		menu.add(selector);
		return selector;
	}

	/**
	 * Each row's onValueChanged writes straight into the tournament; editable only decides whether
	 * the rows above the loop can be changed.
	 */
	private void addPropertyRows(boolean editable) {
		menu.addItem("", "");
		menu.add(new MenuItem("State:", "\u2844 " + tournament.getState()));
		menu.add(new MenuItem("Player per participant:", "\u2844 " + tournament.getPlayerPerParticipant()));
		menu.add(new IntegerProperty("Max. participants:", tournament.getMaxParticipant()) {
			@Override
			public void onValueChanged(Integer value) {
				tournament.setMaxParticipant(value);
			}
		});
		menu.add(new DateProperty("start date:", tournament.startDate) {
			@Override
			public void onValueChanged(Date value) {
				tournament.startDate = value;
			}
		});
		menu.add(new DateProperty("Registration start date:", tournament.registrationStartDate) {
			@Override
			public void onValueChanged(Date value) {
				tournament.registrationStartDate = value;
			}
		});
		menu.addItem("", "");
		menu.add(new BooleanProperty("FOW:", tournament.isFow()) {
			@Override
			public void onValueChanged(Boolean value) {
				tournament.fow = value;
			}
		});
		menu.add(new BooleanProperty("Mirrored:", tournament.isMirrored()) {
			@Override
			public void onValueChanged(Boolean value) {
				tournament.mirrored = value;
			}
		});
		menu.add(new BooleanProperty("Rated:", tournament.isRated()) {
			@Override
			public void onValueChanged(Boolean value) {
				tournament.rated = value;
			}
		});
		// The Notifications row, which edits the official flag, is only added for admin players.
		if (canvas.loggedPlayer.isAdmin()) {
			menu.add(new BooleanProperty("Notifications:", tournament.isOfficial()) {
				@Override
				public void onValueChanged(Boolean value) {
					tournament.official = value;
					Toast.show(value ? "Notifications ON" : "Notifications OFF");
				}
			});
		}
		// The Prizes row is the inverse of privacy. Turning Prizes on stores privacy false, and
		// turning it off stores privacy true.
		menu.add(new BooleanProperty("Prizes:", !tournament.isPrivacy()) {
			@Override
			public void onValueChanged(Boolean value) {
				tournament.privacy = !value;
				Toast.show(!value ? "Prizes OFF" : "Prizes ON");
			}
		});
		menu.addItem("", "");
		menu.add(new ChoiceProperty<Tournament.TournamentType>("Type:", tournament.getType(), Tournament.TournamentType.values()) {
			@Override
			public void onValueChanged(Tournament.TournamentType value) {
				tournament.setType(value);
			}
		});
		menu.add(new ChoiceProperty<Tournament.DrawOrder>("Draw order:", tournament.getDrawOrder(), Tournament.DrawOrder.values()) {
			@Override
			public void onValueChanged(Tournament.DrawOrder value) {
				tournament.setDrawOrder(value);
			}
		});
		menu.addItem("", "");
		menu.add(new IntegerProperty("Min. required score:", tournament.getMinRank()) {
			@Override
			public void onValueChanged(Integer value) {
				tournament.setMinRank(value);
			}
		});
		menu.add(new IntegerProperty("Max. required score:", tournament.getMaxRank()) {
			@Override
			public void onValueChanged(Integer value) {
				tournament.setMaxRank(value);
			}
		});
		menu.add(new IntegerProperty("Forum page number:", tournament.getForumPage()) {
			@Override
			public void onValueChanged(Integer value) {
				tournament.setForumPage(value);
			}
		});
		menu.add(new IntegerProperty("Days per round:", tournament.getDaysPerRound()) {
			@Override
			public void onValueChanged(Integer value) {
				tournament.setDaysPerRound(value);
			}
		});
		menu.add(new IntegerProperty("Turn time in min.:", tournament.getTurnTime()) {
			@Override
			public void onValueChanged(Integer value) {
				tournament.setTurnTime(value);
			}
		});
		menu.add(new IntegerProperty("First turn time in min.:", tournament.getFirstTurnTime()) {
			@Override
			public void onValueChanged(Integer value) {
				tournament.setFirstTurnTime(value);
			}
		});

		// menu.items was cleared in rebuildForm, so this loop covers only the spacers and settings
		// rows added above. The description, image URL and Pick rows below are never passed to
		// applyEditable.
		for (MenuItem i : menu.items) {
			applyEditable(i, editable);
		}

		menu.addHeader(translate("Story/Description:"));
		menu.add(new StringProperty(tournament.story) {
			@Override
			public void onValueChanged(String value) {
				tournament.story = value;
			}
		});
		menu.add(new TextProperty("Image URL:", tournament.imageUrl) {
			@Override
			public void onValueChanged(String value) {
				tournament.imageUrl = value;
			}
		});

		MenuItem pickItem = MenuItem.createLabel("Pick");
		pickItem.action = new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				// Opens the game images page in the platform browser so a URL can be picked for
				// the field above.
				AppInstance.getInstance().openUrl(GameConfig.getGameImagesUrl());
			}

		};
		menu.add(pickItem);
	}

	/**
	 * Only Property rows have editability; plain labels and spacers are left as they are.
	 */
	private void applyEditable(MenuItem i, boolean editable) {
		if (i instanceof Property) {
			((Property) i).setEditable(editable);
		}
	}

	/**
	 * Adds editable settings, then an expanded map group with one row per loaded map in load
	 * order, and then the add-map button.
	 */
	private void addMapRows() {
		addPropertyRows(true);

		menu.addItem("", "");

		mapSelector = addSelector("Maps (1 per round)", mapRows = new ArrayList<MapProperty>());
		for (BattleSettings i : maps.values()) {
			// Each row regenerates the map string when its own map is changed.
			MapProperty p = new MapProperty(i) {
				@Override
				protected void onValueChanged(BattleSettings value) {
					updateMapOrder();
				}
			};
			p.setListener(mapSelector);
			mapRows.add(p);
		}
		// Covers changes made through the selector's list, so the map string follows reordering
		// there too.
		mapSelector.setChangeListener(new ModelListener<List<MenuItem>>() {
			@Override
			public void onModelChanged(List<MenuItem> modifiedItem) {
				updateMapOrder();
			}
		});
		mapSelector.setExpanded(true);
		addMapButton();
		menu.addItem("", "");

		//add random players
		if (tournament.getFee("uc") == 0 && canvas.loggedPlayer.hasPermission(17592186044416L)) {
			addRandomPlayerButtons();
			menu.addItem("", "");
		}

	}

	/**
	 * Closed rounds lock both rows, and playing rounds lock only the map. For example, round 3
	 * while PLAYING gets the caption suffix " (PLAYING)", an editable end date and a fixed map.
	 */
	private void addRoundRow(TournamentRound round) {
		final DateProperty deadline = new DateProperty("End date:", round.endDate) {
			@Override
			public void onValueChanged(Date value) {
				round.endDate = value;
			}
		};
		final MapProperty map = new MapProperty(maps.get(round.mapId)) {
			@Override
			protected void onValueChanged(BattleSettings value) {
				// A map change stores only the new server id in the round.
				round.mapId = value.mapInfo.serverId;
			}
		};

		boolean isClosed = round.getState() == TournamentRound.RoundState.CLOSED;
		boolean isPlaying = round.getState() == TournamentRound.RoundState.PLAYING;

		String caption = "\u2819" + round.round + (isClosed ? " (finished)" : (isPlaying ? " (PLAYING)" : ""));

		applyEditable(deadline, !isClosed);
		applyEditable(map, !isClosed && !isPlaying);

		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		items.add(map);
		items.add(deadline);
		addSelector(caption, items);
	}

	private void addGroupMessageButton() {
		MenuItem item = MenuItem.createLabel("Send group message");
		item.action = new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				SceneManager.show(new SendGroupMessageDialogScene(tournament));
			}
		};

		menu.add(item);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The layout is built once, when the scene is created.
		buildLayout();
	}

	@Override
	public void layoutScene() {
		// The origin must be set before super.layoutScene so that children are laid out from it.
		if (SceneManager.getInstance().isScreenTaller()) {
			mainView.setOrigin(0, UiFactory.getInstance().extraOffsetX);
		} else {
			mainView.setOrigin(0, 0);
		}
		super.layoutScene();
	}

	/**
	 * Used for maps added through the browser; it behaves like the anonymous rows in addMapRows by
	 * rewriting the map string on change.
	 */
	private class MapEntryRow extends MapProperty {
		@Override
		protected void onValueChanged(BattleSettings value) {
			updateMapOrder();
		}

		public MapEntryRow(BattleSettings value) {
			super(value);
		}
	}
}
