package calnenix.scene.team;

import static calnenix.HeadlessGame.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import anim.Drawable2;
import anim.MarkupFont;
import app.account.RegistrationFormSprite;
import app.battle.CommandType;
import app.battle.Team;
import app.battle.TextUtil;
import app.render.Graphics;
import app.render.TextureImage;
import app.command.ServerCommand;
import app.ui3.UiFactory;
import app.valratro.MarkupReader;
import app.widget.ModelObserver;
import app.widget.WrappedTextLabel;
import ranking.GameSetup;
import app.widget.IconTextButton;
import calnenix.game.ui.LinkAction;
import calnenix.menu.MenuBuilder;
import calnenix.HeadlessGame;
import calnenix.savegame.PlayerSaveParser;
import calnenix.scene.games.OnlineGameTest;
import calnenix.scene.ingame.InGameScene;
import calnenix.scene.ingame.InGameWarReportScene;
import calnenix.scene.game.CreateRandomOnlineGameScene;
import calnenix.scene.dialog.FindTeamProfileDialogScene;
import calnenix.scene.list.CountrySelectScene;
import calnenix.scene.player.FriendsTest;
import calnenix.scene.player.PlayerProfileScene;
import game.scene.SceneManager;
import server.OtherPlayer;
import server.ServerGame;

/** A team is created with a friend invited, found by its name (its profile shows the biography, the day of its creation and the tournaments it won) and edited from its dialog; a team that invites the player is listed on the player's profile and joined, and offered by a 2 vs 2 random match's team choice. */
public class TeamsTest {

    @Test
    public void createFindEditAndJoin() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            s.await("the guest login", () -> ServerGame.canvas().isLoggedIn());
            int me = s.game.call(() -> ServerGame.canvas().loggedPlayer.id);
            OtherPlayer bob = new OtherPlayer(s.server, "Bob");

            // Create: a team of two with Bob in the second seat, saved under its name.
            CommandType member = new CommandType();
            member.id = bob.player.id;
            member.name = "Bob";
            TeamAccountScene create = s.game.call(() -> {
                Team team = Team.createTeam(2);
                team.members[1].player = member;
                return new TeamAccountScene(team);
            });
            s.game.run(() -> SceneManager.show(create));
            s.game.frames(3);
            s.game.run(() -> {
                ((RegistrationFormSprite) field(create, "teamInfoPanel")).userNameField.setValue("Wolves");
                ((RegistrationFormSprite) field(create, "teamInfoPanel")).confirmField.setValue("We hunt at night");
                ((CountrySelectScene) field(create, "logoPanel")).setCountryName("FR");
            });
            s.game.frames(2);
            IconTextButton save = s.game.call(() -> field(create, "saveButton"));
            assertTrue(s.game.call(save.enabledProperty::getBoolean));
            click(s, save);
            s.await("the created team", () -> ServerGame.canvas().loggedPlayer.teams.length == 1);
            Team created = s.game.call(() -> ServerGame.canvas().loggedPlayer.teams[0]);
            assertEquals("Wolves", created.player.name);
            assertEquals(Team.Seat.INVITED, created.members[1].seat);

            // Find it by name: its profile opens and shows the biography typed at creation, and the day of its creation.
            findAndSee(s, "We hunt at night");
            String since = s.game.call(() -> ServerGame.canvas().getText(299)) + ":";
            assertTrue(s.game.call(() -> ((MenuBuilder) field(SceneManager.getInstance().getTop(), "infoList")).items.stream()
                    .anyMatch(i -> since.equals(i.label) && TextUtil.formatDate(System.currentTimeMillis()).equals(i.value))));
            // The leader's row shows its race icon beside its name: the font draws the icon within the room that it gives it in the line.
            float[] icon = s.game.call(() -> {
                TeamProfileScene profile = (TeamProfileScene) SceneManager.getInstance().getTop();
                char glyph = ((Team) field(profile, "teamRef")).members[0].race.getGlyph();
                assertTrue(((MenuBuilder) field(profile, "infoList")).items.stream().anyMatch(i -> i.value != null && i.value.indexOf(glyph) >= 0));
                MarkupFont font = UiFactory.getInstance2().baseFont;
                Drawable2 drawable = font.getGlyph(glyph);
                float[] drawn = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                drawable.drawContent(new Graphics() {
                    @Override
                    public void drawRegion(TextureImage image, float srcX, float srcY, float srcW, float srcH, int transform, float x, float y, float w, float h, int anchor) {
                        float left = getScaleX() * x + getTranslateX();
                        float top = getScaleY() * y + getTranslateY();
                        drawn[0] = Math.min(drawn[0], left);
                        drawn[1] = Math.min(drawn[1], top);
                        drawn[2] = Math.max(drawn[2], left + getScaleX() * w);
                        drawn[3] = Math.max(drawn[3], top + getScaleY() * h);
                    }
                }, 0, 0, 0);
                return new float[]{drawn[0], drawn[1], drawn[2], drawn[3], drawable.getAdvance(), font.getLineHeight()};
            });
            assertTrue(Arrays.toString(icon), icon[0] >= 0 && icon[1] >= 0 && icon[2] <= icon[4] + 1 && icon[3] <= icon[5] + 1);

