package account;

import app.command.ServerCommand;
import app.util2.Md5;
import protocol.Request;
import protocol.RequestNode;

/**
 * Sends the edited account details under the tags InfoRequest reads them from, and the logged
 * player's palettes (424). The password goes hashed, and only when one was typed that differs.
 * The reply is the account as stored, whose name is kept.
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
        if (account.newPassword != null && !account.newPassword.isEmpty() && !account.newPassword.equals(account.password)) {
            addStringChild(root, (short) 134, Md5.hash(account.newPassword));
        }
        addStringChild(root, (short) 190, account.email);
        addStringChild(root, (short) 229, account.country);
        addStringChild(root, (short) 238, account.biography);
        addIntChild(root, (short) 93, account.visibility.ordinal());
        addIntChild(root, (short) 230, account.footerValue);
        addIntChild(root, (short) 154, account.contactMethod.ordinal());
        addLongChild(root, (short) 424, canvas.loggedPlayer.palettes);
        return request;
    }

    @Override
    public boolean hasPayload() {
        xmlParser.setData(responseBody);
        if (!xmlParser.skipToTagAt((short) 6, 2)) {
            return false;
        }
        while (!xmlParser.isDocEnd()) {
            int e = xmlParser.nextEvent();
            if (xmlParser.matchesTag(e, (short) 20)) {
                account.name = xmlParser.nextText();
            } else if (xmlParser.isTagEnd(e, (short) 6)) {
                return true;
            }
        }
        return false;
    }
}
