/*
 * Checks that PayloadWriter writes a request tree as XML with escaped attribute and text values,
 * and that key strings from BaseRequestBuilder decode back to their shorts.
 */
package app.payload;

import static org.junit.Assert.assertEquals;

import app.valratro.BaseRequestBuilder;
import org.junit.Test;
import protocol.Request;
import protocol.RequestNode;

/** A command's request tree is sent to the server as XML text named by encoded keys. */
public class PayloadWriterTest {

    @Test
    public void requestTreeIsWrittenAsEscapedXml() {
        RequestNode root = new RequestNode(BaseRequestBuilder.toKeyString((short) 53));
        root.setAttribute(BaseRequestBuilder.toKeyString((short) 3), "1");
        // A second value set under the same key replaces the first: the expected output holds only
        // the second, its quote escaped as &quot;.
        root.setAttribute(BaseRequestBuilder.toKeyString((short) 3), "a\"b");
        RequestNode child = new RequestNode(BaseRequestBuilder.toKeyString((short) 242));
        child.setText("<x & 'y'>");
        root.addChild(child);
        // A node with no text and no children is written as a self-closing tag.
        root.addChild(new RequestNode("c"));
        Request request = new Request();
        request.setRoot(root);

        assertEquals("<b0 d=\"a&quot;b\"><I3>&lt;x &amp; &apos;y&apos;&gt;</I3><c/></b0>",
                new PayloadWriter(WriterFactory.create()).write(request));
    }

    @Test
    public void keysDecodeAsEncoded() {
        // Each key makes the round trip through toKeyString and decodeKey; two of them are also
        // pinned to their exact strings.
        for (short key : new short[] {3, 30, 60, 242, 571}) {
            assertEquals(key, BaseRequestBuilder.decodeKey(BaseRequestBuilder.toKeyString(key)));
        }
        assertEquals("E", BaseRequestBuilder.toKeyString((short) 30));
        assertEquals("i0", BaseRequestBuilder.toKeyString((short) 60));
    }
}
