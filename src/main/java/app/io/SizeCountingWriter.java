/*
 * Measures the byte length that a sequence of writes would produce by adding each write's size to
 * size instead of storing bytes, for the first pass of BinarySerializer.serialize. Each override
 * must count exactly what the matching ByteArrayWriter method writes, or the allocated array will
 * be the wrong size.
 */
package app.io;

public class SizeCountingWriter extends ByteArrayWriter {
    public int size;

    @Override
    public void writeBoolean(boolean value) {
        size += 1;
    }

    @Override
    public void writeByte(byte v) {
        size += 1;
    }

    @Override
    public void writeBytes(final byte[] s) {
        int len = s.length;
        // Counts the 2-byte length prefix plus the payload.
        writeChar((char) len);
        size += len;
    }

    /** This is the same encoding/decoding for unsigned shorts. */
    @Override
    public void writeChar(char v) {
        writeShort((short) v);
    }

    @Override
    public void writeInt(int v) {
        size += 4;
    }

    @Override
    public void writeLong(long v) {
        writeInt((int) (v >> 32));
        writeInt((int) v);
    }

    @Override
    public void writeShort(short v) {
        size += 2;
    }

    /** Writes the 2-byte length, then the string bytes in UTF-8. */
    @Override
    public void writeUTF(final String value) {
        int length = (value == null) ? 0 : utfLength(value);
        size += length + 2;
    }
}
