/*
 * Sends one int under tag 13 with command 82 and treats every reply as success without reading it.
 */
package app.request2;

import app.command.ServerCommand;
import protocol.Request;
import protocol.RequestNode;
public class SetCountRequest extends ServerCommand {

    private final int count;

    public SetCountRequest( int count) {
        super((byte) 82);
        this.count = count;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);
        RequestNode body = addRootNode(request);
        addIntChild(body, (short) 13, count);
        return request;
    }

    @Override
    public boolean hasPayload() {
        return true;
    }
}
