package app.net.commands;

import app.command.ServerCommand;
import app.util2.KeySet;

public class PlayerLoadCommand extends ServerCommand {
    public KeySet loadedPlayer = new KeySet();

    @Override
    public boolean hasPayload() {
        boolean result;
        // Returns false when the tag is missing. It is then left as it was, an empty KeySet at
        // first.
        this.xmlParser.setData(this.responseBody);
        if (this.xmlParser.skipToTagAt((short) 6, 2)) {
            this.loadedPlayer = KeySet.fromString(this.xmlParser.getStringAttr((short) 255));
            result = true;
        }
        else {
            result = false;
        }
        return result;
    }

    public PlayerLoadCommand() {
        super((byte) 81);
        this.sceneMode = 1045;
    }
}
