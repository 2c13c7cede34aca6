/*
 * Menu dialog listing actions for one map, with the map's description as the dialog text. Its
 * buttons preview the map, open it in the map editor after a confirmation and a load, copy a share
 * link, or open a replay filter for the map's server id after an ad request. Players holding
 * permission bit 2 also get an action that opens the text editor with a force-rated command and
 * posts the entered text as a private message into a chat room.
 */
package calnenix.scene.game;

import app.battle.Category;
import app.battle.Game;
import app.chat.ChatRoom;
import app.ui3.Language;
import app.command.CommandListener;
import app.battle.TextUtil;
import app.input.ClickListener;
import app.request2.LoadGameRequest;
import app.level2.MapInfo;
import editor.TextEditor;
import app.chat.net.RewardAdPacket;
import app.render.AppInstance;
import app.pointer.PointerInputEvent;
import game.scene.SceneManager;
import calnenix.AdManager;
import calnenix.game.ui.LinkAction;
import calnenix.game.ui.ReplayNavigator;
import calnenix.game.ui.Toast;
import calnenix.maps.editor.scene.MapEditorScene;
import calnenix.maps.editor.scene.MapPreviewScene;
import calnenix.scene.chat.PrivateMessage;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.menu.support.MenuDialogScene;
import ui.widget.Widget;

public class MapInteractionDialogScene extends MenuDialogScene {

    private final MapInfo map;
    private TextEditor.Callback textEditorCallback;

    /**
     * The description is indented by half the map's size before the text, and the buttons are
     * created after the text is set.
     */
    public MapInteractionDialogScene(MapInfo map) {
        this.map = map;
        textBuilder.appendIndent(map.getHalfSize());
        textBuilder.appendText(map.describe(false, true, true));
        text = textBuilder.toString();        
        createButtons();
    }       

    private void createButtons() {
        addButtonWithTextId(85, 273, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                remove();
                MapPreviewScene.showMapPreview(map);
            }
        });
        // Opening the editor asks for confirmation first. The load skips its usual check, and the
        // editor opens only when the load reports success; otherwise nothing happens.
        addButtonWithTextId(46, 809, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                final ConfirmationDialogScene confirm = new ConfirmationDialogScene(809, 1771);
                confirm.okButton.setClickListener(new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget target) {
                        // Both the confirmation and this dialog close before the load begins.
                        confirm.remove();
                        remove();
                        final LoadGameRequest request = new LoadGameRequest(map);
                        request.setSkipCheck(true);
                        request.addListener(new CommandListener() {
                            @Override
                            public void onResult(boolean ok) {
                                if (ok) {
                                    SceneManager.pushScene(new MapEditorScene(request.getGame()));
                                }
                            }
                        });
                        request.start();
                    }
                });
                SceneManager.pushScene(confirm);
            }
        });
        // Encodes a link for this map, copies it to the clipboard and confirms with a toast.
        addButtonWithTextId(66, 1263, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                remove();
                final String link = LinkAction.forMap(map).encode();
                AppInstance.getInstance().getServices().copyToClipboard(link);
                Toast.show(getString(1294));
            }
        });
        // unitube
        final Widget unitubeButton = addButtonWithTextId(417, 643, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                remove();
                canvas.adManager.requestAd(new Game(0, Category.DEFAULT), AdManager.AdPlacementKind.INTERSTITIAL_UNITUBE);
                trackEvent("UNITUBE_MAP");
                ReplayNavigator.filterByPlayerCount(map.serverId);
            }
        });
        // Maps with a revision below 10 keep this button visible but disabled.
        if (map.revision < 10) {
            unitubeButton.enabledProperty.set(false);
        }
        if (canvas.loggedPlayer.hasPermission(2L)) {
            // The callback ignores cancelled input. Entered text is sanitized, wrapped in a
            // PrivateMessage from the logged player and sent as a packet to a freshly reset chat
            // room.
            textEditorCallback = new TextEditor.Callback() {
                @Override
                public void onTextEntered(boolean cancelled, String value) {
                    if (!cancelled) {
                        final ChatRoom room = new ChatRoom();
                        room.reset(-145, Language.toChatCode((byte) 16));
                        value = TextUtil.sanitize(value);
                        final PrivateMessage message = new PrivateMessage(canvas.loggedPlayer.id, value);
                        final RewardAdPacket packet = new RewardAdPacket(room, message);
                        packet.execute();
                    }
                }
            };
            addIconButton(151, "Force rated...", new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget target) {
                    remove();
                    // The editor opens prefilled with a command naming this map's server id, and
                    // the callback above receives the final text.
                    app.getTextEditor().open("Force rated ...", "/force rated map " + map.serverId + " for 14 days", 1000, 0, textEditorCallback);
                }
            });
        }
    }

    /**
     * Switches the title to the white font after the base setup.
     */
    @Override
    protected void onInit() {
        super.onInit();
        titleLabel.setFont(app.fontWhite);
    }

}
