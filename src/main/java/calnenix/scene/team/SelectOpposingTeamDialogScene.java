/*
 * Lets the user pick an opposing team from a list fetched from the server. Each load sends a
 * PlayerArrayMessage built from teamType and the current teamName, and a successful reply replaces
 * the list and clears the selection. onShow runs the first load while teamName is still unset.
 * Each text the name entry accepts is stored and triggers another load. The scene observes the
 * list's selection model and forwards the reported team to selectionListener after closing itself.
 */
package calnenix.scene.team;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.command.CommandListener;

import app.widget.ModelObserver;
import app.widget.TextConsumer;

import app.layout.VerticalStack;

import calnenix.savegame.PlayerArrayMessage;

import app.battle.Team;

import app.seats.TextEntryScene;

import ui.widget.Alignment;
import ui.widget.Widget;

public class SelectOpposingTeamDialogScene extends SelectTeamDialogScene implements ModelObserver<Team> {

    protected TextEntryScene nameEntry;
    protected String teamName;
    protected int teamType;
    ModelObserver<Team> selectionListener;

    public SelectOpposingTeamDialogScene(int teamSize, Team initialSelected, ModelObserver<Team> selectionListener) {
        // The list starts empty. createTeamPanel runs inside this super call, before teamType and
        // selectionListener are assigned, so it must not rely on them.
        super(new ArrayList<Team>(), initialSelected);
        this.teamType = teamSize;
        title = app.getString(1538);
        this.selectionListener = selectionListener;
    }

    private void loadOpposingTeams() {
        final PlayerArrayMessage request = new PlayerArrayMessage(teamType, teamName);
        request.addListener(new CommandListener() {

            @Override
            public void onResult(boolean success) {
                if (success) {
                    List<Team> list = Arrays.asList(request.players);
                    setTeams(list, null);
                    teamList.players.addObserver(SelectOpposingTeamDialogScene.this);
                }
            }
        });
        request.execute();
    }

    @Override
    protected Widget createTeamPanel() {
        Widget root = new Widget(new VerticalStack().setAlignment(Alignment.CENTER));
        root.layoutWeightX = 1f;
        root.addVerticalSpacer(app.halfLineHeight);

        nameEntry = new TextEntryScene(1539);
        nameEntry.applyTextStyle(new TextConsumer() {
            @Override
            public void accept(String val) {
                teamName = val;
                loadOpposingTeams();
            }
        });
        root.addChild(nameEntry);
        root.addVerticalSpacer(app.halfLineHeight);

        return root;
    }

    @Override
    public void onChanged(Team val) {
        // The dialog is closed before the listener runs, and a null listener means the selection
        // only closes the dialog.
        close();
        if (selectionListener != null) {
            selectionListener.onChanged(val);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        loadOpposingTeams();
        teamList.players.addObserver(this);
    }

}
