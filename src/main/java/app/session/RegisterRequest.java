/*
 * Registers an account in two round trips: buildRequestPayload sends the device id as command 31,
 * and hasPayload reads two server values (tags 216 and 217) from the answer and signs them with a
 * fresh client nonce. It then hands the credentials, nonce, hash and flag to RegisterConfirmScene.
 * deviceId is set only when the payload is built, so that must happen before the answer is read.
 */
package app.session;

import app.battle.TextUtil;
import app.command.ServerCommand;
import app.render.AppInstance;
import protocol.Request;
import protocol.RequestNode;
import app.ui3.Sha1Digest;

public class RegisterRequest extends ServerCommand {
    private final Runnable onSuccess;
    private String email;
    private String username;
    private String password;
    private String deviceId;

    public RegisterRequest(final Runnable callback, String username, String password, String email) {
        super((byte) 31);
        this.sceneMode = 323;
        this.onSuccess = callback;
        this.email = email;
        this.username = username;
        this.password = password;
    }

    /**
     * Reads the children after tag 6 until its end tag or event 1, keeping each text of tags 216
     * and 217. It returns null unless both are non-blank: a 217 text of only spaces fails the
     * whole answer.
     */
    private String[] readRegistrationFields() {
        String[] registrationResult = new String[2];
        xmlParser.setData(responseBody);
        if (xmlParser.skipToTagAt((short) 6, 2)) {
            while (true) {
                final int tag = xmlParser.nextEvent();
                if (xmlParser.matchesTag(tag, (short) 216)) {
                    xmlParser.next();
                    registrationResult[0] = xmlParser.getText();
                } else if (xmlParser.matchesTag(tag, (short) 217)) {
                    xmlParser.next();
                    registrationResult[1] = xmlParser.getText();
                } else if (xmlParser.isTagEnd(tag, (short) 6) || tag == 1) {
                    break;
                }
            }
        }
        String nonce = registrationResult[0];
        if (nonce == null || nonce.trim().length() <= 0) return null;
        String hash = registrationResult[1];
        if (hash == null || hash.trim().length() <= 0) return null;
        return registrationResult;
    }

    @Override
    protected Request buildRequestPayload() {
        // Kept in a field because hasPayload signs this same id.
        deviceId = AppInstance.getInstance().getDeviceId();
        final Request request = buildRequest(commandType);
        final RequestNode root = addRootNode(request);
        addStringChild(root, (short) 219, deviceId);
        return request;
    }

    @Override
    public boolean hasPayload() {
        String[] registrationResult = readRegistrationFields();
        // With either value missing, no confirm step starts.
        if (registrationResult == null) return false;
        StringBuilder hashBuilder = new StringBuilder(128);
        // Current milliseconds followed by a random value, both as decimal text.
        final String nonce = "" + System.currentTimeMillis() + TextUtil.randomSource.nextValue();
        final String flag = "0";
        // signs the device id, both server values and the nonce
        hashBuilder.append(deviceId).append(registrationResult[1]).append(nonce).append(registrationResult[0]).append(flag);
        Sha1Digest hmac = new Sha1Digest();
        // The order is device id, the 217 text, the nonce, the 216 text, then the flag; another
        // order gives another digest.
        final String hash = hmac.hmacDigest(hashBuilder.toString());
        final RegistrationRequest registration = new RegistrationRequest(username, password, email, nonce, hash, flag);
        // onSuccess is passed on here, not run.
        new RegisterConfirmScene(registration, onSuccess).execute();
        return true;
    }
}
