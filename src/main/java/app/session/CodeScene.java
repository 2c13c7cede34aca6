/*
 * Sends command 64 with one integer child, tag 5, holding the code given at construction; the
 * reply is not read, so hasPayload always reports success.
 */
package app.session;

import app.command.ServerCommand;
import protocol.Request;
import protocol.RequestNode;
public class CodeScene extends ServerCommand {
    private final int code;

    public CodeScene(int code) {
        super((byte) 64);
        this.code = code;
    }

    @Override
    protected Request buildRequestPayload() {
        final Request request = buildRequest(commandType);
        final RequestNode root = addRootNode(request);
        addIntChild(root, (short) 5, code);
        return request;
    }

    @Override
    public boolean hasPayload() {
        return true;
    }
}
