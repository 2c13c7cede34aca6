/*
 * Base for shop commands. It sends an empty root node and parses the common reply tag 6, recording
 * success, a result code and an error text. Other child tags go to the player-field reader. On
 * failure it reacts by code: code 1 suggests a purchase, code 2 shows a suggest dialog, and any
 * other code shows the server's message. Subclasses call super.hasPayload first and read succeeded
 * afterwards, because it reflects the latest reply only after this method has run.
 */
package app.request;

import app.command.ServerCommand;
import protocol.Request;
import app.request3.GameLoadRequest;
import app.shop2.ItemType;
import calnenix.CalneNixCanvas;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.iap.ShopScene;

public class ShopRequest extends ServerCommand {
    protected boolean succeeded;
    protected int resultCode;
    protected String errorMessage;

    public ShopRequest(byte commandId) {
        super(commandId);
        sceneMode = 110;
    }

    // Text id of the message shown when the shop is suggested for this command
    private int mapScene() {
        if (commandType == 37) return 1129;
        if (commandType == 85) return 663;
        if (commandType == 59) return 1123;
        if (commandType == 24) return 808;
        if (commandType == 4) return 249;
        if (commandType == 1) return 270;
        return 1180;
    }

    // Shop item offered for this command
    private ItemType mapItem() {
        if (commandType == 37) return ItemType.EXTRA_ARCHIVE;
        if (commandType == 85) return ItemType.BUILD_UNIT_TOKEN;
        if (commandType == 59) return ItemType.UNDO_TURN_TOKEN;
        if (commandType == 24) return ItemType.UPLOAD_MAP_TOKEN;
        if (commandType == 4) return ItemType.EXTRA_GAME;
        if (commandType == 1) return ItemType.EXTRA_GAME;

        return null;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);

        addRootNode(request);
        return request;
    }

    @Override
    public boolean hasPayload() {
        // Cleared first so values from an earlier reply never carry into this one.
        succeeded = false;
        resultCode = 0;
        errorMessage = null;

        xmlParser.setData(responseBody);
        // A missing tag 6 returns false, with succeeded left false.
        if (!xmlParser.skipToTagAt((short) 6, 2)) {
            return false;
        }

        // Success is signalled by the mere presence of attribute 290. The result code is read only
        // when that attribute is absent.
        succeeded = xmlParser.hasAttr((short) 290);
        if (!succeeded) {
            resultCode = xmlParser.getIntAttr((short) 195);
        }

        int event;
        while (true) {
            event = xmlParser.nextEvent();
            if (xmlParser.isTagEnd(event, (short) 6) || event == 1) {
                break;
            }
            if (xmlParser.matchesTag(event, (short) 15)) {
                // Steps into the tag to read its text, which is shown for failure codes other than
                // 1 and 2.
                xmlParser.next();
                errorMessage = xmlParser.getText();
                continue;
            }
            GameLoadRequest.readField(xmlParser, canvas.loggedPlayer, event);
        }

        // The text and item both come from the command id. For command 59, a code-1 failure offers
        // UNDO_TURN_TOKEN with text 1123. An unlisted command gets text 1180 and no item.
        if (!succeeded) {
            if (resultCode == 1) {
                ItemType item = mapItem();
                int scene = mapScene();
                ShopScene.suggestPurchase(getText(scene), null, item);
            } else {
                if (resultCode == 2) {
                    ItemType item = mapItem();
                    int scene = mapScene();
                    ShopScene.showSuggestDialog(getText(scene), getText(1174), null, item);
                } else {
                    if (!CalneNixCanvas.isEmpty(errorMessage)) {
                        DialogScene.showMessage(errorMessage);
                    }
                }
            }
        }
        // Returns true whenever tag 6 was found, even for a refused command; callers check
        // succeeded for that.
        return true;
    }
}