            // Its link, as its dialog's "Copy link" writes it, carries its country.
            assertTrue(s.game.call(() -> LinkAction.forTeamProfile(created).encode()).contains(",FR,"));

            // Edit: the leader opens the team's account from its dialog and changes the biography.
            TeamInteractionDialogScene dialog = s.game.call(() -> new TeamInteractionDialogScene(created));
            s.game.run(() -> SceneManager.push(dialog));
            s.game.frames(3);
            click(s, s.game.call(() -> field(dialog, "accountButton")));
            s.await("the team's account", () -> SceneManager.getInstance().getTop() instanceof TeamAccountScene t && t != create);
            TeamAccountScene edit = (TeamAccountScene) s.game.top();
            assertEquals("We hunt at night", s.game.call(() -> ((RegistrationFormSprite) field(edit, "teamInfoPanel")).confirmField.getValue()));
            assertEquals("FR", s.game.call(() -> ((CountrySelectScene) field(edit, "logoPanel")).getCountryName()));
            s.game.run(() -> ((RegistrationFormSprite) field(edit, "teamInfoPanel")).confirmField.setValue("Run together"));
            click(s, s.game.call(() -> field(edit, "editButton")));
            s.await("the stored biography", () -> new String(send(bob, 41, "<248>" + created.player.id + "</248>")).contains("Run together"));
            // A team tournament that ended with Wolves first, as its organizer stored it, counts among Wolves' tournaments won.
            bob.organize(30, "Spring", 2, 6, ",\"rounds\":[],\"winners\":[{\"id\":" + created.player.id + ",\"name\":\"Wolves\",\"pos\":1}]");
            findAndSee(s, "Run together");
            String won = s.game.call(() -> ServerGame.canvas().getText(298)) + ":";
            assertTrue(s.game.call(() -> ((MenuBuilder) field(SceneManager.getInstance().getTop(), "infoList")).items.stream()
                    .anyMatch(i -> won.equals(i.label) && "1".equals(i.value))));

