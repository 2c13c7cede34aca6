/*
 * Sends an int (command 39, tag 79), reads a number back from the reply, and shows it in a dialog
 * when one is found.
 */
package app.request2;

import app.command.ServerCommand;
import protocol.Request;
import protocol.RequestNode;
import app.valratro.MarkupReader;

import text.StringUtils;

public class ValueRequest extends ServerCommand {

    private final int value;

    public ValueRequest( int value) {
        super((byte) 39);
        this.sceneMode = 855;
        this.value = value;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);
        RequestNode body = addRootNode(request);
        addIntChild(body, (short) 79, value);
        return request;
    }

    /**
     * Reads the value from the response.
     * @return the value, or -1 if the response holds none
     */
    private int readValue(MarkupReader xmlParser, byte[] data) {
        // The result stays -1 only if tag 6 cannot be reached or holds no tag 142. With several
        // 142 tags the last one wins, so -5 then 12 gives 12. The loop stops at end tag 6 or event
        // 1.
        int value = -1;
        xmlParser.setData(data);
        if (xmlParser.skipToTagAt((short) 6, 2))
            while (true) {
                int xmlTag = xmlParser.nextEvent();
                if (xmlParser.matchesTag(xmlTag, (short) 142)) {
                    xmlParser.next();
                    value = Math.max(0, xmlParser.getIntValue()); // negative values count as 0
                } else if (xmlParser.isTagEnd(xmlTag, (short) 6) || xmlTag == 1) {
                    break;
                }
            } // loop round all xmlTag
        return value;
    }

    /**
     * Returns the value that was sent, not the one read from the reply.
     */
    public int getValue() {
        return value;
    }

    @Override
    public boolean hasPayload() {
        int points = readValue( xmlParser, this.responseBody);
        // Any value read, including 0, counts as success; only -1 means no value, and then no
        // dialog is shown.
        boolean result = points!=-1;
        if (result) {
            this.showDialog( getText(856), StringUtils.replaceCharWithInt(getText(857), '#', points));
        }
        return result;
    }

}
