package calnenix.scene.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.battle.CommandType;
import app.battle.UnitRace;
import app.chat2.ChatText;
import app.seats.TextBuilder;
import app.ui3.Country;
import app.ui3.UiFactory;
import app.widget.WrappedTextLabel;
import calnenix.HeadlessGame;
import app.widget.IconTextButton;
import app.widget.SelectableListModel;
import game.scene.SceneManager;
import ranking.AbstractRankingScene;
import ranking.GameSetup;
import server.OtherPlayer;
import server.ServerGame;
import ui.widget.Widget;

/** The leaderboards list the players by score, with the wins and losses of their finished games, under the board's own title, and the team board lists the teams with their members' races. */
public class LeaderboardTest {

    @Test
    public void playersAndTeamsByScore() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            s.await("the guest login", () -> ServerGame.canvas().isLoggedIn());
            OtherPlayer bob = new OtherPlayer(s.server, "Bob");
            bob.player.score = 1500;
            OtherPlayer carol = new OtherPlayer(s.server, "Carol");
            carol.player.score = 1200;
            carol.player.fields.put(229, "FR");
            // Dave holds flag 8 of the player's flags (265): his row's icon is boxed, Bob's and Carol's not.
            new OtherPlayer(s.server, "Dave").player.fields.put(265, "8");
            bob.send(43, "<211 161=\"2\" 20=\"Wolves\" 93=\"1\"><252><253 5=\"" + bob.player.id + "\" 179=\"1\"/><253 5=\""
                    + carol.player.id + "\"/></252></211>");
            bob.beat(carol);

            s.game.run(() -> LeaderboardScene.open(GameSetup.GLOBAL));
            s.await("the leaderboard", () -> SceneManager.getInstance().getTop() instanceof LeaderboardScene);
            LeaderboardScene board = (LeaderboardScene) s.game.top();
            assertEquals(List.of("Bob", "Carol"), s.game.call(() -> names(board)).subList(0, 2));
            // Bob chose no country: the icon before his name is the fallback flag, which the game's font draws.
            assertTrue(s.game.call(() -> Arrays.asList(Country.getFlags().getGobs()).contains(UiFactory.getInstance2().baseFont
                    .getGlyph(new TextBuilder().appendPlayerIcon(rows(board).get(0)).toString().charAt(0)))));
            // Carol chose France: her row's name begins with its flag.
            assertEquals(ChatText.glyphForName("FR"), s.game.call(() -> cell(board, "Carol", "nameCell")).charAt(0));
            // Their rows' wins and losses columns give the results.
            assertEquals(List.of("1", "0", "0", "1"), s.game.call(() -> List.of(cell(board, "Bob", "winsCell"), cell(board, "Bob", "lossesCell"),
                    cell(board, "Carol", "winsCell"), cell(board, "Carol", "lossesCell"))));
            assertEquals(List.of(false, false, true), s.game.call(() -> rows(board).stream().filter(c -> List.of("Bob", "Carol", "Dave").contains(c.name))
                    .map(c -> new TextBuilder().appendPlayerIcon(c).toString().contains("\u2514")).toList()));
            String solo = s.game.call(() -> ((IconTextButton) field(board, LeaderboardScene.class, "boardButton")).getText());

            // The team board, which the board button offers, lists the team under its own title.
            s.game.run(() -> board.setSetup(GameSetup.TEAMS));
            s.await("the team board", () -> names(board).contains("Wolves"));
            // The team's row shows its two members' races.
            assertEquals(s.game.call(() -> new TextBuilder().appendOptionalState(UnitRace.Sapiens).appendOptionalState(UnitRace.Sapiens).toString()),
                    s.game.call(() -> cell(board, "Wolves", "racesCell")));
            String teams = s.game.call(() -> ((IconTextButton) field(board, LeaderboardScene.class, "boardButton")).getText());
            assertNotEquals(solo, teams);
        }
    }

    /** The text of the player's row's cell. */
    private static String cell(LeaderboardScene board, String name, String cell) {
        Widget row = HeadlessGame.find((Widget) field(board, LeaderboardScene.class, "ranking"), w -> w.userData instanceof CommandType c && name.equals(c.name));
        return ((WrappedTextLabel) HeadlessGame.field(row, cell)).getRawText();
    }

    private static List<String> names(LeaderboardScene board) {
        return rows(board).stream().map(c -> c.name).toList();
    }

    @SuppressWarnings("unchecked")
    private static List<CommandType> rows(LeaderboardScene board) {
        Object ranking = field(board, LeaderboardScene.class, "ranking");
        List<CommandType> rows = new ArrayList<>();
        for (Object row : ((SelectableListModel<Object>) field(ranking, AbstractRankingScene.class, "itemList")).items) {
            if (row instanceof CommandType c && c.name != null) {
                rows.add(c);
            }
        }
        return rows;
    }

    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
