package calnenix.scene.tournament;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.battle.CommandType;
import app.input.ClickListener;
import app.net.commands.TournamentJoinCommand;
import app.net.commands.TournamentListCommand;
import app.request3.GameLoadRequest;
import app.valratro.MarkupReader;
import app.net.commands.TournamentParticipantsCommand;
import app.net.commands.TournamentPositionCommand;
import app.net.commands.TournamentsDownloadCommand;
import calnenix.HeadlessGame;
import calnenix.menu.MenuBuilder;
import calnenix.menu.MenuItem;
import calnenix.scene.chat.SendGroupMessageDialogScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.games.ReplayGamesScene;
import game.scene.SceneManager;
import ranking.GameSetup;
import server.OtherPlayer;
import selectors.PlayerSelector;
import server.ServerGame;
import ui.widget.Widget;

/** The tournaments screen lists a stored tournament; the player joins it and sees its players, their positions, its own and, on its profile, its position in it, and a team tournament's replays list a team's games; its properties screen is left after a save, and its group message names an empty body; an ended tournament keeps its winners after a save. */
public class TournamentsTest {

    @Test
    public void browseJoinAndSeePlayers() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            s.await("the guest login", () -> ServerGame.canvas().isLoggedIn());
            int me = s.game.call(() -> ServerGame.canvas().loggedPlayer.id);
            OtherPlayer bob = new OtherPlayer(s.server, "Bob");
            bob.player.fields.put(229, "FR");
            bob.organize(7, "Winter", 1);
            bob.send(40, "<242>7</242><254>false</254><211>0</211>");

            // Browse: this year's tab downloads the list from the host.
            s.game.run(() -> SceneManager.show(new TournamentsScene()));
            s.await("the tournament list", () -> winter(SceneManager.getInstance().getTop().getRootLayer()) != null);
            Tournament winter = s.game.call(() -> winter(SceneManager.getInstance().getTop().getRootLayer()));
            assertEquals(Tournament.TournamentState.OPEN_FOR_REGISTRATION, winter.state);

            // Join it, as its register button does.
            TournamentJoinCommand join = new TournamentJoinCommand(winter, -1, true);
            s.game.run(join::execute);
            s.await("the joined tournament", () -> winter.roundCount == me);

            // Its players in joining order with their positions, and the player's own entry.
            TournamentParticipantsCommand players = new TournamentParticipantsCommand(winter);
            s.game.run(players::execute);
            s.await("the players", () -> players.games.size() == 2);
            assertEquals(List.of("Bob:1", "Guest" + me + ":2"), s.game.call(() -> {
                List<String> list = new ArrayList<>();
                for (CommandType p : players.games) {
                    list.add(p.name + ":" + p.position);
                }
                return list;
            }));
            // A manager's registrants screen lists them.
            s.game.run(() -> TournamentRegistrantsScene.openRegistrants(winter, new TournamentListCommand(winter)));
            s.await("the registrants", () -> SceneManager.getInstance().getTop() instanceof TournamentRegistrantsScene);
            // Bob chose France: his row's marker is its flag.
            s.await("Bob's flag", () -> HeadlessGame.<calnenix.menu.GameListScene>field(SceneManager.getInstance().getTop(), "listPanel").getItemMenu().items.stream()
                    .anyMatch(i -> i instanceof calnenix.menu.PlayerInteractionMenuItem p && "Bob".equals(p.player.name) && p.label.indexOf(app.chat2.ChatText.glyphForName("FR")) >= 0));
            // The player's profile lists it with the player's position, under its start's year.
            GameLoadRequest profile = new GameLoadRequest(me);
            s.game.run(profile::execute);
            s.await("the profile's tournament", () -> profile.player != null && profile.player.tournaments != null
                    && profile.player.tournaments.length == 1);
            app.tournament.Tournament entry = profile.player.tournaments[0];
            assertEquals("Winter 2 [2026]", entry.name + " " + entry.position + " " + app.tournament.Tournament.groupByYear(profile.player.tournaments).keySet());
            // Its replays screen offers the players, the first one chosen.
            ReplayGamesScene replays = s.game.call(() -> new ReplayGamesScene(winter, players.games, players.participantsByRound));
            s.game.run(() -> SceneManager.show(replays));
            s.await("the players' selector", () -> "Bob".equals(selected(replays.getRootLayer())));
            winter.roundCount = -1;
            ArrayList<Tournament> mine = new ArrayList<>(List.of(winter));
            s.game.run(() -> new TournamentPositionCommand(mine).execute());
            s.await("the own entry", () -> winter.roundCount == me);
            // A team tournament's replays ask for a team's games with the team: Reds' entry lists the game that Reds played against Blues.
            int reds = team(bob, new OtherPlayer(s.server, "Carol"), "Reds");
            OtherPlayer dave = new OtherPlayer(s.server, "Dave");
            int blues = team(dave, new OtherPlayer(s.server, "Erin"), "Blues");
            bob.send(46, "<247>" + GameSetup.TEAMS.getId() + "</247><248>" + reds + "</248>");
            dave.send(46, "<247>" + GameSetup.TEAMS.getId() + "</247><248>" + blues + "</248>");
            bob.organize(31, "Duo", 2);
            bob.send(40, "<242>31</242><254>false</254><211>" + reds + "</211>");
            Tournament duo = new Tournament();
            duo.tournamentId = 31;
            duo.name = "Duo";
            duo.playerPerParticipant = 2;
            TournamentParticipantsCommand teams = new TournamentParticipantsCommand(duo);
            s.game.run(teams::execute);
            s.await("the teams", () -> teams.games.size() == 1);
            ReplayGamesScene duoReplays = s.game.call(() -> new ReplayGamesScene(duo, teams.games, teams.participantsByRound));
            s.game.run(() -> SceneManager.show(duoReplays));
            s.await("Reds' game", () -> HeadlessGame.<List<?>>field(duoReplays, "games").size() == 1);

