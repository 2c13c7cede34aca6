package app.request2;

import app.command.ServerCommand;
import app.protocol.Request;
import app.protocol.RequestNode;

public class SetCountRequest extends ServerCommand {

    private final int count;

    public SetCountRequest( int count) {
        super((byte) 82);
        this.count = count;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = createRequest(commandType);
        RequestNode body = bodyOf(request);
        setInt(body, (short) 13, count);
        return request;
    }

    @Override
    public boolean hasPayload() {
        // Always true; the response body is not read.
        return true;
    }
}
