/*
 * Runs one end-to-end test against a started server and a headless game. It draws a two-sided map
 * in the editor and publishes it through the menu's confirmation, then follows it through the
 * browser, a second player's rating and favourite, the author's own rating, a rename, an import by
 * link, a deletion, and a publish past the limit after a token purchase. Each change to game state
 * goes through s.game.run or s.game.call, and each asynchronous result is polled with s.await
 * under a label naming what is awaited. Later steps depend on earlier ones: they reuse
 * info.serverId, the browser found after publishing, and that browser's details panel.
 */
package calnenix.maps.editor.scene;

import static calnenix.HeadlessGame.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import app.chat2.FilterPanel;
import app.chat2.ItemList;
import app.chat2.MapDetailsScene;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import app.maps.GameMap;
import app.render.AppInstance;
import app.request2.LoadGameRequest;
import app.request2.MapFeedbackRequest;
import app.request2.SettingsRequest;
import app.ui3.UiFactory;
import app.widget.Button;
import calnenix.game.ui.LinkAction;
import calnenix.maps.editor.sprite.EditMapNameDialogScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.iap.ConfigureUnicoinSkuDialogScene;
import calnenix.scene.iap.ShopSceneTest;
import calnenix.scene.player.PlayerProfileScene;
import editor.TextEditor;
import game.scene.SceneManager;
import server.OtherPlayer;
import server.SecondPlayer;
import server.ServerGame;
import tbs.scene.sprite.gui.TextEditableSprite;
import ui.widget.Widget;

/**
 * A map drawn in the editor is published and listed in the map browser; another player rates it
 * and makes it a favourite; its author renames it and imports it by its link into the editor, then
 * deletes it.
 */
public class PublishedMapsTest {

