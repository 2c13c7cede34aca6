package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.valratro.BaseRequestBuilder;

/**
 * Part of the stand-in for the game's server: writes a reply in the binary markup that
 * app.valratro.MarkupReader reads. A reply is {@code <0><1><3>cmd</3></1><6>...</6></0>}; handlers
 * write into tag 6 with open, leaf and close. Tag names are the protocol's keys, encoded as
 * BaseRequestBuilder.toKeyString does.
 */
public class Reply {

    /** One element: its key, attributes, text (leaves only) and children. */
    private static class Element {
        final int tag;
        final List<Object[]> attrs = new ArrayList<>();
        final List<Element> children = new ArrayList<>();
        String text;

        Element(int tag) {
            this.tag = tag;
        }
    }

    private final Element root = new Element(0);
    private final ArrayList<Element> open = new ArrayList<>();
    private final int cmd;
    /** A whole stored document that stands for the reply, when one was given. */
    private byte[] document;

    public Reply(int cmd) {
        this.cmd = cmd;
        Element header = new Element(1);
        Element command = new Element(3);
        command.text = Integer.toString(cmd);
        header.children.add(command);
        root.children.add(header);
        open.add(root);
        open(6);
    }

    /** Opens a child of the current element, with attributes given as key, value pairs. */
    public Reply open(int tag, Object... attrs) {
        Element e = leaf(tag, null, attrs);
        open.add(e);
        return this;
    }

    /** Adds attributes, as key, value pairs, to the reply's tag 6. */
    public Reply body(Object... attrs) {
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            open.get(1).attrs.add(new Object[] {attrs[i], attrs[i + 1].toString()});
        }
        return this;
    }

    /** Closes the element that open() opened last. */
    public Reply close() {
        open.remove(open.size() - 1);
        return this;
    }

    /** Adds a childless element, with attributes as key, value pairs; a null or empty text writes none. */
    public Reply text(int tag, Object text, Object... attrs) {
        leaf(tag, text, attrs);
        return this;
    }

    /** Adds a childless element with attributes and no text. */
    public Reply attrs(int tag, Object... attrs) {
        leaf(tag, null, attrs);
        return this;
    }

    private Element leaf(int tag, Object text, Object[] attrs) {
        Element e = new Element(tag);
        e.text = text == null || text.toString().isEmpty() ? null : text.toString();
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            if (attrs[i + 1] != null) {
                e.attrs.add(new Object[] {attrs[i], attrs[i + 1].toString()});
            }
        }
        open.get(open.size() - 1).children.add(e);
        return e;
    }

    /** A failure: tag 195 in tag 6 with the code (55 = login code expired, 1 = show the text). */
    public static byte[] failure(int cmd, int code, String text) {
        return new Reply(cmd).attrs(195, 3, code, 15, text).bytes();
    }

    /** Answers with a stored document in the same markup instead, with the header put in. */
    public void document(byte[] doc) {
        document = wrap(cmd, doc);
    }

    /** The reply's bytes: header, string table, then the tokens. */
    public byte[] bytes() {
        if (document != null) {
            return document;
        }
        Map<String, Integer> table = new LinkedHashMap<>();
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        ByteArrayOutputStream tokens = new ByteArrayOutputStream();
        write(root, table, pool, tokens);
        return document(pool.toByteArray(), tokens.toByteArray());
    }

    private static byte[] document(byte[] pool, byte[] tokens) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // the leading byte, which the reader skips
        varInt(out, 1); // the version: non-zero, so no second word follows
        varInt(out, 106); // the charset: UTF-8
        varInt(out, pool.length);
        out.writeBytes(pool);
        out.writeBytes(tokens);
        return out.toByteArray();
    }

    private static void write(Element e, Map<String, Integer> table, ByteArrayOutputStream pool,
            ByteArrayOutputStream out) {
        boolean content = e.text != null || !e.children.isEmpty();
        out.write(0x04 | (e.attrs.isEmpty() ? 0 : 0x80) | (content ? 0x40 : 0));
        varInt(out, offset(BaseRequestBuilder.toKeyString((short) e.tag), table, pool));
        if (!e.attrs.isEmpty()) {
            for (Object[] a : e.attrs) {
                out.write(0x04);
                varInt(out, offset(BaseRequestBuilder.toKeyString(((Number) a[0]).shortValue()), table, pool));
                out.write(0x03);
                out.writeBytes(((String) a[1]).getBytes(StandardCharsets.UTF_8));
                out.write(0);
            }
            out.write(0x01);
        }
        if (!content) {
            return;
        }
        if (e.text != null) {
            out.write(0x03);
            out.writeBytes(e.text.getBytes(StandardCharsets.UTF_8));
            out.write(0);
        }
        for (Element child : e.children) {
            write(child, table, pool, out);
        }
        out.write(0x01);
    }

    /** The name's offset in the string table, adding it on first use. */
    private static int offset(String name, Map<String, Integer> table, ByteArrayOutputStream pool) {
        Integer at = table.get(name);
        if (at == null) {
            at = pool.size();
            table.put(name, at);
            pool.writeBytes(name.getBytes(StandardCharsets.UTF_8));
            pool.write(0);
        }
        return at;
    }

    /** Seven bits a byte, the highest first, with the top bit set on all but the last. */
    private static void varInt(ByteArrayOutputStream out, int value) {
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((value >>> shift) & 0x7F));
        }
        out.write(value & 0x7F);
    }

    private static int[] readVarInt(byte[] data, int at) {
        int value = 0;
        int b;
        do {
            b = data[at++] & 0xFF;
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return new int[] {value, at};
    }

    /**
     * A stored document in the same markup (such as the bundled rules file, {@code <0>} and its
     * sections) as a reply: the header {@code <1><3>cmd</3></1>} goes in as the root's first child.
     */
    private static byte[] wrap(int cmd, byte[] doc) {
        int[] v = readVarInt(doc, 1);
        if (v[0] == 0) {
            v = readVarInt(doc, v[1]);
        }
        v = readVarInt(doc, readVarInt(doc, v[1])[1]);
        int poolStart = v[1];
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        pool.write(doc, poolStart, v[0]);
        Map<String, Integer> table = new LinkedHashMap<>();
        int tokens = poolStart + v[0];
        int afterRoot = readVarInt(doc, tokens + 1)[1];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(doc, tokens, afterRoot - tokens);
        write(new Reply(cmd).root.children.get(0), table, pool, out);
        out.write(doc, afterRoot, doc.length - afterRoot);
        return document(pool.toByteArray(), out.toByteArray());
    }
}
