package server;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import app.valratro.BaseRequestBuilder;

/**
 * Part of the stand-in for the game's server: a command as the client sends it, the XML tree
 * {@code <0><1>header</1>[extras]<6>body</6></0>} whose names are keys that
 * BaseRequestBuilder.decodeKey reads back. The header gives the command, the player id (5) and
 * the login code (4).
 */
public class ServerRequest {

    /** One element of the request: its key, attributes by key, text and children. */
    public static class Tree {
        public final int tag;
        public final Map<Integer, String> attrs = new HashMap<>();
        public final List<Tree> children = new ArrayList<>();
        public String text;

        Tree(int tag) {
            this.tag = tag;
        }

        /** The first child with this key, or an empty element. */
        public Tree get(int tag) {
            for (Tree child : children) {
                if (child.tag == tag) {
                    return child;
                }
            }
            return new Tree(tag);
        }

        public boolean has(int tag) {
            for (Tree child : children) {
                if (child.tag == tag) {
                    return true;
                }
            }
            return false;
        }

        /** The text of the first child with this key, or null. */
        public String text(int tag) {
            return get(tag).text;
        }

        public int number(int tag, int otherwise) {
            return parse(text(tag), otherwise);
        }

        public String attr(int key) {
            return attrs.get(key);
        }

        public int numberAttr(int key, int otherwise) {
            return parse(attrs.get(key), otherwise);
        }
    }

    public final int cmd;
    public final Tree root;
    public final Tree header;
    public final Tree body;
    /** The player id and login code of the header; 0 and null before a login. */
    public final int pid;
    public final String code;
    private final Players players;

    public ServerRequest(int cmd, byte[] xml, Players players) throws Exception {
        this.cmd = cmd;
        this.players = players;
        Tree tree = new Tree(0);
        if (xml != null && xml.length > 0) {
            tree = read(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml)).getDocumentElement());
        }
        this.root = tree;
        this.header = tree.get(1);
        this.body = tree.get(6);
        this.pid = header.number(5, 0);
        this.code = header.text(4);
    }

    /** The player whose login code the request carries; else the reply is failure 55. */
    public Players.Player player() {
        Players.Player p = players.byId(pid);
        if (p == null || p.code == null || !p.code.equals(code)) {
            throw new Refusal(55, "");
        }
        return p;
    }

    private static Tree read(Element e) {
        Tree t = new Tree(BaseRequestBuilder.decodeKey(e.getTagName()));
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            t.attrs.put((int) BaseRequestBuilder.decodeKey(a.getNodeName()), a.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) {
                t.children.add(read(child));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        t.text = t.children.isEmpty() ? text.toString() : null;
        return t;
    }

    static int parse(String s, int otherwise) {
        try {
            return s == null ? otherwise : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** A refused command: the reply carries tag 195 with this code and text. */
    public static class Refusal extends RuntimeException {
        public final int code;

        public Refusal(int code, String text) {
            super(text);
            this.code = code;
        }
    }
}