            // Join: Bob's team invites the player, who joins it from its account screen.
            send(bob, 43, "<211 161=\"2\" 20=\"Bears\" 93=\"1\"><252><253 5=\"" + bob.player.id + "\" 179=\"1\"/><253 5=\"" + me + "\"/></252></211>");
            // The own profile lists the invited team, which opens on its account screen.
            s.game.run(() -> PlayerProfileScene.openProfile(me));
            s.await("the profile's teams", () -> SceneManager.getInstance().getTop() instanceof PlayerProfileScene p && p.profile.teams.length == 2);
            s.game.run(() -> TeamInteractionDialogScene.openFor(((PlayerProfileScene) SceneManager.getInstance().getTop()).profile.teams[1]));
            s.await("Bears' account", () -> SceneManager.getInstance().getTop() instanceof TeamAccountScene t && t != edit);
            TeamAccountScene join = (TeamAccountScene) s.game.top();
            Team bears = field(join, "team");
            assertTrue(s.game.call(bears::localIsInvited));
            click(s, s.game.call(() -> field(join, "joinButton")));
            // The player's teams, as the team choices load them, hold Bears, ready to play.
            s.await("the confirmed seat", () -> !bears.localIsInvited());
            s.game.run(() -> new PlayerSaveParser().execute());
            s.await("the joined team", () -> ServerGame.canvas().loggedPlayer.teams.length == 2
                    && ServerGame.canvas().loggedPlayer.teams[1].isActive());
            assertTrue(new String(send(bob, 42, "")).contains("Bears"));
            // The team choice of a 2 vs 2 random match offers the player's teams of two.
            TeamBasedActionDialogScene choice = s.game.call(() -> new TeamBasedActionDialogScene(2, 154));
            assertTrue(s.game.call(() -> ((List<Team>) field(choice, "teams")).stream().anyMatch(t -> t.player.id == bears.player.id)));
            // Chosen there, the team asks for its game under its id, which the stand-in matches with another team's into a game of four seats.
            CreateRandomOnlineGameScene random = s.game.call(CreateRandomOnlineGameScene::new);
            s.game.run(() -> SceneManager.show(random));
            s.game.run(() -> random.setSetup(GameSetup.TEAMS));
            s.await("the team choice", () -> SceneManager.getInstance().getTop() instanceof TeamBasedActionDialogScene);
            TeamBasedActionDialogScene pick = (TeamBasedActionDialogScene) s.game.top();
            // A team created from there with its Create button is offered there once saved.
            click(s, s.game.call(() -> field(pick, "createButton")));
            s.await("the new team's account", () -> SceneManager.getInstance().getTop() instanceof TeamAccountScene t && t != join);
            TeamAccountScene lynx = (TeamAccountScene) s.game.top();
            s.game.run(() -> {
                ((Team) field(lynx, "team")).members[1].player = member;
                ((RegistrationFormSprite) field(lynx, "teamInfoPanel")).userNameField.setValue("Lynxes");
            });
            click(s, s.game.call(() -> field(lynx, "saveButton")));
            s.await("the new team offered", () -> SceneManager.getInstance().getTop() == pick
                    && ((List<Team>) field(pick, "teams")).stream().anyMatch(t -> "Lynxes".equals(t.player.name)));
            s.game.run(() -> ((ModelObserver<Team>) field(pick, "selectionListener")).onChanged(bears));
            s.game.run(random::createGame);
            s.await("the request", () -> !ServerCommand.isActive(46));
            send(bob, 46, "<247>" + GameSetup.TEAMS.getId() + "</247><248>" + created.player.id + "</248>");
            MarkupReader games = new MarkupReader();
            games.setData(send(bob, 11, ""));
            assertTrue(games.skipToTag((short) 175) && games.getIntAttr((short) 161) == 4);
            // The game's Info shows beside each team its rating (55), as the game's teams give it.
            OnlineGameTest.toCurrentGames(s);
            s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
            s.await("the team game", () -> OnlineGameTest.listed() != null && OnlineGameTest.listed().isPlaying());
            s.game.run(() -> OnlineGameTest.open(OnlineGameTest.listed()));
            s.await("the board", () -> SceneManager.getCurrentSceneStatic() instanceof InGameScene);
            s.game.tap(s.game.button(s.game.call(() -> UiFactory.getInstance2().getString(188))));
            InGameWarReportScene info = s.game.waitFor(InGameWarReportScene.class);
            assertTrue(s.game.call(() -> HeadlessGame.find(info.getRootLayer(), w -> w instanceof WrappedTextLabel l && "1000".equals(l.getRawText())) != null));
        }
    }

    /** Finds the team by name and waits for its profile to show the text. */
    private static void findAndSee(ServerGame s, String text) throws Exception {
        FriendsTest.enter(s, s.game.call(FindTeamProfileDialogScene::new), "wolves");
        s.await("the team's profile", () -> SceneManager.getInstance().getTop() instanceof TeamProfileScene p
                && "Wolves".equals(((Team) field(p, "teamRef")).player.name)
                && ((MenuBuilder) field(p, "infoList")).items.stream().anyMatch(i -> text.equals(i.label)));
    }

    /** Presses the button, as a tap on it does once the form is scrolled to it. */
    private static void click(ServerGame s, IconTextButton button) {
        s.game.run(() -> button.getActionListener().onClick(null, button));
    }

    private static byte[] send(OtherPlayer p, int cmd, String body) {
        try {
            return p.send(cmd, body);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
