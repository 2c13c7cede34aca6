/*
 * Lists a tournament's registrants with their average current and highest scores. openRegistrants
 * runs the list command and opens the scene only when it succeeds. Each onShow removes the
 * previous layers and rebuilds the layout, which then calls refreshList. The static helpers
 * populateList and addPagedList place rows under a plain title row, or in a collapsible group when
 * there are many.
 */
package calnenix.scene.tournament;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.input.ClickListener;

import app.command.CommandListener;

import app.net.commands.TournamentListCommand;

import app.layout.SizeRule;

import calnenix.menu.ExpandableMenuItem;
import calnenix.menu.GameListScene;
import calnenix.menu.MenuBuilder;
import calnenix.menu.MenuItem;
import calnenix.menu.PlayerInteractionMenuItem;

import app.battle.CommandType;

import app.pointer.PointerInputEvent;

import game.scene.SceneManager;


import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.BackgroundFullscreenScene;

import app.widget.IconTextButton;

public class TournamentRegistrantsScene extends BackgroundFullscreenScene {
	private ArrayList<CommandType> registrants;
	private Tournament tournament;
	private GameListScene listPanel;

	TournamentRegistrantsScene(Tournament tournament, ArrayList<CommandType> registrants) {
		this.tournament = tournament;
		this.registrants = registrants;
	}

	/**
	 * Up to 100 items are added inline under a title row, and 101 or more go into a collapsible
	 * group. For example, 100 registrants stay inline, while 101 are grouped.
	 */
	public static void populateList(String title, List<MenuItem> items, final int expandCount, final GameListScene panel) {
		MenuBuilder menu = panel.getItemMenu();
		if (items.size() <= 100) {
			menu.add(new MenuItem(title));
			menu.items.addAll(items);
		} else {
			addPagedList(title, items, expandCount, panel);
		}
	}

	public static void addPagedList(String title, List<MenuItem> items, final int expandCount, final GameListScene panel) {
		MenuBuilder menu = panel.getItemMenu();
		ExpandableMenuItem selector = new ExpandableMenuItem(items, panel);
		selector.setLabels(Alignment.MAX, "", title);
		selector.action = new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				panel.getItemMenu().setSelectedIndex(-1);
			}
		};
		menu.add(selector);

		// A negative expandCount always expands the group, as does a list no longer than
		// expandCount. refreshList passes Integer.MAX_VALUE, so its group always starts expanded.
		if (expandCount < 0 || items.size() <= expandCount) {
			selector.setExpanded(true);
		}
	}

	private void buildLayout() {
		viewport.setPopupText("Participants");
		viewport.addChild(backdrop);
		listPanel = new GameListScene();
		listPanel.setPolicies(SizeRule.FROM_PARENT, SizeRule.FROM_CHILDREN);
		backdrop.addChild(listPanel);
		addLayer(0, viewport);

		IconTextButton exitButton = createDefaultTransition();
		exitButton.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				close();
			}
		});
		addLayer(2, exitButton);
		refreshList();
	}

	/**
	 * The listener is registered before execute so the result is not missed.
	 */
	public static void openRegistrants(final Tournament t, final TournamentListCommand listCommand) {
		listCommand.addListener(new CommandListener() {
			@Override
			public void onResult(boolean succeeded) {
				if (succeeded) {
					SceneManager.show(new TournamentRegistrantsScene(t, listCommand.result));
				}
			}
		});
		listCommand.execute();
	}

	@Override
	public void onShow() {
		// The layout needs the viewport that each show makes; a return drops the last show's layers first.
		this.removeLayers();
		super.onShow();
		buildLayout();
	}

	public void refreshList() {
		listPanel.detachAllChildren();
		// Sorts the scene's own list in place, so the order persists across refreshes.
		Collections.sort(registrants, CommandType.COMPARATOR);
		List<MenuItem> ms = new ArrayList<MenuItem>();
		long scoreSum = 0;
		long highestScoreSum = 0;
		int count = 0;
		for (CommandType item : registrants) {
			// count rises before the null check, so null entries still take a position and count
			// toward the averages. For example, [A, null, B] numbers B as "3." and divides by 3.
			count++;
			if (item != null) {
				scoreSum += item.score;
				highestScoreSum += item.highestScore;
				// textBuilder is a shared builder. It is reset for each string and padAfter is set
				// before each use.
				textBuilder.padAfter = false;
				String left = textBuilder.reset().appendDottedStart().appendFriend(item, true, false, true).appendText(count + ". ").appendCheck(item.active)
						.appendPlayerIcon(item).toString();
				textBuilder.padAfter = true;
				String right = textBuilder.reset().appendPlayerNoBreak(item).toString();
				ms.add(new PlayerInteractionMenuItem(left, right, item, tournament));
			}
		}
		// The guard avoids dividing by zero when there are no registrants. Long division
		// truncates, so sums of 3001 over 2 show 1500.
		if (count > 0) {
			listPanel.addChild(app.createLabel("Avg.Score: " + scoreSum / count));
			listPanel.addChild(app.createLabel("Avg.Highest Score: " + highestScoreSum / count));
		}
		populateList("Registrants", ms, Integer.MAX_VALUE, listPanel);
	}

}