    @Test
    public void publishBrowseRateFavouriteRenameImportDelete() throws Exception {
        // The try-with-resources closes the server game even when an assertion fails partway.
        try (ServerGame s = ServerGame.start()) {
            // The static helpers openEditor and drawTwoSides work on MapEditorTest.app, so it must
            // be set before they run.
            MapEditorTest.app = s.game;
            s.await("the guest login", () -> ServerGame.canvas().isLoggedIn());
            MapEditorScene editor = MapEditorTest.openEditor();
            MapEditorTest.drawTwoSides(editor);
            GameMap drawn = s.game.call(editor::getMap);
            // The name set here is the one listed looks for later, and it is set on the game
            // thread like every other change to game state.
            s.game.run(() -> drawn.name = "Twin Isles");

            // A browser seen before keeps its list in the cache; the publish fetches it anew.
            s.game.run(() -> SceneManager.show(new MapBrowserScene()));
            // The condition holds only once a browser scene exists and storage holds an entry
            // under its filter panel's file name, so a cached list is in place before publishing.
            s.await("the list before, cached", () -> SceneManager.findScene(MapBrowserScene.class) instanceof MapBrowserScene b
                    && AppInstance.getInstance().getStorage().read(((FilterPanel) field(b, "toolbar")).getState().getFileName()) != null);
            // Popping back to the editor leaves the browser on the scene stack, so the publish can
            // later be checked against that same browser.
            s.game.run(() -> SceneManager.popTo(MapEditorScene.class));

            // Publish from the editor's menu, after its confirmation: the browser lists the map.
            publish(s, s.game.call(() -> new MapMenuDialogScene(editor.editedMap, editor)));
            s.await("the listed map", () -> SceneManager.findScene(MapBrowserScene.class) instanceof MapBrowserScene b
                    && listed(b, "Twin Isles") != null);
            // The answer's message shows over the browser.
            assertTrue(s.game.call(() -> SceneManager.getInstance().getTop() instanceof DialogScene));
            // Closing the message leaves the browser on top for the lookups that follow.
            s.game.run(() -> SceneManager.getInstance().getTop().close());
            // info carries the server id that every later step uses to address the map.
            MapInfo info = s.game.call(() -> listed((MapBrowserScene) SceneManager.findScene(MapBrowserScene.class), "Twin Isles"));
            assertEquals(ServerGame.canvas().loggedPlayer.name, info.author);
            // A positive height and a custom grid mean the row is laid out and holds the drawn
            // map, not just an entry in the list.
            s.await("the map's row", () -> SceneManager.findScene(MapBrowserScene.class) instanceof MapBrowserScene b
                    && b.getMapList().children.stream().anyMatch(w -> w instanceof MapDetailsScene row && w.getHeight() > 0
                    && "Twin Isles".equals(row.getCurrentMap().getMapName()) && row.getCurrentMap().hasCustomGrid()));

            // Another player rates it well and makes it a favourite: the browser shows both.
            OtherPlayer bob = new OtherPlayer(s.server, "Bob");
            // The second player acts through raw server messages with the map's server id
            // embedded, not through the UI.
            bob.send(35, "<13>0</13><79>" + info.serverId + "</79><234>1</234>");
            bob.send(50, "<51><3>" + info.serverId + "</3><258>true</258></51>");
            // Bob's profile lists it among his favourite maps.
            s.game.run(() -> PlayerProfileScene.openProfileWithSetup(bob.player.id, p -> p.showTab(PlayerProfileScene.ProfileTabType.MAPS)));
            // The check waits for that player's profile in particular, since some other scene may
            // be on top first.
            s.await("Bob's favourite", () -> SceneManager.getInstance().getTop() instanceof PlayerProfileScene p && p.profile.id == bob.player.id
                    && ((ItemList) field(field(p, "mapsTab"), "sharedMapsList")).list.items.stream().anyMatch(m -> "Twin Isles".equals(m.name)));
            // Its lists hold his own maps (none) and his favourites, and no built-in levels.
            Object tab = field(s.game.top(), "mapsTab");
            assertEquals(0, ((ItemList) field(tab, "ownedMapsList")).list.items.size());
            assertEquals(1, ((ItemList) field(tab, "sharedMapsList")).list.items.size());
            s.game.run(() -> SceneManager.getInstance().getTop().close());

            // The author rates and favourites it, from its data as the details panel has it.
            LoadGameRequest load = new LoadGameRequest(MapInfo.forId(info.serverId, info.name));
            load.setSkipCheck(true);
            s.game.run(load::execute);
            // A non-null cell at [3][3] means the loaded grid is at least four by four and filled
            // there, not merely present.
            s.await("the map's data", () -> load.getGame().hasCustomGrid() && load.getGame().getGrid()[3][3] != null);
            BattleSettings map = load.getGame();
            MapFeedbackRequest rate = new MapFeedbackRequest(0, info.serverId, true);
            SettingsRequest favourite = new SettingsRequest(map, true);
            // Both requests run in one game-thread task, so they are issued back to back.
            s.game.run(() -> {
                rate.execute();
                favourite.execute();
            });
            s.await("the favourite and the rating", () -> map.mapInfo.cached
                    && ServerGame.canvas().mapFeedbackHelper.getFeedbackFor(map.mapInfo).feedback == BattleSettings.Polarity.POSITIVE);
            MapBrowserScene browser = s.game.call(() -> (MapBrowserScene) SceneManager.findScene(MapBrowserScene.class));
            s.game.run(() -> browser.refreshMaps(true));
            // The list is re-fetched with refreshMaps(true), then polled until the entry reports
            // promoted as 2 and has cached set.
            s.await("the rating", () -> listed(browser, "Twin Isles").promoted == 2 && listed(browser, "Twin Isles").cached);

            // Its author chooses it in the browser and renames it with the details' Edit button.
            MapDetailsScene details = s.game.call(() -> field(browser, "selectionPanel"));
            s.game.run(() -> browser.getMapList().list.select(listed(browser, "Twin Isles")));
            // The delete button having a parent is taken as the sign that the author's buttons
            // have been added to the panel.
            s.await("the author's buttons", () -> details.getCurrentMap() != null && details.getCurrentMap().mapInfo.serverId == info.serverId
                    && ((Widget) field(details, "deleteButton")).getParent() != null);
            click(s, field(details, "editNameButton"));
            EditMapNameDialogScene edit = s.game.waitFor(EditMapNameDialogScene.class);
            // The text is set straight into the field instead of being typed.
            s.game.run(() -> ((TextEditableSprite) field(edit, "nameField")).setText("Twin Rivers"));
            click(s, edit.okButton);
            // The new name is checked on the panel first; only then is the list refreshed and
            // searched under that name.
            s.await("the new name", () -> "Twin Rivers".equals(details.getCurrentMap().mapInfo.name));
            s.game.run(() -> browser.refreshMaps(true));
            s.await("the renamed map", () -> listed(browser, "Twin Rivers") != null);

            // Import it by its link from the editor's menu: a new editor opens on its cells.
            MapMenuDialogScene again = s.game.call(() -> new MapMenuDialogScene(editor.editedMap, editor));
            String link = s.game.call(() -> LinkAction.forMap(MapInfo.forId(info.serverId, "Twin Rivers")).encode());
            s.game.run(() -> {
                // The menu is pushed before its link listener is invoked, so the import starts
                // from a menu on the stack.
                SceneManager.push(again);
                ((TextEditor.ResultListener) field(again, "linkListener")).onTextEntered(false, link);
            });
            // Requiring e != editor ensures a new editor is on top, not the original one.
            s.await("the imported map", () -> SceneManager.getInstance().getTop() instanceof MapEditorScene e && e != editor);
            MapEditorScene imported = (MapEditorScene) s.game.top();
            // Base tiles are polled because they may arrive after the editor appears; unit tiles
            // are then asserted at once.
            s.await("the imported bases", () -> imported.getMap() != null && imported.getMap().getBaseTiles().size() == 2);
            assertEquals(2, (int) s.game.call(() -> imported.getMap().getUnitTiles().size()));

            // Its author deletes it with the details' Delete button, after the confirmation: the browser lists it no more.
            s.game.run(() -> SceneManager.popTo(MapBrowserScene.class));
            click(s, field(details, "deleteButton"));
            click(s, s.game.waitFor(ConfirmationDialogScene.class).okButton);
            s.await("the deletion's answer", () -> SceneManager.getInstance().getTop() instanceof calnenix.scene.dialog.DialogScene);
            s.await("the list without it", () -> listed(browser, "Twin Rivers") == null);
            // The second player's raw reply is decoded as UTF-8 and must not contain "Twin", so
            // neither name survives on the server.
            assertFalse(new String(bob.send(19, "<14>1</14><60>0</60><309>0</309><257>-99</257><313>5</313><206>0</206><184>-1</184>"), "UTF-8").contains("Twin"));

            // At the publish limit (ten maps) the publish offers the upload token; bought, it lets one more map be published.
            SecondPlayer me = new SecondPlayer(s.server, ServerGame.canvas().loggedPlayer.id);
            // Ten maps published straight through the server as the logged-in player reach the
            // limit; each name differs by i.
            for (int i = 0; i < 10; i++) {
                me.send(24, "51(20(Filler" + i + ")53(11)54(9)60(2)21(22(117(0)150(0)162(1))))");
            }
            // Each publish uses a new menu built on the same edited map.
            MapMenuDialogScene full = s.game.call(() -> new MapMenuDialogScene(editor.editedMap, editor));
            publish(s, full);
            s.await("the token's offer", () -> SceneManager.getInstance().getTop() instanceof DialogScene d
                    && d.text.equals(UiFactory.getInstance2().getPeriodText(1173)));
            s.game.tap(s.game.button("Ok"));
            // The purchase is confirmed through ShopSceneTest's helper, with an Ok tap on the
            // offer before it and one on the dialog after it.
            ShopSceneTest.confirm(s, s.game.waitFor(ConfigureUnicoinSkuDialogScene.class));
            s.game.tap(s.game.button("Ok"));
            publish(s, s.game.call(() -> new MapMenuDialogScene(editor.editedMap, editor)));
            // The same "Twin Isles" map is published again, so finding it in the list shows the
            // publish went past the limit.
            s.await("the map past the limit", () -> SceneManager.findScene(MapBrowserScene.class) instanceof MapBrowserScene b
                    && listed(b, "Twin Isles") != null);
        }
    }

