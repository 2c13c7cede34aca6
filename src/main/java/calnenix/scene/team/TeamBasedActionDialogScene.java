/*
 * Dialog for choosing one of the logged-in player's teams of a given type, leaving out teams that
 * share a player with any already chosen team. A link button opens SelectTeamDialogScene over the
 * filtered list, a view button opens the selected team's account, and a create button starts a new
 * team. The select button passes the selected team to the selection listener if that team is
 * active. While the dialog is loaded, a handler for server commands 43 and 44 refreshes the
 * buttons after each success. After a PlayerUpdateMessage it also refilters and resorts the list.
 */
package calnenix.scene.team;

import java.util.ArrayList;
import java.util.Collections;

import app.command.CommandHandler;
import app.command.ServerCommand;

import app.widget.IconTextButton;
import app.widget.ModelObserver;

import app.input.ClickListener;

import app.layout.HorizontalStack;

import calnenix.savegame.PlayerUpdateMessage;

import app.battle.Team;

import app.pointer.PointerInputEvent;

import game.scene.SceneManager;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.dialog.DialogScene;
import calnenix.scene.menu.support.MenuDialogScene;

public class TeamBasedActionDialogScene extends MenuDialogScene {

    private IconTextButton createButton;
    private IconTextButton selectTeamButton;
    private IconTextButton selectButton;
    private IconTextButton viewButton;
    private final int teamType;
    private final int teamSize;
    private final ArrayList<Team> teams;
    private final Team[] selectedTeams;
    private Team selectedTeam;
    private ModelObserver<Team> selectionListener;
    /**
     * Acts only on successful commands and always returns false.
     */
    private CommandHandler teamChangeListener = new CommandHandler() {

        @Override
        public boolean handle(ServerCommand source, boolean success) {
            if (success) {
                if (source instanceof PlayerUpdateMessage) {
                    // The list is cleared and refilled in place because the field is final, and it
                    // is the same object openTeamSelector passes to SelectTeamDialogScene.
                    teams.clear();
                    teams.addAll(filterTeams(selectedTeams));
                    Collections.sort(teams, Team.TEAM_ORDER);
                }
                updateButtons();
            }
            return false;
        }
    };

    public TeamBasedActionDialogScene(int teamType, int teamSize) {
        this(teamType, teamSize, null);
    }

    private void buildControls() {
        selectTeamButton = app.createLinkButton(this, "", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                openTeamSelector();
            }
        });

        viewButton = app.createLoginButton(this, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                if (selectedTeam != null) {
                    SceneManager.show(new TeamAccountScene(selectedTeam));
                }
            }
        });


        createButton = app.createQuitButton(this, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                SceneManager.show(new TeamAccountScene(Team.createTeam(teamType)));
            }
        });
        createButton.setText(getString(1015));

        selectButton = app.createSizedButton(this, "", new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                if (selectedTeam != null) {
                    // Inactive teams get message 1044 instead of reaching the listener; with no
                    // team selected the click does nothing.
                    if (selectedTeam.isActive()) {
                        selectionListener.onChanged(selectedTeam);
                    } else {
                        DialogScene.showMessage(1044);
                    }
                }
            }
        });
        // teamSize is used directly as the string id for this button's text.
        selectButton.setText(getString(teamSize).toUpperCase());

        Widget selectRow = new Widget(new HorizontalStack(app.spacing));
        selectRow.addChild(selectTeamButton);
        selectRow.addChild(viewButton);

        Widget confirmRow = new Widget(new HorizontalStack(app.spacing).setAlignment(Alignment.CENTER));
        confirmRow.layoutWeightX = 1;
        confirmRow.addChild(selectButton);

        Widget box = contentPanel;
        box.addChild(app.createLabel(app.getLocalizedText(638)));
        box.addChild(selectRow);
        box.addChild(createButton);

        box.addVerticalSpacer(app.halfLineHeight);
        box.addChild(confirmRow);

        updateButtons();
    }

    /**
     * Starts from the logged-in player's teams filtered by teamType; with no chosen teams that
     * list is returned as is. For example, chosen {A, null} and candidates {B, C}, where B shares
     * a player with A, gives {C}.
     */
    private ArrayList<Team> filterTeams(final Team[] selected) {
        ArrayList<Team> list = Team.filterBySize(canvas.loggedPlayer.teams, teamType);
        if (selected == null) {
            return list;
        }
        ArrayList<Team> filtered = new ArrayList<Team>();
        for (Team team : list) {
            if (isAvailable(selected, team)) {
                filtered.add(team);
            }
        }
        return filtered;
    }

    /**
     * Null entries are skipped, so an empty or all-null array makes every team available.
     */
    private boolean isAvailable(Team selected[], Team team) {
        for (Team s : selected) {
            if (s != null && s.sharesPlayerWith(team)) {
                return false;
            }
        }
        return true;
    }

    private void openTeamSelector() {

        final SelectTeamDialogScene dialog = new SelectTeamDialogScene(teams, selectedTeam);
        dialog.teamList.players.addObserver(new ModelObserver<Team>() {
            @Override
            public void onChanged(Team val) {
                // Null selections are ignored and the dialog stays open; any other team closes it
                // and becomes the selection.
                if (val == null) {
                    return;
                }
                dialog.close();
                selectedTeam = val;
                updateButtons();
            }
        });
        SceneManager.show(dialog);
    }

    private void updateButtons() {
        // With teams present and nothing selected, the first team is picked. With no selection,
        // the link shows string 1017 and view and select are disabled.
        selectTeamButton.enabledProperty.setBoolean(teams.size() > 0);
        if (teams.size() > 0 && selectedTeam == null) {
            selectedTeam = teams.get(0);
        }

        String val = selectedTeam == null ? getString(1017) : this.textBuilder.reset().appendUnitRef(selectedTeam).toString();
        selectTeamButton.setText(val);
        viewButton.enabledProperty.setBoolean(selectedTeam != null);
        selectButton.enabledProperty.setBoolean(selectedTeam != null);
    }

    @Override
    public Widget getPreferredNode() {
        // Focus goes to select when it is usable, otherwise to create.
        return selectButton.enabledProperty.getBoolean() ? selectButton : createButton;
    }

    @Override
    public void onExit() {
        // Removes the handlers registered in onLoad, so the dialog stops receiving these commands
        // after it exits.
        ServerCommand.removeHandler((byte) 43, teamChangeListener);
        ServerCommand.removeHandler((byte) 44, teamChangeListener);
        super.onExit();
    }

    public void setSelectionListener(ModelObserver<Team> listener) {
        selectionListener = listener;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        ServerCommand.registerHandler((byte) 43, teamChangeListener);
        ServerCommand.registerHandler((byte) 44, teamChangeListener);
    }

    /**
     * Fields are set before buildControls because updateButtons reads teams and selectedTeam. The
     * first filtered team, if there is one, starts selected.
     */
    public TeamBasedActionDialogScene(int teamType, int teamSize, Team[] selected) {
        this.teamType = teamType;
        this.teamSize = teamSize;
        this.selectedTeams = selected;
        teams = filterTeams(selected);
        selectedTeam = teams.size() > 0 ? teams.get(0) : null;
        title = getString(1017);
        buildControls();
    }
}
