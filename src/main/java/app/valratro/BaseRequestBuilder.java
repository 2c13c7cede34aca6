/*
 * Builds protocol request trees whose element and attribute names are short keys encoded as text
 * by encodeKey and read back by decodeKey, which MarkupReader also uses for incoming packets. The
 * constructor captures client details once: app version, platform, language code, OS version, ISO
 * 639 code and device id. buildRequest puts the operation code and client details in a header and,
 * when the subclass's isLoggedIn returns true, the player id and login code. The set*Param and
 * add*Child helpers turn int, long, boolean and string values into attributes or text children,
 * and subclasses supply isLoggedIn and fill the request body.
 */
package app.valratro;

import app.render.AppInstance;

import app.ui3.UiFactory;

import ads.AdsHandler;

import calnenix.CalneNixCanvas;

import protocol.RequestNode;
import protocol.Request;
public abstract class BaseRequestBuilder implements KeyNames {
    /**
     * Alphabet size for one key character: remainders 0 to 25 map to a to z and 26 to 51 map to A
     * to Z.
     */
    private static short charBase = 52;

    protected final UiFactory app = UiFactory.getInstance2();
    protected final CalneNixCanvas canvas = app.canvas;
    protected final String version;
    protected final byte platform;
    protected final char languageCode;
    protected final String iso639;
    protected final String osVersion;
    protected final String device;

    /**
     * Reads each client detail once; the ISO 639 code and OS version come from system properties,
     * and the rest come from the ads handler, the canvas and the app instance.
     */
    public BaseRequestBuilder() {
        AdsHandler ads = AppInstance.getInstance().getAdsHandler();
        this.version = this.canvas.appVersion;
        this.platform = ads.getPlatform();
        this.languageCode = ads.getLanguageCode();
        this.iso639 = System.getProperty("tbs.games.iso639");
        this.osVersion = System.getProperty("tbs.games.os.version");
        this.device = AppInstance.getInstance().getDeviceId();
    }

    protected abstract boolean isLoggedIn();

    /**
     * Writes one letter for key % 52 and, when key is 52 or more, the quotient minus one in
     * decimal. Example: 294 has quotient 5 and remainder 34; 34 is past 26, so the letter is 'A' +
     * 8 = 'I', and 4 follows, giving "I4". Keys below 52 stay one letter, so 30 gives 'E'.
     */
    public static void encodeKey(StringBuilder buf, short key) {
        short higher, lower;

        // split the key
        higher = (short) (key / charBase);
        lower = (short) (key % charBase);

        if (lower < charBase / 2) { // take the lower half from a-z
            buf.append((char) ('a' + lower));
        } else { // take the other half from A-Z
            buf.append((char) ('A' + lower - charBase / 2));
        }

        if (higher > 0) // if we have a higher part, append it at the end
        {
            buf.append(higher - 1);
        }
    }

    /**
     * Reverses encodeKey for one- and two-character keys and returns -1 for null or empty. A
     * second character holding digit d adds 52 * (d + 1), so "I4" gives 260 + ('I' - 'A' + 26 =
     * 34) = 294. Only a first character at or above 'a' is read as lowercase.
     */
    public static short decodeKey(String key) {
        short higher, lower, digit;

        if (key == null || key.length() == 0) {
            return -1;
        }

        higher = 0;
        lower = (short) key.charAt(0);

        if (key.length() == 2) {
            digit = (short) key.charAt(1);
            higher = (short) (charBase * (1 + (digit - '0')));
        }

        // the first character holds the key modulo charBase
        if (lower >= 'a') {
            lower = (short) (lower - 'a'); // lower is from 'a' to 'z'
        } else {
            lower = (short) (lower - 'A' + charBase / 2); // lower is from 'A' to 'Z'
        }

        return (short) (higher + lower);
    }

    public static String toKeyString(short key) {
        StringBuilder sb;

        sb = new StringBuilder(2);
        encodeKey(sb, key);
        return sb.toString();
    }

    public void setIntParam(RequestNode node, short param, int value) {
        node.setAttribute(toKeyString(param), Integer.toString(value));
    }

    public void setLongParam(RequestNode node, short param, long value) {
        node.setAttribute(toKeyString(param), Long.toString(value));
    }

    /**
     * A null value leaves the attribute unset, while the int, long and boolean setters always
     * write one; booleans are written as "1" or "0".
     */
    public void setStringParam(RequestNode node, short param, String value) {
        if (value != null) {
            node.setAttribute(toKeyString(param), value);
        }
    }

    public void setBooleanParam(RequestNode node, short param, boolean value) {
        node.setAttribute(toKeyString(param), value ? "1" : "0");
    }

    protected RequestNode addChildNode(RequestNode parent, short key) {
        RequestNode child;

        child = newNode(key);
        parent.addChild(child);
        return child;
    }

    protected RequestNode addIntChild(RequestNode parent, short key, int value) {
        return addStringChild(parent, key, Integer.toString(value));
    }

    protected RequestNode addLongChild(RequestNode parent, short key, long value) {
        return addStringChild(parent, key, Long.toString(value));
    }

    protected RequestNode addStringChild(RequestNode parent, short key, String value) {
        RequestNode child;

        child = addChildNode(parent, key);
        child.setText(value);
        return child;
    }

    protected RequestNode addBooleanChild(RequestNode parent, short key, boolean value) {
        return addStringChild(parent, key, value ? "1" : "0");
    }

    /**
     * Adds element key 6 under the request's root, so call it on a request that already has its
     * root set, as buildRequest leaves it.
     */
    protected RequestNode addRootNode(Request request) {
        return addChildNode(request.getRoot(), (short) 6);
    }

    protected RequestNode newNode(short key) {
        return new RequestNode(toKeyString(key));
    }

    /**
     * Creates the root (key 0) and its header child (key 1), with the operation under key 3. The
     * player id (5) and login code (4, or "0" when there is none) are read from the shared canvas
     * at call time, not in the constructor, and only when isLoggedIn is true. The client details
     * always follow, and the root is attached to the request only after the tree is complete.
     */
    protected Request buildRequest(byte operation) {
        Request request;
        RequestNode root;
        RequestNode header;
        CalneNixCanvas canvas;

        request = new Request();

        root = newNode((short) 0);
        header = addChildNode(root, (short) 1);

        addIntChild(header, (short) 3, operation);
        if (isLoggedIn()) {
            canvas = UiFactory.getInstance2().canvas;
            addIntChild(header, (short) 5, canvas.loggedPlayer.id);
            String code = canvas.loginCode;
            addStringChild(header, (short) 4, code == null ? "0" : code);
        }

        // client details
        addStringChild(header, (short) 294, this.version);
        addIntChild(header, (short) 296, platform);
        // languageCode is a char, so its numeric code is written in decimal, not the character
        // itself; platform is a byte and is widened to int the same way.
        addIntChild(header, (short) 297, languageCode);
        addStringChild(header, (short) 295, osVersion);
        addStringChild(header, (short) 300, iso639);

        request.setRoot(root);

        return request;
    }
}
