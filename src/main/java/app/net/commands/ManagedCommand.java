/*
 * Download command for one Resource that reports its lifecycle to canvas.downloadManager: the
 * constructor announces the start, and handleResponse announces the end and passes on the bytes,
 * null on failure, whose onDataReceived result becomes the command's result.
 */
package app.net.commands;

import app.command.SimpleCommand;
import app.ui3.Resource;

public class ManagedCommand extends SimpleCommand {

    private final Resource resource;
    public boolean errorsShown = true, cancellable = true;


    public boolean handleResponse(final byte[] responseData) {
        canvas.downloadManager.onCommandEnded(this.resource, "commandEnded(uid:" + this.serial + ")");
        return canvas.downloadManager.onDataReceived(this.resource, responseData);
    }

    @Override
    public boolean isCancellable() {
        return this.cancellable;
    }

    @Override
    public boolean showsErrors() {
        return this.errorsShown;
    }

    @Override
    public boolean allowsRetryPrompt() {
        // The retry prompt follows errorsShown, so turning off errors also turns off retries.
        return this.errorsShown;
    }

    @Override
    public void handleFailure() {
        this.handleResponse(null);
    }

    @Override
    public boolean hasPayload() {
        return this.handleResponse(this.responseBody);
    }

    public ManagedCommand(final Resource sig) {
        super((byte) 65, sig.id.toString());
        this.resource = sig;
        this.sceneMode = 339;
        canvas.downloadManager.onCommandStarted(sig, "commandStarted(uid:" + this.serial + ")");
    }
}
