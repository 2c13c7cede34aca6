package account;

import app.command.ServerCommand;
import app.util2.Md5;
import protocol.Request;
import protocol.RequestNode;

/**
 * Sends the edited account details under the tags InfoRequest reads them from. The password goes
 * hashed, and only when it changed.
 */
public class UpdateAccountRequest extends ServerCommand {

    private final AccountData account;

    public UpdateAccountRequest(AccountData account) {
        super((byte) 13);
        this.account = account;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);
        RequestNode root = addRootNode(request);
        addStringChild(root, (short) 20, account.name);
        if (account.newPassword != null && !account.newPassword.equals(account.password)) {
            addStringChild(root, (short) 134, Md5.hash(account.newPassword));
        }
        addStringChild(root, (short) 190, account.email);
        addStringChild(root, (short) 229, account.country);
        addStringChild(root, (short) 238, account.biography);
        addIntChild(root, (short) 93, account.visibility.ordinal());
        addIntChild(root, (short) 230, account.footerValue);
        addIntChild(root, (short) 154, account.contactMethod.ordinal());
        return request;
    }

    @Override
    public boolean hasPayload() {
        return true;
    }
}
