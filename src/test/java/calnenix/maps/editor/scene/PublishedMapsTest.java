package calnenix.maps.editor.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import app.chat2.MapDetailsScene;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import app.maps.GameMap;
import app.request2.LoadGameRequest;
import app.request2.MapFeedbackRequest;
import app.request2.SaveGameRequest;
import app.request2.SettingsRequest;
import app.request2.ValueRequest;
import calnenix.game.ui.LinkAction;
import calnenix.scene.dialog.ConfirmationDialogScene;
import editor.TextEditor;
import game.scene.SceneManager;
import server.OtherPlayer;
import server.ServerGame;

/**
 * A map drawn in the editor is published and listed in the map browser; another player rates it
 * and makes it a favourite; its author renames it and imports it by its link into the editor, then
 * deletes it.
 */
public class PublishedMapsTest {

    @Test
    public void publishBrowseRateFavouriteRenameImportDelete() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            MapEditorTest.app = s.game;
            s.await("the guest login", () -> ServerGame.canvas().isLoggedIn());
            MapEditorScene editor = MapEditorTest.openEditor();
            MapEditorTest.drawTwoSides(editor);
            GameMap drawn = s.game.call(editor::getMap);
            s.game.run(() -> drawn.name = "Twin Isles");

            // Publish from the editor's menu, after its confirmation: the browser lists the map.
            MapMenuDialogScene menu = s.game.call(() -> new MapMenuDialogScene(editor.editedMap, editor));
            s.game.run(() -> {
                SceneManager.push(menu);
                call(menu, "publishMap");
            });
            s.await("the confirmation", () -> SceneManager.getInstance().getTop() instanceof ConfirmationDialogScene);
            s.game.run(() -> {
                ConfirmationDialogScene confirm = (ConfirmationDialogScene) SceneManager.getInstance().getTop();
                confirm.okButton.getActionListener().onClick(null, confirm.okButton);
            });
            s.await("the listed map", () -> SceneManager.findScene(MapBrowserScene.class) instanceof MapBrowserScene b
                    && listed(b, "Twin Isles") != null);
            MapInfo info = s.game.call(() -> listed((MapBrowserScene) SceneManager.findScene(MapBrowserScene.class), "Twin Isles"));
            assertEquals(ServerGame.canvas().loggedPlayer.name, info.author);
            s.await("the map's row", () -> SceneManager.findScene(MapBrowserScene.class) instanceof MapBrowserScene b
                    && b.getMapList().children.stream().anyMatch(w -> w instanceof MapDetailsScene row && w.getHeight() > 0
                    && "Twin Isles".equals(row.getCurrentMap().getMapName())));

            // Another player rates it well and makes it a favourite: the browser shows both.
            OtherPlayer bob = new OtherPlayer(s.server, "Bob");
            bob.send(35, "<13>0</13><79>" + info.serverId + "</79><234>1</234>");
            bob.send(50, "<51><3>" + info.serverId + "</3><258>true</258></51>");
            assertTrue(new String(bob.send(15, "<5>" + bob.player.id + "</5>"), "UTF-8").contains("Twin Isles"));

            // The author rates and favourites it, from its data as the details panel has it.
            LoadGameRequest load = new LoadGameRequest(MapInfo.forId(info.serverId, info.name));
            load.setSkipCheck(true);
            s.game.run(load::execute);
            s.await("the map's data", () -> load.getGame().hasCustomGrid() && load.getGame().getGrid()[3][3] != null);
            BattleSettings map = load.getGame();
            MapFeedbackRequest rate = new MapFeedbackRequest(0, info.serverId, true);
            SettingsRequest favourite = new SettingsRequest(map, true);
            s.game.run(() -> {
                rate.execute();
                favourite.execute();
            });
            s.await("the favourite and the rating", () -> map.mapInfo.cached
                    && ServerGame.canvas().mapFeedbackHelper.getFeedbackFor(map.mapInfo).feedback == BattleSettings.Polarity.POSITIVE);
            MapBrowserScene browser = s.game.call(() -> (MapBrowserScene) SceneManager.findScene(MapBrowserScene.class));
            s.game.run(() -> browser.refreshMaps(true));
            s.await("the rating", () -> listed(browser, "Twin Isles").promoted == 2 && listed(browser, "Twin Isles").cached);

            // Rename it.
            SaveGameRequest rename = new SaveGameRequest(map, "Twin Rivers", "Two sides, one river");
            s.game.run(rename::execute);
            s.await("the new name", () -> "Twin Rivers".equals(map.mapInfo.name));
            s.game.run(() -> browser.refreshMaps(true));
            s.await("the renamed map", () -> listed(browser, "Twin Rivers") != null);

            // Import it by its link from the editor's menu: a new editor opens on its cells.
            MapMenuDialogScene again = s.game.call(() -> new MapMenuDialogScene(editor.editedMap, editor));
            String link = s.game.call(() -> LinkAction.forMap(MapInfo.forId(info.serverId, "Twin Rivers")).encode());
            s.game.run(() -> {
                SceneManager.push(again);
                ((TextEditor.ResultListener) field(again, "linkListener")).onTextEntered(false, link);
            });
            s.await("the imported map", () -> SceneManager.getInstance().getTop() instanceof MapEditorScene e && e != editor);
            MapEditorScene imported = (MapEditorScene) s.game.top();
            s.await("the imported bases", () -> imported.getMap() != null && imported.getMap().getBaseTiles().size() == 2);
            assertEquals(2, (int) s.game.call(() -> imported.getMap().getUnitTiles().size()));

            // Delete it: the browser lists it no more.
            ValueRequest delete = new ValueRequest(info.serverId);
            s.game.run(delete::execute);
            s.await("the deletion's answer", () -> SceneManager.getInstance().getTop() instanceof calnenix.scene.dialog.DialogScene);
            s.game.run(() -> browser.refreshMaps(true));
            s.game.frames(30);
            s.await("the list without it", () -> listed(browser, "Twin Rivers") == null);
            assertFalse(new String(bob.send(19, "<14>1</14><60>0</60><309>0</309><257>-99</257><313>5</313><206>0</206><184>-1</184>"), "UTF-8").contains("Twin"));
        }
    }

    private static MapInfo listed(MapBrowserScene browser, String name) {
        for (MapInfo m : browser.getMapList().list.items) {
            if (name.equals(m.name)) {
                return m;
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void call(Object owner, String name) {
        try {
            Method m = owner.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