    /** Publish from the editor's menu, after its confirmation. */
    private static void publish(ServerGame s, MapMenuDialogScene menu) throws InterruptedException {
        // The push and the private publishMap call share one task, so the menu is on top when
        // publishMap runs.
        s.game.run(() -> {
            SceneManager.push(menu);
            call(menu, "publishMap");
        });
        s.await("the confirmation", () -> SceneManager.getInstance().getTop() instanceof ConfirmationDialogScene);
        s.game.run(() -> {
            ConfirmationDialogScene confirm = (ConfirmationDialogScene) SceneManager.getInstance().getTop();
            // The click calls the listener directly with a null first argument, as click does.
            confirm.okButton.getActionListener().onClick(null, confirm.okButton);
        });
    }

    /**
     * Scans the browser's current items in order and returns the first whose name is exactly
     * equal, or null if none is; name must not be null, since equals is called on it.
     */
    private static MapInfo listed(MapBrowserScene browser, String name) {
        for (MapInfo m : browser.getMapList().list.items) {
            if (name.equals(m.name)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Calls the button's listener on the game thread with a null first argument, so no tap
     * position or hit test is involved.
     */
    private static void click(ServerGame s, Button button) {
        s.game.run(() -> button.getActionListener().onClick(null, button));
    }

    /**
     * Invokes a no-argument method declared on the owner's runtime class itself; inherited methods
     * are not found by getDeclaredMethod.
     */
    private static void call(Object owner, String name) {
        try {
            Method m = owner.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(owner);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, including an exception thrown by the method, becomes an
            // AssertionError, so the test fails with the cause attached.
            throw new AssertionError(e);
        }
    }
}