            // Its properties screen: the exit warning cancelled, a save, then the exit warning again leaves the screen.
            s.game.run(() -> TournamentPropertiesScene.openById(7));
            TournamentPropertiesScene properties = s.game.waitFor(TournamentPropertiesScene.class);
            s.game.tap(HeadlessGame.<Widget>field(properties, "exitButton"));
            s.game.tap(s.game.waitFor(ConfirmationDialogScene.class).cancelButton);
            s.game.run(() -> menuItem(properties, "Save changes").onClick(null, null));
            s.game.tap(s.game.waitFor(ConfirmationDialogScene.class).okButton);
            s.await("the saved message", () -> SceneManager.getInstance().getTop().getClass() == DialogScene.class);
            s.game.tap(s.game.waitFor(DialogScene.class).okButton);
            // Its group message with the subject filled and no body names the empty body.
            s.game.run(() -> menuItem(properties, "Send group message").onClick(null, null));
            SendGroupMessageDialogScene message = s.game.waitFor(SendGroupMessageDialogScene.class);
            s.game.tap(message.okButton);
            s.await("the empty body's message", () -> SceneManager.getInstance().getTop().getClass() == DialogScene.class);
            assertEquals(s.game.call(() -> ServerGame.canvas().getText(1247)), s.game.call(() -> ((DialogScene) SceneManager.getInstance().getTop()).text));
            s.game.tap(s.game.waitFor(DialogScene.class).okButton);
            s.game.tap(message.cancelButton);
            s.game.waitFor(TournamentPropertiesScene.class);
            s.game.tap(HeadlessGame.<Widget>field(properties, "exitButton"));
            s.game.tap(s.game.waitFor(ConfirmationDialogScene.class).okButton);
            s.await("the properties left", () -> !SceneManager.isInStack(TournamentPropertiesScene.class));
            // An ended tournament saved from its properties screen: the list still reads it, with its winner.
            bob.organize(8, "Autumn", 1, 6, ",\"rounds\":[],\"winners\":[{\"id\":" + bob.player.id + ",\"name\":\"Bob\",\"pos\":1}]");
            s.game.run(() -> TournamentPropertiesScene.openById(8));
            TournamentPropertiesScene autumn = s.game.waitFor(TournamentPropertiesScene.class);
            s.game.run(() -> menuItem(autumn, "Save changes").onClick(null, null));
            s.game.tap(s.game.waitFor(ConfirmationDialogScene.class).okButton);
            s.await("Autumn's saved message", () -> SceneManager.getInstance().getTop().getClass() == DialogScene.class);
            TournamentsDownloadCommand list = new TournamentsDownloadCommand(null);
            s.game.run(list::execute);
            s.await("the list", () -> list.getState() == app.command.ServerCommand.State.TERMINATED);
            assertEquals("[Bob:1]", s.game.call(() -> list.tournaments.stream().filter(t -> "Autumn".equals(t.name))
                    .map(t -> t.winners.stream().map(w -> w.name + ":" + w.position).toList().toString()).findFirst().orElse("no Autumn")));
        }
    }

    /** The id of a new team of the two, which the first creates. */
    private static int team(OtherPlayer leader, OtherPlayer mate, String name) throws Exception {
        MarkupReader reply = new MarkupReader();
        reply.setData(leader.send(43, "<211 161=\"2\" 20=\"" + name + "\"><252><253 5=\"" + leader.player.id + "\" 179=\"1\"/><253 5=\""
                + mate.player.id + "\"/></252></211>"));
        reply.skipToTag((short) 61);
        reply.skipToTag((short) 3);
        return reply.nextInt();
    }

    private static ClickListener menuItem(TournamentPropertiesScene properties, String label) {
        for (MenuItem item : HeadlessGame.<MenuBuilder>field(properties, "menu").items) {
            if (item.label != null && item.label.contains(label)) {
                return item.action;
            }
        }
        throw new AssertionError("No " + label);
    }

    private static String selected(Widget widget) {
        if (widget instanceof PlayerSelector selector) {
            return selector.getSelectedPlayer() == null ? null : selector.getSelectedPlayer().name;
        }
        for (int i = 0; widget != null && i < widget.getChildCount(); i++) {
            String found = selected(widget.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Tournament winter(Widget widget) {
        if (widget instanceof TournamentLoaderScene loader && loader.getTournaments() != null) {
            for (Tournament t : loader.getTournaments()) {
                if ("Winter".equals(t.name)) {
                    return t;
                }
            }
        }
        for (int i = 0; widget != null && i < widget.getChildCount(); i++) {
            Tournament found = winter(widget.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
