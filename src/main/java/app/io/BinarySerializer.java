/*
 * Serializes in two passes: serialize runs writeFields first on a SizeCountingWriter to get the
 * exact length, then on a writer over an array of that size, so writeFields must emit the same
 * fields both times; deserialize runs readFields over one reader.
 */
package app.io;

public abstract class BinarySerializer {
    public abstract void readFields(ByteArrayReader reader);

    public abstract void writeFields(ByteArrayWriter writer);

    public void deserialize(byte[] s) {
        var w = new ByteArrayReader(s);
        readFields(w);
    }

    public byte[] serialize() {
        var t = new SizeCountingWriter();
        writeFields(t);
        
        var w = new ByteArrayWriter();
        w.data = new byte[t.size];
        writeFields(w);
        return w.data;
    }

    protected void expectInt(ByteArrayReader data, int value) {
        // Consumes four bytes whether or not they match.
        if (value != data.readInt()) {
            throw new RuntimeException();
        }
    }
}
